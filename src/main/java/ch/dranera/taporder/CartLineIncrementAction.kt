/*
 * Wraps a cart line and its increment callback as a no-argument action.
 */
package ch.dranera.taporder

class CartLineIncrementAction(
    private val onIncrement: (CartLine) -> Unit,
    private val line: CartLine
) : () -> Unit {
    override fun invoke() {
        onIncrement(line)
    }
}
