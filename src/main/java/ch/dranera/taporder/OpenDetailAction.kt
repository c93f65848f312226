/*
 * Binds one order to onOpenDetail as a no-argument click callback.
 */
package ch.dranera.taporder

private class OpenDetailAction(
    private val onOpenDetail: (ServerOrderModel) -> Unit,
    private val order: ServerOrderModel,
) : () -> Unit {
    override fun invoke() = onOpenDetail(order)
}
