/*
 * Waits 350 ms, then sets showBarMessages; cancelling during the wait leaves it unchanged.
 */
package ch.dranera.taporder

import kotlinx.coroutines.delay

internal suspend fun showBarMessagesAfterDelay(state: BarMainViewState) {
    delay(350)
    state.showBarMessages = true
}
