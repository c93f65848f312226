package ch.dranera.taporder

/**
 * Bon- und Restbetrag einer Bestellung zusammen mit ihren Bons.
 */
data class MarkPaidBonSummary(
    val orderId: Int,
    val bonAmount: Double,
    val restAmount: Double,
    val bons: List<OrderBonInfo>,
)
