/*
 * Waits 350 ms, then sets showTerminalSettings; cancelling during the wait leaves it unchanged.
 */
package ch.dranera.taporder

import kotlinx.coroutines.delay

internal suspend fun showTerminalSettingsAfterDelay(state: BarMainViewState) {
    delay(350)
    state.showTerminalSettings = true
}
