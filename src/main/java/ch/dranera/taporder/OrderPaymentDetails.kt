/*
 * Holds an order's payment status decoded from JSON: parse turns a raw object into the pending
 * flag, payment parts and table, each read by its own parser.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.value
import org.json.JSONObject

data class OrderPaymentDetails(
    val pending: Boolean = false,
    val parts: List<PaymentPartDraft> = emptyList(),
    val table: OrderPaymentTable? = null,
) {
    companion object {
        fun parse(raw: Any?): OrderPaymentDetails? {
            // Returns null as soon as objectOrNull gives no object, rather than building a default
            // instance.
            val data: JSONObject = objectOrNull(raw) ?: return null
            return OrderPaymentDetails(
                pending = BonJSON.boolVal(data.value("pending")),
                parts = PaymentPartDraft.parseList(data.value("parts")),
                table = OrderPaymentTable.parse(data.value("table")),
            )
        }
    }
}
