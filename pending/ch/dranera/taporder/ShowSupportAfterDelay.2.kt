/*
 * Sets the support flag to true once a cancellable 350 ms delay finishes.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun showSupportAfterDelay(showSupport: MutableState<Boolean>) {
    delay(350)
    showSupport.value = true
}
