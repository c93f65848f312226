/*
 * Turns a list index into the key the given function computes for that group.
 */
package ch.dranera.taporder

class KitchenColumnItemKey(
    private val key: (KitchenOrderGroup) -> Any?,
    private val items: List<KitchenOrderGroup>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
