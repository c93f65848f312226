package ch.dranera.taporder

/** Adapts an item-keyed key picker to the grid's by-index lookup. */
class ItemKeyLookup<T>(
    private val keyOf: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, so the list must match the grid's item count.
     */
    override fun invoke(index: Int): Any? = keyOf(items[index])
}
