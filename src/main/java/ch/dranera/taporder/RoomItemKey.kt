/*
 * Builds each room's key by passing index and item to key.
 */
package ch.dranera.taporder

private class RoomItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
