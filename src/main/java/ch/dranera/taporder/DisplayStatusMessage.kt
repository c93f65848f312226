/*
 * Carries a display status message with the order numbers that are preparing and ready, and
 * converts it to and from a JSONObject. toJson writes lock_display only when it is set. fromJson
 * returns null when type, pairing, title, preparing or ready is missing, or when either list is
 * rejected by intListStrict.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.array
import ch.dranera.taporder.core.jsonOf
import ch.dranera.taporder.core.string
import org.json.JSONObject

data class DisplayStatusMessage(
    val type: String = "disp_status", val pairing: String, val title: String,
    val preparing: List<Int>, val ready: List<Int>, val lockDisplay: Boolean? = null
) {
    fun toJson(): JSONObject {
        val json = jsonOf(
            "type" to type, "pairing" to pairing, "title" to title,
            "preparing" to preparing, "ready" to ready
        )
        // A null lockDisplay leaves the lock_display key out entirely instead of writing a null
        // value.
        lockDisplay?.let { json.put("lock_display", it) }
        return json
    }

    companion object {
        fun fromJson(json: JSONObject): DisplayStatusMessage? {
            val type = json.string("type") ?: return null
            val pairing = json.string("pairing") ?: return null
            val title = json.string("title") ?: return null
            // Each ?: return null inside the argument list leaves fromJson early, so a partly
            // valid message is never built.
            return DisplayStatusMessage(
                type, pairing, title,
                PickupStatusSnapshot.intListStrict(json.array("preparing") ?: return null) ?: return null,
                PickupStatusSnapshot.intListStrict(json.array("ready") ?: return null) ?: return null,
                DisplayOrdersMessage.lockDisplayIfPresent(json)
            )
        }
    }
}
