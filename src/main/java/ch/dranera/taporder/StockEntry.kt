/*
 * Groups a menu item with its variants, keyed by the item's id.
 */
package ch.dranera.taporder

data class StockEntry(
    val item: MenuItemModel,
    val variants: List<MenuItemModel>
) {
    val id: Int get() = item.itemId
}
