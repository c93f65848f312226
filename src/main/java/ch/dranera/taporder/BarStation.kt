package ch.dranera.taporder

/** Pro Station wählbar — steuert Menümodus und Verkaufsort. */
enum class BarStation(val rawValue: String) {
    bar("bar"),
    kasse("kasse"),
    stand("stand");

    val title: String
        get() = when (this) {
            bar -> "Bar"
            kasse -> "Kasse"
            stand -> "Stand"
        }

    val menuMode: String
        get() = when (this) {
            // Bar and Stand share the bar menu; only Kasse uses the grid.
            bar, stand -> "bar"
            kasse -> "grid"
        }

    /** Verkauft direkt an der Station (alle ausser Kasse). */
    val sellsAtCounter: Boolean
        get() = this != kasse

    /** Nur der Stand darf eigene Artikel anlegen. */
    val canCreateItems: Boolean
        get() = this == stand

    companion object {
        /**
         * Returns null for a null or unknown raw value, so callers must choose a fallback.
         */
        fun fromRaw(raw: String?): BarStation? = entries.firstOrNull { it.rawValue == raw }
    }
}
