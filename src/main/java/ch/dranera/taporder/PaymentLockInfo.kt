/*
 * Holds an order id, an optional claimant name and claim age in seconds, and a message.
 */
package ch.dranera.taporder

data class PaymentLockInfo(
  val orderId: Int,
  val claimedByName: String?,
  val claimAgeSeconds: Int?,
  val message: String
)
