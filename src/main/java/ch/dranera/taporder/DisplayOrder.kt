package ch.dranera.taporder

import ch.dranera.taporder.core.array
import ch.dranera.taporder.core.int_
import ch.dranera.taporder.core.jsonArrayOf
import ch.dranera.taporder.core.jsonOf
import ch.dranera.taporder.core.string
import ch.dranera.taporder.core.value
import org.json.JSONObject

/**
 * One order as delivered by the Order Display. `table`, `sector` and
 * `employeeName` are optional; `paid` is optional too (`null` = unknown).
 */
data class DisplayOrder(
    val id: Int,
    val orderNumber: Int,
    val table: String? = null,
    val sector: String? = null,
    val employeeName: String? = null,
    val items: List<DisplayLine>,
    val paid: Boolean? = null,
) {
    fun toJson(): JSONObject = jsonOf(
        "id" to id,
        "orderNumber" to orderNumber,
        "table" to table,
        "sector" to sector,
        "employeeName" to employeeName,
        "items" to jsonArrayOf(items.map { it.toJson() }),
        "paid" to paid,
    )

    companion object {
        /**
         * Read a boolean tolerantly: a missing value ⇒ `null`; numbers count as
         * `true` when non-zero; `false` stays `false`.
         */
        internal fun boolIfPresent(json: JSONObject, key: String): Boolean? {
            // Only a Boolean or a Number counts; a string such as "true" also yields null. Numbers
            // are truncated first, so 0.5 reads as false.
            val v = json.value(key) ?: return null
            return when (v) {
                is Boolean -> v
                is Number -> v.toInt() != 0
                else -> null
            }
        }

        /** Returns `null` if a required field is missing or malformed. */
        fun fromJson(json: JSONObject): DisplayOrder? {
            // Any missing required field rejects the whole order.
            val id = json.int_("id") ?: return null
            val orderNumber = json.int_("orderNumber") ?: return null
            val items = json.array("items") ?: return null

            val itemsList = mutableListOf<DisplayLine>()
            for (i in 0 until items.length()) {
                // One entry that is not an object, or a line that fails to parse, rejects the
                // whole order rather than being skipped. An empty array gives an order with no
                // items.
                val obj = items.opt(i) as? JSONObject ?: return null
                val item = DisplayLine.fromJson(obj) ?: return null
                itemsList.add(item)
            }

            // Optional fields never cause rejection.
            return DisplayOrder(
                id = id,
                orderNumber = orderNumber,
                table = json.string("table"),
                sector = json.string("sector"),
                employeeName = json.string("employeeName"),
                items = itemsList,
                paid = boolIfPresent(json, "paid"),
            )
        }
    }
}
