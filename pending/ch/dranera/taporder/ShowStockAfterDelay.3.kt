/*
 * Suspends for 350 ms, then sets the stock flag to true.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun showStockAfterDelay(showStock: MutableState<Boolean>) {
    delay(350)
    showStock.value = true
}
