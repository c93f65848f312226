/*
 * Zero-argument callback that passes its bound order to onEditOrder.
 */
package ch.dranera.taporder

private class EditOrderAction(
    private val onEditOrder: (ServerOrderModel) -> Unit,
    private val order: ServerOrderModel,
) : () -> Unit {
    override fun invoke() = onEditOrder(order)
}
