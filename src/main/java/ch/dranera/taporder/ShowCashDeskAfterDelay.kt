/*
 * Suspends for 200 milliseconds, then sets the cash desk flag to true.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun showCashDeskAfterDelay(showCashDesk: MutableState<Boolean>) {
    delay(200)
    showCashDesk.value = true
}
