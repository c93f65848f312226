package ch.dranera.taporder

/** How many units of one order item a payment covers (sent as `paid_items`). */
data class PaidItemEntry(val orderItemId: Int, val paidQuantity: Int)
