/*
 * Suspends for 300 ms, then sets the orders flag; cancelling during the wait leaves it unchanged.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun showOrdersAfterShortDelayTwo(showOrders: MutableState<Boolean>) {
    delay(300)
    showOrders.value = true
}
