/*
 * Sets showOrders to true after a 200 ms suspending pause.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun showOrdersAfterDelay(showOrders: MutableState<Boolean>) {
    delay(200L)
    showOrders.value = true
}
