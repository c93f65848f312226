/*
 * Settings strings for paired displays.
 */
package ch.dranera.taporder

object AusgabeDisplaySettingsTexts {
    const val addAnotherTitle = "Weiteres Gerät koppeln"

    fun moreHint(count: Int, limit: Int?): String {
        if (count <= 0) return ""
        if (limit == null) return " Alle gekoppelten Geräte zeigen dieselben Bestellungen."
        // With limit 4 and 3 paired this gives "noch 1 weiteres"; counts above the limit give 0,
        // never a negative number.
        val max = (limit - count).coerceAtLeast(0)
        val maxText = if (max == 1) "noch 1 weiteres" else "noch $max weitere"
        return " Alle gekoppelten Geräte zeigen dieselben Bestellungen – $maxText möglich."
    }
}
