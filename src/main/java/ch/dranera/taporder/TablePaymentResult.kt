/*
 * Reports what a table settlement covered and how its total was split.
 */
package ch.dranera.taporder

import kotlin.math.max

/** Table-level settlement result. */
data class TablePaymentResult(
    val tableNumber: String,
    val orderIds: List<Int>,
    val total: Double,
    val bonAmount: Double,
    val walletAmount: Double,
    val depositAmount: Double,
    val method: String?,
    val alreadyPaid: Boolean,
) {
    /**
     * The deposit is not subtracted, and the result is never negative: total 50, bon 20, wallet 40
     * gives 0.0.
     */
    val restAmount: Double get() = max(0.0, total - bonAmount - walletAmount)
}
