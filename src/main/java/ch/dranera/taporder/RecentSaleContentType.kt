/*
 * Reports a content type for each list index, and every index yields null.
 */
package ch.dranera.taporder

class RecentSaleContentType(
    private val items: List<RecentSale>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
