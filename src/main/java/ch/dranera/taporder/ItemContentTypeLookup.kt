package ch.dranera.taporder

/** Adapts an item-keyed content-type picker to the grid's by-index one. */
class ItemContentTypeLookup<T>(
    private val contentTypeOf: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, so the list must match the grid's count.
     */
    override fun invoke(index: Int): Any? = contentTypeOf(items[index])
}
