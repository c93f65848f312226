/*
 * Wraps a cart line and its edit-quantity callback as a no-argument action.
 */
package ch.dranera.taporder

class CartLineEditQuantityAction(
    private val onEditQuantity: (CartLine) -> Unit,
    private val line: CartLine
) : () -> Unit {
    override fun invoke() {
        onEditQuantity(line)
    }
}
