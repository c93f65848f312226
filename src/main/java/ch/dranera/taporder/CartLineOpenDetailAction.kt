/*
 * Wraps a cart line and its open-detail callback as a no-argument action.
 */
package ch.dranera.taporder

class CartLineOpenDetailAction(
    private val onOpenDetail: (CartLine) -> Unit,
    private val line: CartLine
) : () -> Unit {
    override fun invoke() {
        onOpenDetail(line)
    }
}
