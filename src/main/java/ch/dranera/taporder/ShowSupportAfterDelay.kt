package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Shows the support panel after a short delay.
suspend fun showSupportAfterDelay(showSupport: MutableState<Boolean>) {
    // If cancelled during this 350 ms wait, showSupport is never set.
    delay(350L)
    showSupport.value = true
}
