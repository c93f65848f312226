/*
 * Groups an order's deposit, returned deposit and wallet amounts, with the wallet defaulting to
 * 0.0.
 */
package ch.dranera.taporder

data class StornoOutcome(
    val orderId: Int,
    val depositAmount: Double,
    val depositReturnedAmount: Double,
    val walletAmount: Double = 0.0,
)
