/*
 * Resets a boolean Compose state to false after a delay and returns to the caller at once.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

fun hideNewCodeHintAfterDelay(scope: CoroutineScope, newCodeHint: MutableState<Boolean>) {
    scope.launch {
        // Cancelling the scope during this 2,500 ms wait leaves the flag unchanged.
        delay(2_500)
        newCodeHint.value = false
    }
}
