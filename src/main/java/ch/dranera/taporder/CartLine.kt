/*
 * Models one mutable cart entry with its item, optional parent and order links, and computes its
 * title and money totals from the item's price and deposit.
 */
package ch.dranera.taporder

import java.util.UUID

data class CartLine(
    var item: MenuItemModel,
    val parentName: String?,
    var parent: MenuItemModel? = null,
    var quantity: Int,
    var notes: String = "",
    var orderItemId: Int? = null,
    var orderId: Int? = null,
    val id: UUID = UUID.randomUUID()
) {
    val displayTitle: String
        get() {
            val p = parentName
            // A null or empty parentName falls back to the bare item name.
            return if (!p.isNullOrEmpty()) "$p – ${item.displayName}" else item.displayName
        }

    val lineTotal: Double
        get() = quantity * item.price

    val unitCharge: Double
        get() = item.price + item.depositPerUnit

    /**
     * Unlike lineTotal, this includes the deposit: price 3.50 with deposit 0.50 and quantity 2
     * gives 8.00, against a lineTotal of 7.00.
     */
    val lineCharge: Double
        get() = quantity * unitCharge

    val lineDeposit: Double
        get() = quantity * item.depositPerUnit

    val depositPieces: Int
        get() = if (item.hasDeposit) quantity * item.depositQty else 0
}
