/*
 * Bundles a table's orders for payment; each instance gets a random UUID by default.
 */
package ch.dranera.taporder

import java.util.UUID

data class TablePaymentRequest(
    val tableNumber: String,
    val tableName: String?,
    val orders: List<ServerOrderModel>,
    val id: UUID = UUID.randomUUID(),
)
