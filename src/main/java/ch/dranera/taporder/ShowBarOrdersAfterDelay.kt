/*
 * Waits 350 ms, then sets showBarOrders; cancelling during the wait leaves it unchanged.
 */
package ch.dranera.taporder

import kotlinx.coroutines.delay

internal suspend fun showBarOrdersAfterDelay(state: BarMainViewState) {
    delay(350)
    state.showBarOrders = true
}
