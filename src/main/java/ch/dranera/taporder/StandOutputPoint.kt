/*
 * Parses output points from JSON and turns an order's stored output number into selectable choices
 * and display labels. Numbers 1 to 100 are real points, none (-1) means direct handout, and all
 * (0) is a legacy value that is offered only when it is already set.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.anyList
import ch.dranera.taporder.core.value
import org.json.JSONArray
import org.json.JSONObject

data class StandOutputPoint(val number: Int, val label: String) {
    val id: Int get() = number

    companion object {
        const val none: Int = -1
        const val all: Int = 0
        const val legacyAllLabel = "Alle Ausgaben (nicht mehr wählbar)"

        fun parse(raw: Any?): StandOutputPoint? {
            val o = raw as? JSONObject ?: return null
            val number = BonJSON.intVal(value(o, "number"))
            // Zero and negative numbers are reserved for all and none, so they never become
            // points.
            if (number !in 1..100) return null
            return StandOutputPoint(
                number = number,
                label = BonJSON.trimmedOrNil(value(o, "label")) ?: "Ausgabe $number"
            )
        }

        fun parseList(raw: Any?): List<StandOutputPoint> {
            val arr = raw as? JSONArray ?: return emptyList()
            // Invalid entries drop out, the first of any duplicate numbers wins, and the list is
            // in ascending order.
            return arr.anyList()
                .mapNotNull { parse(it) }
                .distinctBy { it.number }
                .sortedBy { it.number }
        }

        fun parseOrderPoint(raw: Any?): Int {
            if (raw == null || raw == JSONObject.NULL) return none
            // Blank strings and values that optInt cannot read count as all. For example, 250
            // becomes 100 and -3 becomes none.
            if (raw is String && raw.trim().isEmpty()) return all
            val n = BonJSON.optInt(raw) ?: return all
            if (n < 0) return none
            return n.coerceAtMost(100)
        }

        fun choices(points: List<StandOutputPoint>, current: Int? = null): List<StandOutputPoint> {
            val result = mutableListOf(StandOutputPoint(none, "Keine (direkt abgeben)"))
            if (current == all) result.add(StandOutputPoint(all, legacyAllLabel))
            result.addAll(points.filter { it.number >= 1 })
            // A current number that is absent from points, such as 7, is appended so the selection
            // still shows.
            if (current != null && current >= 1 && result.none { it.number == current }) {
                result.add(StandOutputPoint(current, "Ausgabe $current"))
            }
            return result
        }

        fun label(number: Int, points: List<StandOutputPoint>): String = when {
            number < 0 -> "Keine (direkt abgeben)"
            number == 0 -> legacyAllLabel
            else -> points.firstOrNull { it.number == number }?.label ?: "Ausgabe $number"
        }
    }
}
