/*
 * Represents one question about an order, built from a JSON object, with derived strings for the
 * title, the sender and the answered status. parseList keeps only the entries whose id is
 * positive, and sortedNewestFirst orders them by creation date. The answer fields and the read
 * flag are mutable, so callers can update a question in place.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.dicts
import ch.dranera.taporder.core.value
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

data class OrderQuestionModel(
    val id: Int,
    val orderId: Int,
    val orderNumber: Int,
    val itemLabel: String?,
    val text: String,
    val fromName: String?,
    val fromRole: String?,
    val toName: String?,
    val createdAt: Date?,
    var answer: String?,
    var answeredAt: Date?,
    var answeredByName: String?,
    var read: Boolean
) {
    /**
     * A question counts as answered if it has an answer time or non-blank answer text; a blank
     * answer with no time is unanswered.
     */
    val isAnswered: Boolean get() = answeredAt != null || !answer?.trim().isNullOrEmpty()
    /**
     * Example: orderNumber 42 with itemLabel "Pizza" gives "Bestellung #42 · Pizza", and without a
     * label gives "Bestellung #42".
     */
    val title: String get() = "Bestellung #$orderNumber" + (if (!itemLabel.isNullOrEmpty()) " · $itemLabel" else "")
    val fromLabel: String get() {
        val n = fromName?.trim().orEmpty()
        val r = fromRole?.trim().orEmpty()
        // Trimmed name and role combine as "name (role)", or either one alone, or the fixed
        // "Ausgabe" label when both are blank.
        return when {
            n.isNotEmpty() && r.isNotEmpty() -> "$n ($r)"
            n.isNotEmpty() -> n
            r.isNotEmpty() -> r
            else -> "Ausgabe"
        }
    }

    companion object {
        fun parse(raw: Any?): OrderQuestionModel? {
            val item = raw as? JSONObject ?: return null
            val id = BonJSON.intVal(item.value("id"))
            // A question with an id of zero or less yields null, so parseList drops it.
            if (id <= 0) return null
            val orderId = BonJSON.intVal(item.value("order_id"))
            val orderNumber = BonJSON.intVal(item.value("order_number"))
            return OrderQuestionModel(
                id = id,
                orderId = orderId,
                // Falls back to the order id when no order number is given
                orderNumber = if (orderNumber > 0) orderNumber else orderId,
                itemLabel = BonJSON.trimmedOrNil(item.value("item_label")),
                text = BonJSON.trimmedOrNil(item.value("text")) ?: "",
                fromName = BonJSON.trimmedOrNil(item.value("from_name")),
                fromRole = BonJSON.trimmedOrNil(item.value("from_role")),
                toName = BonJSON.trimmedOrNil(item.value("to_name")),
                createdAt = WalletJSONDate.parse(item.value("created_at")),
                answer = BonJSON.trimmedOrNil(item.value("answer")),
                answeredAt = WalletJSONDate.parse(item.value("answered_at")),
                answeredByName = BonJSON.trimmedOrNil(item.value("answered_by_name")),
                read = BonJSON.boolVal(item.value("read"))
            )
        }

        fun parseList(raw: Any?): List<OrderQuestionModel> {
            val arr = raw as? JSONArray ?: return emptyList()
            return arr.dicts().mapNotNull { parse(it) }
        }

        fun sortedNewestFirst(list: List<OrderQuestionModel>): List<OrderQuestionModel> {
            return list.sortedWith { a, b ->
                val da = a.createdAt
                val db = b.createdAt
                // Newer dates come first; if either date is missing or both are equal, the higher
                // id comes first.
                if (da != null && db != null && da != db) db.compareTo(da)
                else b.id.compareTo(a.id)
            }
        }
    }
}
