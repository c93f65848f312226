/*
 * Holds a room plan's points, elements and groups, and finds chairs among the elements by seat
 * reference or label. It also gives a chair's 1-based seat number at its table.
 */
package ch.dranera.taporder

data class RoomPlanData(
    val points: List<RoomPlanPoint>,
    val elements: List<RoomPlanElement>,
    val groups: List<RoomPlanGroup>,
) {
    val isEmpty: Boolean
        get() = points.isEmpty() && elements.isEmpty()

    fun chairForSeatReference(reference: String?): RoomPlanElement? {
        val key = reference?.let { trimWhitespaces(it) }
        if (key.isNullOrEmpty()) return null
        // A leading "chair:" is dropped, so "chair:abc" and "abc" both match the chair whose
        // chairKey is "abc".
        val stableKey = if (key.startsWith("chair:")) key.substring(6) else key
        return elements.firstOrNull { it.type == "chair" && it.chairKey == stableKey }
    }

    fun chairForSeatLabel(label: String?): RoomPlanElement? {
        val normalized = trimWhitespaces(label.orEmpty()).lowercase()
        if (normalized.isEmpty()) return null
        // Compares the custom label or the table number, ignoring case; with duplicates, the
        // earlier element wins.
        return elements.firstOrNull { element ->
            element.type == "chair" &&
                trimWhitespaces(element.customLabel.orEmpty()).lowercase() == normalized ||
                element.type == "chair" &&
                trimWhitespaces(element.tableNumber.orEmpty()).lowercase() == normalized
        }
    }

    fun seatIndexAtTable(chair: RoomPlanElement): Int? {
        if (chair.type != "chair") return null
        val table = trimWhitespaces(chair.tableNumber.orEmpty())
        if (table.isEmpty()) return null
        val chairsOnTable = elements
            .filter { it.type == "chair" && trimWhitespaces(it.tableNumber.orEmpty()) == table }
            .sortedBy { it.index }
        // Example: chairs at table "4" with index 7, 2 and 5 sort to 2, 5, 7, so index 5 gives
        // seat 2.
        val position = chairsOnTable.indexOfFirst { it.index == chair.index }
        return if (position >= 0) position + 1 else null
    }

    companion object {
        val empty = RoomPlanData(emptyList(), emptyList(), emptyList())
    }
}
