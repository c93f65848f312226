/*
 * Maps an index to null; items[i] still throws for an out-of-range index.
 */
package ch.dranera.taporder

class DeliveredItemsIndexedNull(private val items: List<KitchenItem>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? { items[i]; return null }
}
