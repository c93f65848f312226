/*
 * Three pricing modes, each with a German display label that also serves as its id and a separate
 * server key; the companion looks a mode up by either string and returns null when nothing
 * matches.
 */
package ch.dranera.taporder

enum class Mode(val rawValue: String) {
    total(rawValue = "Gesamt"),
    percent(rawValue = "Prozentual"),
    perItem(rawValue = "Pro Artikel");

    val id: String
        get() = rawValue

    /**
     * The server key equals the constant's name, and fromServerValue maps it back.
     */
    val serverValue: String
        get() = when (this) {
            total -> "total"
            percent -> "percent"
            perItem -> "perItem"
        }

    companion object {
        val allCases: List<Mode>
            get() = values().toList()

        fun fromRaw(raw: String): Mode? = entries.firstOrNull { it.rawValue == raw }

        fun fromServerValue(serverValue: String): Mode? = when (serverValue) {
            "total" -> total
            "percent" -> percent
            "perItem" -> perItem
            else -> null
        }
    }
}
