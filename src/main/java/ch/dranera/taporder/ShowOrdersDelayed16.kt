/*
 * Same body as the other showOrdersAfterDelay: after 200 ms, sets showOrders to true.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun showOrdersAfterDelay(showOrders: MutableState<Boolean>) {
    delay(200L)
    showOrders.value = true
}
