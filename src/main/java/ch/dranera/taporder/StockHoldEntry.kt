/*
 * Reads a JSON array of per-item stock holds into StockHoldEntry records, skipping non-objects and
 * entries without a positive item id.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.anyList
import ch.dranera.taporder.core.value
import org.json.JSONArray
import org.json.JSONObject

data class StockHoldEntry(
    val itemId: Int,
    val stockLeft: Int?,
    val heldByOthers: Int,
    val myQty: Int,
    val allowedMe: Int
) {
    companion object {
        fun parseList(raw: Any?): List<StockHoldEntry> {
            val arr = raw as? JSONArray ?: return emptyList()
            return arr.anyList().mapNotNull { item ->
                val obj = item as? JSONObject ?: return@mapNotNull null
                val itemId = BonJSON.intVal(value(obj, "item_id"))
                // Zero or negative ids drop the entry.
                if (itemId <= 0) return@mapNotNull null
                // Every count is clamped at zero, so -3 becomes 0; stockLeft stays null when
                // optInt yields null.
                StockHoldEntry(
                    itemId = itemId,
                    stockLeft = BonJSON.optInt(value(obj, "stock_left"))?.coerceAtLeast(0),
                    heldByOthers = BonJSON.intVal(value(obj, "held_by_others")).coerceAtLeast(0),
                    myQty = BonJSON.intVal(value(obj, "my_qty")).coerceAtLeast(0),
                    allowedMe = BonJSON.intVal(value(obj, "allowed_me")).coerceAtLeast(0)
                )
            }
        }
    }
}
