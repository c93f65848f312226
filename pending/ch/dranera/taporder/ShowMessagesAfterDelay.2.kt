/*
 * Suspends for 350 ms, then sets the messages flag; cancelling during the wait leaves it
 * unchanged.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun showMessagesAfterDelay(showMessages: MutableState<Boolean>) {
    delay(350)
    showMessages.value = true
}
