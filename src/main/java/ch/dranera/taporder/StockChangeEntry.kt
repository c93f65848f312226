/*
 * Turns loosely typed JSON into StockChangeEntry records. parseList keeps only the array elements
 * that parse, and a non-array input gives an empty list. parse rejects anything that is not an
 * object or lacks a positive item id.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.anyList
import ch.dranera.taporder.core.value
import org.json.JSONArray
import org.json.JSONObject

data class StockChangeEntry(
    val itemId: Int,
    val stock: Int?,

    val soldOut: Boolean
) {
    companion object {
        fun parse(raw: Any?): StockChangeEntry? {
            val obj = raw as? JSONObject ?: return null
            val itemId = BonJSON.intVal(value(obj, "item_id"))
            // A zero or negative item_id rejects the whole entry rather than producing a record.
            if (itemId <= 0) return null
            return StockChangeEntry(
                itemId = itemId,
                stock = BonJSON.optInt(value(obj, "stock")),
                soldOut = BonJSON.boolVal(value(obj, "sold_out"))
            )
        }

        fun parseList(raw: Any?): List<StockChangeEntry> {
            val arr = raw as? JSONArray ?: return emptyList()
            return arr.anyList().mapNotNull { parse(it) }
        }
    }
}
