/*
 * Builds an immutable summary of a processed deposit return from a server JSON object, with
 * defaults for absent fields. Return ids that are zero or negative are dropped, and the refund
 * method falls back to "cash". It is always stored in lowercase.
 */
package ch.dranera.taporder

import org.json.JSONObject

/** Result of a processed deposit return, as reported by the server. */
data class DepositReturnOutcome(
    val clientRef: String,
    val returnIds: List<Int>,
    val amount: Double,
    val lines: List<DepositReturnResultLine>,
    val method: String,
    val refundRef: String?,
    val orderId: Int?,
) {
    /**
     * This lowercases again so that instances built directly, not through parse, still match. It
     * is null when fromRaw finds no known method.
     */
    val refundMethod: DepositRefundMethod? get() = DepositRefundMethod.fromRaw(method.lowercase())
    /**
     * Sums the quantities of the parsed lines, so it is 0 when lines is empty.
     */
    val totalQuantity: Int get() = lines.sumOf { it.quantity }

    companion object {
        fun parse(json: JSONObject): DepositReturnOutcome = DepositReturnOutcome(
            clientRef = DepositJSON.trimmedOrNil(json.opt("client_ref")) ?: "",
            returnIds = (depositAnyListOrNull(json.opt("return_ids")) ?: emptyList())
                .map { DepositJSON.intVal(it) }
                .filter { it > 0 },
            amount = DepositJSON.doubleVal(json.opt("amount")),
            lines = DepositReturnResultLine.parseList(json.opt("lines")),
            method = (DepositJSON.trimmedOrNil(json.opt("refund_method")) ?: "cash").lowercase(),
            refundRef = DepositJSON.trimmedOrNil(json.opt("refund_ref")),
            orderId = DepositJSON.optId(json.opt("order_id")),
        )
    }
}
