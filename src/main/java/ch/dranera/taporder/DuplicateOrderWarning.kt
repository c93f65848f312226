/*
 * Builds the German text for a warning about items already ordered at a table. Each Entry renders
 * its own line from its quantity, name, minutes since ordering, prep status and an optional usual
 * duration. message puts these lines under a singular or plural heading and can add a count of
 * hidden entries. orderIds gives the distinct order ids in the order they first appear.
 */
package ch.dranera.taporder

import java.util.UUID

/// Warning about items already ordered at a table that have not been served yet.
data class DuplicateOrderWarning(
    val tableDisplay: String,
    var tableId: String = "",
    val entries: List<Entry>,
    var hiddenCount: Int = 0,
    var signature: String = "",
    val id: UUID = UUID.randomUUID()
) {
    data class Entry(val id: Int, val orderId: Int, val name: String, val quantity: Int,
                     val minutesAgo: Int, val prepStatus: PrepStatus, val averageMinutes: Int?) {
        val line: String
            get() {
                // This when has no else branch, so it must cover every PrepStatus value, and a new
                // status needs its own text here.
                val status = when (prepStatus) {
                    PrepStatus.open -> "noch nicht begonnen"
                    PrepStatus.preparing -> "in Zubereitung"
                    PrepStatus.ready -> "bereit zur Ausgabe"
                    PrepStatus.served -> "ausgeliefert"
                }
                var t = "${quantity}x $name - vor $minutesAgo Min bestellt, $status"
                averageMinutes?.let { t += "\nDauert normalerweise $it Min." }
                return t
            }
    }

    val orderIds: List<Int>
        get() {
            val seen = mutableSetOf<Int>()
            // seen.add returns false for an id already seen, so entries with order ids 7, 7, 3
            // give [7, 3].
            return entries.mapNotNull { if (seen.add(it.orderId)) it.orderId else null }
        }

    val message: String
        get() {
            // Only exactly one entry takes the singular heading; an empty list gets the plural
            // one.
            var t = if (entries.size == 1)
                "Dieser Artikel wurde an Tisch $tableDisplay bereits bestellt und ist noch nicht ausgeliefert:"
            else
                "Diese Artikel wurden an Tisch $tableDisplay bereits bestellt und sind noch nicht ausgeliefert:"
            t += "\n\n" + entries.joinToString("\n\n") { it.line }
            // A hiddenCount of zero or less adds no trailing line.
            if (hiddenCount > 0) t += "\n\n… und $hiddenCount weitere."
            return t
        }
}
