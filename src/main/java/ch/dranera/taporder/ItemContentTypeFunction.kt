/*
 * Reads items[index], so out-of-range indices throw, then always returns null.
 */
package ch.dranera.taporder

private class ItemContentTypeFunction(
    private val items: List<ServerOrderModel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
