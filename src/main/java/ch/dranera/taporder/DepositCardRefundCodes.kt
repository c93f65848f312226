/*
 * Looks up a refund error code in a fixed set of codes.
 */
package ch.dranera.taporder

/** Refund error codes that count as a definite failure. */
object DepositCardRefundCodes {
    val definiteFailureCodes = setOf(
        "stripe_error",
        "deposit_exceeds_open",
        "refund_exceeds_payment",
        "invalid_request",
        "order_not_found",
        "forbidden_role",
        "method_not_allowed",
        "deposit_disabled",
        "card_not_ready",
        "missing_token",
        "unauthorized"
    )

    /**
     * Exact, case-sensitive match; a code outside the set, such as "timeout", returns false.
     */
    fun isDefinite(code: String): Boolean = code in definiteFailureCodes
}
