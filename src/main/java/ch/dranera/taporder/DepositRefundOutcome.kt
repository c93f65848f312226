package ch.dranera.taporder

/**
 * Result of a deposit return / cancellation attempt.
 */
sealed class DepositRefundOutcome {
    data class Success(
        val refundIds: List<String>,
        val amount: Double,
        val status: String,
        val depositReturnIds: List<Int>,
    ) : DepositRefundOutcome()

    data class Failed(val code: String, override val message: String) : DepositRefundOutcome()
    data class NoPaymentReference(override val message: String) : DepositRefundOutcome()

    /** Message carried by failure/warning outcomes; `null` for plain successes. */
    open val message: String? get() = null

    /**
     * A Success with status "failed" is not a success; Failed and NoPaymentReference never are.
     */
    val isSuccess: Boolean get() = this is Success && status != "failed"

    /**
     * Pending outcomes also count as successes.
     */
    val isPending: Boolean get() = this is Success && status == "pending"
}
