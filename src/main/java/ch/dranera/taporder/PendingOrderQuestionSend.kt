/*
 * Holds an order question's JSON payload, optional legacy account and text, and a mutable send
 * time.
 */
package ch.dranera.taporder

import java.util.Date
import org.json.JSONObject

data class PendingOrderQuestionSend(
    val payload: JSONObject,
    val legacyAccount: String?,
    val legacyText: String?,
    var sentAt: Date,
)
