/*
 * Aggregate counts and the open amount produced by DepositSummaryEntry.totals.
 */
package ch.dranera.taporder

data class DepositSummaryTotals(
    val openQty: Int,
    val openAmount: Double,
    val issuedQty: Int,
    val returnedQty: Int
)
