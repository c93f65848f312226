/*
 * Two overloads wait 350 ms, then set a stock flag to true: one on the view state, one on a plain
 * MutableState.
 */
package ch.dranera.taporder

import kotlinx.coroutines.delay
import androidx.compose.runtime.MutableState

internal suspend fun showStockAfterDelay(state: BarMainViewState) {
    delay(350)
    state.showStock = true
}

suspend fun showStockAfterDelay(showStock: MutableState<Boolean>) { delay(350L); showStock.value = true }
