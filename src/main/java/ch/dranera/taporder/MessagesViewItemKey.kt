package ch.dranera.taporder

/**
 * Passes both index and item to the key lambda; an out-of-range index throws.
 */
internal class MessagesViewItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(p1, items[p1])
}
