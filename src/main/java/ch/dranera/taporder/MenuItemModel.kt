package ch.dranera.taporder

/**
 * A single menu item — either top-level or a variant.
 *
 * `hasVariants` and `isEffectivelySoldOut` are derived from the `variants` list.
 */
data class MenuItemModel(
    val itemId: Int,
    val name: String,
    val price: Double,
    val imagePath: String?,
    val color: String?,
    val bgColor: String?,
    val customLabel: String?,
    val itemNumber: String?,
    val gridPosition: Int,
    val isSoldOut: Boolean,
    var stockTotal: Int? = null,    // null if not tracked
    var stockSold: Int? = null,
    var stockLeft: Int? = null,     // null if not tracked
    var manuallySoldOut: Boolean = false,
    val variants: List<MenuItemModel>,  // empty unless the item has variants
    var descriptionText: String? = null,
    var allergens: String? = null,
    var stock: Int? = null,
    var minAge16: Boolean = false,
    var minAge18: Boolean = false,
    var isVegan: Boolean = false,
    var isVegetarian: Boolean = false,
    var multiSelect: Boolean = false,
    var depositTypeId: Int? = null,
    var depositQty: Int = 0,
    var depositAmount: Double = 0.0,
    var depositName: String? = null,
    var imageURL: String? = null,
    var isStandItem: Boolean = false,
    var standStockAdded: Int = 0,
    var standSold: Int = 0,
) {
    /** Same as itemId. */
    val id: Int get() = itemId

    /** Total deposit per unit = depositQty × depositAmount (0 if no deposit type or quantity). */
    val depositPerUnit: Double
        get() {
            // Reads the mutable depositTypeId once, so the null check and the result use the same
            // value.
            val tid = depositTypeId
            // A type without a positive quantity yields 0 even if depositAmount is set. For
            // example, 2 × 0.10 gives 0.20, but quantity 0 gives 0.0.
            return if (tid != null && depositQty > 0) depositQty * depositAmount else 0.0
        }
    /**
     * Deposits at or below 0.0001 count as none, so a tiny floating-point remainder never shows a
     * deposit.
     */
    val hasDeposit: Boolean get() = depositPerUnit > 0.0001

    /** True if the item has at least one variant. */
    val hasVariants: Boolean get() = variants.isNotEmpty()

    /**
     * Sold out. An item without variants follows its own [isSoldOut] flag. An item WITH variants
     * only counts as sold out once EVERY variant is sold out (top-level flag ignored).
     */
    val isEffectivelySoldOut: Boolean
        get() = if (variants.isEmpty()) isSoldOut else variants.all { it.isSoldOut }

    /** Name to display — uses customLabel if set. */
    val displayName: String
        get() {
            val label = customLabel
            // An empty label also falls back to name, not just a null one.
            return if (!label.isNullOrEmpty()) label else name
        }
}
