/*
 * One refundable deposit type with its unit amount and open quantity; id mirrors typeId.
 */
package ch.dranera.taporder

data class DepositCardRefundLine(
    val typeId: Int,
    val name: String,
    val unitAmount: Double,
    val openQty: Int
) {
    val id: Int get() = typeId
}
