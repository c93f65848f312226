/*
 * Closed set of five deposit card refund states; Lookup and Refunding hold no data, while the
 * others carry a message, code or result.
 */
package ch.dranera.taporder

sealed class DepositCardRefundPhase {
    object Lookup : DepositCardRefundPhase()
    data class NoReference(val message: String) : DepositCardRefundPhase()
    object Refunding : DepositCardRefundPhase()
    data class Done(val amount: Double, val status: String) : DepositCardRefundPhase()
    data class Failed(val code: String, val message: String) : DepositCardRefundPhase()
}
