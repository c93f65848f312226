/*
 * Sets the orders flag after 300 ms, which is 50 ms sooner than the 350 ms helpers.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun showOrdersAfterShortDelay(showOrders: MutableState<Boolean>) {
    delay(300)
    showOrders.value = true
}
