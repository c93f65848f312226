/*
 * Holds a table's payment lock: an optional claimant and claim age, plus a message.
 */
package ch.dranera.taporder

data class TablePaymentLockInfo(
    val tableNumber: String,
    val claimedByName: String?,
    val claimAgeSeconds: Int?,
    val message: String,
)
