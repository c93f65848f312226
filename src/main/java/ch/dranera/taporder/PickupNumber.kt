package ch.dranera.taporder

/**
 * Nummern-Bestellungen werden über die Tisch-ID `nr:<n>` abgebildet.
 * Diese Hilfs-Funktionen erkennen die Nummer und erzeugen das Anzeige-Label.
 */
object PickupNumber {
    /** Erkennungs-Präfix einer Nummern-Bestellung. */
    const val prefix = "nr:"

    /** Erzeugt die Tisch-ID für eine Nummern-Bestellung (`nr:<n>`). */
    fun tableId(number: Int): String = "${prefix}$number"

    /**
     * Nummer aus einer Tisch-ID lesen, falls es eine Nummern-Bestellung ist (`nr:<n>`, n > 0).
     */
    fun parse(tableId: String?): Int? {
        if (tableId == null) return null
        // Nur Tabulatoren und Leerzeichen-Zeichen werden abgeschnitten
        val trimmed = tableId.trim { it == '\t' || Character.getType(it) == Character.SPACE_SEPARATOR.toInt() }.lowercase()
        // The prefix is matched after lowercasing, so " NR:42" also gives 42.
        if (!trimmed.startsWith(prefix)) return null
        // toIntOrNull accepts a leading sign, so "nr:+7" gives 7; a space after the colon or a
        // value beyond Int range gives null.
        val decimal = trimmed.drop(prefix.length).toIntOrNull()
        // Zero and negatives give null, e.g. "nr:0" or "nr:-3".
        if (decimal != null) return if (decimal > 0) decimal else null
        return null
    }

    /** Anzeige-Label einer Nummern-Bestellung ("Nr. 42"), sonst null. */
    fun label(fromTableId: String?): String? = parse(fromTableId)?.let { "Nr. $it" }
}
