/*
 * Builds a lazy-list key by passing the index and its item to key.
 */
package ch.dranera.taporder

private class RoomMessageKeyItem(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
