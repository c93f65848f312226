package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Shows the deposit panel after a short delay.
private suspend fun showDepositAfterDelay(showDeposit: MutableState<Boolean>) {
    // Delay is 350 ms; if the coroutine is cancelled first, the panel never shows.
    @Suppress("MagicNumber")
    delay(350)
    showDeposit.value = true
}
