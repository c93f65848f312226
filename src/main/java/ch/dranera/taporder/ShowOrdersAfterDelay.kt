/*
 * Suspends for 350 ms, then sets the orders flag to true.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun showOrdersAfterDelay(showOrders: MutableState<Boolean>) {
    delay(350)
    showOrders.value = true
}
