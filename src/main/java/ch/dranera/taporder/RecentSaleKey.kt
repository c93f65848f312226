package ch.dranera.taporder

// Lazy-list key for the sale at a given index.
class RecentSaleKey(
    private val key: (Int, RecentSale) -> Any,
    private val items: List<RecentSale>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index falls outside items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
