/*
 * Waits 200 ms, then hands the string to the state's present.
 */
package ch.dranera.taporder

import kotlinx.coroutines.delay

internal suspend fun presentAfterDelay(state: BarMainViewState, m: String) {
    delay(200)
    state.present(m)
}
