/*
 * Groups a table's per-order payment sessions; tip sums clamp each session's negative tip to zero.
 */
package ch.dranera.taporder

data class TablePaymentClaim(
    val tableNumber: String,
    val orderIds: List<Int>,
    val sessions: Map<Int, OrderPaymentSession>
) {
    val hasProgress: Boolean get() = sessions.values.any { it.hasProgress }
    val accumulatedTip: Double get() = sessions.values.sumOf { it.accumulatedTip.coerceAtLeast(0.0) }
}
