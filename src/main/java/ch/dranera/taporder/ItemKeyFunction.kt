/*
 * Maps a list index to a key by passing the index and items[index] to key.
 */
package ch.dranera.taporder

private class ItemKeyFunction(
    private val key: (Int, ServerOrderModel) -> Any,
    private val items: List<ServerOrderModel>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
