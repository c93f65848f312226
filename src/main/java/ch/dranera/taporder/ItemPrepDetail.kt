/*
 * Turns a JSON object into prep-time statistics for one menu item, with up to six labelled time
 * windows, and formats second counts for display. parse builds the data class, and the median,
 * average and window texts all go through durationLabel.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.array
import ch.dranera.taporder.core.dicts
import ch.dranera.taporder.core.value
import org.json.JSONObject
import kotlin.math.roundToInt

/** Vorbereitungszeit fuer einen konkreten Menuartikel. */
data class ItemPrepDetail(
    val itemId: Int,
    val count: Int,
    val medianSeconds: Int,
    val averageSeconds: Int,
    val windows: List<Window>
) {
    /** Zeitfenster mit eigener Anzahl und Median-Zeit. */
    data class Window(val label: String, val count: Int, val medianSeconds: Int) {
        val id: String get() = label
        val text: String
            get() = "$label: ${ItemPrepDetail.durationLabel(medianSeconds)} (${count} ${if (count == 1) "Bestellung" else "Bestellungen"})"
    }

    val medianLabel: String get() = durationLabel(medianSeconds)
    val averageLabel: String get() = durationLabel(averageSeconds)

    companion object {
        // Below 90 seconds shows whole seconds clamped at zero; otherwise rounds to minutes, e.g.
        // 150 gives 2.5, rounded to 3 Min, and -5 gives 0 Sek.
        fun durationLabel(seconds: Int): String = if (seconds < 90) {
            "${maxOf(0, seconds)} Sek"
        } else {
            "${(seconds / 60.0).roundToInt()} Min"
        }

        fun parse(json: JSONObject): ItemPrepDetail? {
            val itemId = BonJSON.intVal(json.value("item_id"))
            // Rejects entries whose parsed item_id is zero or negative.
            if (itemId <= 0) return null
            // Windows whose label trimmedOrNil turns into null are dropped before take(6), so they
            // use no slot.
            val windows = json.array("windows").dicts().mapNotNull { dict ->
                val label = BonJSON.trimmedOrNil(dict.value("label")) ?: return@mapNotNull null
                Window(
                    label = label,
                    count = BonJSON.intVal(dict.value("count")),
                    medianSeconds = BonJSON.intVal(dict.value("median_sec"))
                )
            }.take(6)
            return ItemPrepDetail(
                itemId = itemId,
                count = BonJSON.intVal(json.value("count")),
                medianSeconds = BonJSON.intVal(json.value("median_sec")),
                averageSeconds = BonJSON.intVal(json.value("avg_sec")),
                windows = windows
            )
        }
    }
}
