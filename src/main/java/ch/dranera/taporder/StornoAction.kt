/*
 * Zero-argument callback that hands the captured order to onStorno.
 */
package ch.dranera.taporder

private class StornoAction(
    private val onStorno: (ServerOrderModel) -> Unit,
    private val order: ServerOrderModel,
) : () -> Unit {
    override fun invoke() = onStorno(order)
}
