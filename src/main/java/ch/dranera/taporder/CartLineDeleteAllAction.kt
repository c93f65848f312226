/*
 * Wraps a cart line and its delete-all callback as a no-argument action.
 */
package ch.dranera.taporder

class CartLineDeleteAllAction(
    private val onDeleteAll: (CartLine) -> Unit,
    private val line: CartLine
) : () -> Unit {
    override fun invoke() {
        onDeleteAll(line)
    }
}
