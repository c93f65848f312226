/*
 * Supplies German status texts for a terminal request that is waiting or cancelled.
 */
package ch.dranera.taporder

internal object BarRelayQueueText {
    fun waiting(busyStation: String): String {
        // Trimming means a blank name such as "  " picks the variant without parentheses.
        val station = busyStation.trim()
        return if (station.isEmpty())
            "Terminal wird gerade verwendet – wird gleich freigeschaltet …"
        else
            "Terminal wird gerade verwendet ($station) – wird gleich freigeschaltet …"
    }

    const val cancelled = "Terminal hat die Anfrage verworfen"
}
