/*
 * After a 400 ms suspension, stores the order in the shared edit-order state.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun editOrderSet(
    order: ServerOrderModel,
    editOrder: MutableState<ServerOrderModel?>,
) {
    delay(400)
    editOrder.value = order
}
