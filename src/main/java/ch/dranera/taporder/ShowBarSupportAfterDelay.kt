/*
 * Waits 350 ms, then sets showBarSupport; cancelling during the wait leaves it unchanged.
 */
package ch.dranera.taporder

import kotlinx.coroutines.delay

internal suspend fun showBarSupportAfterDelay(state: BarMainViewState) {
    delay(350)
    state.showBarSupport = true
}
