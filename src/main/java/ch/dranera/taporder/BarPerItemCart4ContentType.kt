/*
 * Adapts a per-item contentType lambda to an index lookup over items.
 */
package ch.dranera.taporder

class BarPerItemCart4ContentType(private val contentType: (Any?) -> Any?, private val items: List<CartLine>) : (Int) -> Any? {
    override fun invoke(it: Int) = contentType(items[it])
}
