package ch.dranera.taporder

/**
 * Snapshot der Totals beim Submit.
 */
data class SubmittedOrderTotals(
    val orderId: Int,
    val price: Double?,
    val depositAmount: Double,
)
