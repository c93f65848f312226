/*
 * Wraps a cart line and its remove callback as a no-argument action.
 */
package ch.dranera.taporder

class CartLineRemoveAction(
    private val onRemove: (CartLine) -> Unit,
    private val line: CartLine
) : () -> Unit {
    override fun invoke() {
        onRemove(line)
    }
}
