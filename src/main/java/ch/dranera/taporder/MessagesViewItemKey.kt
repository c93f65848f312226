/*
 * Turns a key function of index and item into a per-index key lookup.
 */
package ch.dranera.taporder

internal class MessagesViewItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
