/*
 * Pairs an item with an optional parent and quantity, titled "parent – item" only when the parent
 * has a name and a different itemId.
 */
package ch.dranera.taporder

/** Eine Warenkorb-Position für die Hinweis-Auswertung. */
data class AppHintLine(
    val item: MenuItemModel,
    val parent: MenuItemModel? = null,
    val quantity: Int = 1
) {
    val displayTitle: String
        get() {
            val p = parent
            return if (p != null && p.displayName.isNotEmpty() && p.itemId != item.itemId) {
                "${p.displayName} – ${item.displayName}"
            } else item.displayName
        }
}
