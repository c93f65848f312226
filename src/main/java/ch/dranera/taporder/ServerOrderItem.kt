package ch.dranera.taporder

data class ServerOrderItem(
    val id: Int,
    val itemId: Int,
    val itemName: String,
    val parentName: String?,
    val itemPrice: Double,
    val quantity: Int,
    var paidQuantity: Int = 0,
    var itemNotes: String? = null,
    var variantLabel: String? = null,
    var prepStatus: PrepStatus,
    val orderPoint: Int?,
    val minAge16: Boolean,
    val minAge18: Boolean,
    val isVegan: Boolean,
    val isVegetarian: Boolean,
    var prepStartedAt: java.util.Date? = null,
    var readyAt: java.util.Date? = null,
    var servedAt: java.util.Date? = null,
    var openSeconds: Int,
    var preparingSeconds: Int,
    var readySeconds: Int,
    /** Time spent in the item's current phase, in seconds. */
    var phaseSeconds: Int,
    var phaseAnchor: java.util.Date,
    var phaseSince: java.util.Date? = null,
    // Deposit info
    var depositTypeId: Int? = null,
    var depositQuantity: Int = 0,
    var depositUnitAmount: Double = 0.0,
    var depositName: String? = null,
    var depositShowOutput: Boolean = false
) {
    /**
     * A negative deposit quantity counts as zero, so the amount is never negative while the unit
     * amount is not.
     */
    val depositAmount: Double get() = depositQuantity.coerceAtLeast(0) * depositUnitAmount
    /**
     * A zero or negative quantity returns 0.0 instead of Infinity or NaN. Example: 4 deposits at
     * 0.5 over 2 units gives 1.0.
     */
    val depositPerUnit: Double get() = if (quantity > 0) depositAmount / quantity else 0.0

    /** Deposit units per ordered unit; at least 1 when a deposit is present, 0 otherwise. */
    val depositQtyPerUnit: Int
        get() {
            if (quantity <= 0 || depositQuantity <= 0) return 0
            // Integer division truncates, and the floor of 1 keeps a present deposit from
            // vanishing: 5 deposits over 2 units gives 2, and 1 over 3 gives 1, not 0.
            return (depositQuantity / quantity).coerceAtLeast(1)
        }

    /** Deposit label to display, or null when it is not shown or there is no deposit. */
    val depositOutputLabel: String?
        get() {
            if (!depositShowOutput || depositQuantity <= 0) return null
            return DepositLabel.outputLabel(depositQuantity, depositName)
        }
}
