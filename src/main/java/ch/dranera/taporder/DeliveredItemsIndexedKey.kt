package ch.dranera.taporder

// Maps a list index to the key the caller derives from index and item.
class DeliveredItemsIndexedKey(
    private val key: ((Int, KitchenItem) -> Any),
    private val items: List<KitchenItem>
) : (Int) -> Any {
    /**
     * An index outside items throws before key is ever called.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
