package ch.dranera.taporder

enum class PrepStatus(val rawValue: String) {
    `open`("open"),
    preparing("preparing"),
    ready("ready"),
    served("served");

    companion object {
        val allCases: List<PrepStatus> get() = values().toList()

        /**
         * Exact, case-sensitive match on rawValue; returns null when nothing matches.
         */
        fun fromRaw(raw: String): PrepStatus? = values().firstOrNull { it.rawValue == raw }

        /**
         * Folds the server status strings + German aliases into the
         * canonical 4-state enum; unknown values fall to open.
         */
        fun fromServerValue(serverValue: String?): PrepStatus {
            // Matching ignores case and surrounding whitespace; null, blank or unrecognised values
            // become open, never null.
            return when (serverValue?.trim()?.lowercase()) {
                "fertig", "ready" -> ready
                "in_zubereitung", "in_progress", "preparing" -> preparing
                "ausgegeben", "ausgeliefert", "delivered", "served" -> served
                else -> open
            }
        }
    }

    val title: String
        get() = when (this) {
            open -> "Offen"
            preparing -> "In Zubereitung"
            ready -> "Fertig"
            served -> "Ausgegeben"
        }

    /** Symbol name of the status icon. */
    val systemImage: String
        get() = when (this) {
            open -> "tray.full"
            preparing -> "flame"
            ready -> "checkmark.circle"
            served -> "bag.badge.checkmark"
        }

    /** Next step: null at the terminal state. */
    val next: PrepStatus?
        get() = when (this) {
            open -> preparing
            preparing -> ready
            ready -> served
            served -> null
        }
}
