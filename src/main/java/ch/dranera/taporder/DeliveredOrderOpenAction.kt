package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import ch.dranera.taporder.core.Haptics

// Opens the order-details popup from a delivered-order row.
class DeliveredOrderOpenAction(
    private val rowOrder: ServerOrderModel,
    private val detailOrder: MutableState<ServerOrderModel?>
) : () -> Unit {
    /**
     * Haptic feedback fires first; setting detailOrder to this row's order opens the popup.
     */
    override fun invoke() { Haptics.light(); detailOrder.value = rowOrder }
}
