package ch.dranera.taporder

import ch.dranera.taporder.core.array
import ch.dranera.taporder.core.jsonArrayOf
import ch.dranera.taporder.core.jsonOf
import ch.dranera.taporder.core.string
import ch.dranera.taporder.core.value
import org.json.JSONObject

/**
 * Payload of one `disp_orders` frame carrying a list of orders.
 */
data class DisplayOrdersMessage(
    val type: String = "disp_orders",
    val pairing: String,
    val title: String,
    val orders: List<DisplayOrder>,
    /** Optional `lock_display` flag — `null` when absent. */
    val lockDisplay: Boolean? = null,
    /** Optional `unpaid_notice` flag — `null` when absent. */
    val unpaidNotice: Boolean? = null,
) {
    fun toJson(): JSONObject {
        val obj = jsonOf(
            "type" to type,
            "pairing" to pairing,
            "title" to title,
            "orders" to jsonArrayOf(orders.map { it.toJson() }),
        )
        // Optional field "lock_display": omitted when null.
        lockDisplay?.let { obj.put("lock_display", it) }
        // Optional field "unpaid_notice": omitted when null.
        unpaidNotice?.let { obj.put("unpaid_notice", it) }
        return obj
    }

    companion object {
        /**
         * Read `lock_display` tolerantly: a missing value ⇒ `null`; numbers count
         * as `true` when non-zero; `false` stays `false`.
         */
        internal fun lockDisplayIfPresent(json: JSONObject): Boolean? {
            // Same rules as DisplayOrder.boolIfPresent, bound to the "lock_display" key.
            val v = json.value("lock_display") ?: return null
            return when (v) {
                is Boolean -> v
                is Number -> v.toInt() != 0
                else -> null
            }
        }

        /** Returns `null` if a required field is missing or malformed. */
        fun fromJson(json: JSONObject): DisplayOrdersMessage? {
            // Any string is accepted as the type; it is not compared with "disp_orders".
            val type = json.string("type") ?: return null
            val pairing = json.string("pairing") ?: return null
            val title = json.string("title") ?: return null
            val orders = json.array("orders") ?: return null

            val ordersList = mutableListOf<DisplayOrder>()
            for (i in 0 until orders.length()) {
                // One malformed order rejects the whole message, so a partial order list is never
                // returned. An empty array gives a message with no orders.
                val obj = orders.opt(i) as? JSONObject ?: return null
                val order = DisplayOrder.fromJson(obj) ?: return null
                ordersList.add(order)
            }

            // Absent flags stay null, so toJson leaves them out again.
            return DisplayOrdersMessage(
                type = type,
                pairing = pairing,
                title = title,
                orders = ordersList,
                lockDisplay = lockDisplayIfPresent(json),
                unpaidNotice = DisplayOrder.boolIfPresent(json, "unpaid_notice"),
            )
        }
    }
}
