/*
 * Suspends for 350 ms, then sets the prep-times flag; cancelling during the wait leaves it
 * unchanged.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun showPrepTimesAfterDelay(showPrepTimes: MutableState<Boolean>) {
    delay(350)
    showPrepTimes.value = true
}
