/*
 * Parses one message of an order question thread from a JSONObject and sorts messages for display.
 * parse returns null for null or non-JSONObject input and for an id of 0 or less. A missing text
 * becomes an empty string.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.value
import java.util.Date
import org.json.JSONObject

/**
 * Eine Nachricht innerhalb eines Rückfrage-Fadens.
 */
data class OrderQuestionMessage(
    val id: Int,
    val text: String,
    val fromName: String?,
    val fromRole: String?,
    /** true, wenn die Nachricht selbst geschrieben wurde. */
    val mine: Boolean,
    val createdAt: Date?,
) {
    /**
     * Falls back to "Ich" for own messages and to "Ausgabe" otherwise.
     */
    val fromLabel: String
        get() = OrderQuestionThread.label(fromName, fromRole, fallback = if (mine) "Ich" else "Ausgabe")

    companion object {
        fun parse(raw: Any?): OrderQuestionMessage? {
            val data = raw as? JSONObject ?: return null
            val id = BonJSON.intVal(data.value("id"))
            if (id <= 0) return null
            return OrderQuestionMessage(
                id = id,
                text = BonJSON.trimmedOrNil(data.value("text")).orEmpty(),
                fromName = BonJSON.trimmedOrNil(data.value("from_name")),
                fromRole = BonJSON.trimmedOrNil(data.value("from_role")),
                mine = BonJSON.boolVal(data.value("mine")),
                createdAt = WalletJSONDate.parse(data.value("created_at")),
            )
        }

        /** Chronologisch: erst created_at, Fallback auf (Betrag der) ID. */
        fun chronological(list: List<OrderQuestionMessage>): List<OrderQuestionMessage> =
            list.sortedWith { a, b ->
                val da = a.createdAt
                val db = b.createdAt
                // Equal or missing timestamps fall back to the absolute id, so ids -7 and 5
                // compare as 7 and 5, and 5 comes first.
                if (da != null && db != null && da != db) da.compareTo(db)
                else Math.abs(a.id).compareTo(Math.abs(b.id))
            }
    }
}
