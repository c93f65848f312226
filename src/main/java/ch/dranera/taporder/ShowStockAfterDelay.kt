package ch.dranera.taporder

import kotlinx.coroutines.delay

internal suspend fun showStockAfterDelay(state: BarMainViewState) {
    // Waits 350 ms. A cancelled coroutine never shows the stock.
    delay(350)
    state.showStock = true
}
