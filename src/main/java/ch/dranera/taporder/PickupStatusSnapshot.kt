/*
 * Holds the preparing and ready pickup numbers and converts them to and from JSON. fromJson is
 * strict: a missing array or any bad entry rejects the whole snapshot rather than dropping items.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.array
import ch.dranera.taporder.core.jsonOf
import ch.dranera.taporder.core.JsonHelpers
import org.json.JSONArray
import org.json.JSONObject

/**
 * The pickup numbers shown on the status display, split into
 * `preparing` and `ready`, with a JSON round trip.
 */
data class PickupStatusSnapshot(
    val preparing: List<Int> = emptyList(),
    val ready: List<Int> = emptyList(),
) {
    val isEmpty: Boolean get() = preparing.isEmpty() && ready.isEmpty()

    fun toJson(): JSONObject = jsonOf(
        "preparing" to preparing,
        "ready" to ready,
    )

    companion object {
        fun fromJson(json: JSONObject): PickupStatusSnapshot? {
            val preparing = intListStrict(array(json, "preparing") ?: return null) ?: return null
            val ready = intListStrict(array(json, "ready") ?: return null) ?: return null
            return PickupStatusSnapshot(preparing, ready)
        }

        // Returns null at the first element that is not a Number or that JsonHelpers.intValue
        // rejects, so [1, "2"] yields null rather than [1].
        internal fun intListStrict(arr: org.json.JSONArray): List<Int>? {
            val out = ArrayList<Int>(arr.length())
            for (i in 0 until arr.length()) {
                val v = arr.opt(i)
                if (v !is Number) return null
                out.add(JsonHelpers.intValue(v) ?: return null)
            }
            return out
        }
    }
}
