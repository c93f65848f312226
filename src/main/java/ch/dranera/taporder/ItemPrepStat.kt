package ch.dranera.taporder

import kotlin.math.roundToInt

/**
 * Aggregierte Zubereitungszeit eines Items aus den letzten N Bestellungen.
 */
data class ItemPrepStat(
    val itemId: Int,
    val averageSeconds: Int,
    val minSeconds: Int,
    val maxSeconds: Int,
    val sampleCount: Int
) {
    /** Kurzform: "2 Min" oder "45 Sek". */
    val shortLabel: String get() = when {
        // Below 90 seconds the label shows seconds; from 90 it rounds to minutes, so 90 gives "2
        // Min" and "1 Min" never appears.
        averageSeconds < 90 -> "$averageSeconds Sek"
        else -> "${(averageSeconds / 60.0).roundToInt()} Min"
    }

    /** Erklärender Text mit Durchschnitt und Anzahl der Bestellungen. */
    val detailLabel: String get() {
        // Only exactly one takes the singular; zero uses the plural.
        val campaign = if (sampleCount == 1) "Bestellung" else "Bestellungen"
        return "$shortLabel im Schnitt (letzte $sampleCount $campaign)"
    }
}
