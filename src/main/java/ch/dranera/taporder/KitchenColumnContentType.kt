/*
 * Adapts an item-based content-type function into a lookup by list index.
 */
package ch.dranera.taporder

class KitchenColumnContentType(
    private val contentType: (KitchenOrderGroup) -> Any?,
    private val items: List<KitchenOrderGroup>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
