package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Setzt den Sende-Zustand nach 2 Sekunden wieder zurück.
internal suspend fun resetSendingAfterDelay(sending: MutableState<Boolean>) {
    // If the coroutine is cancelled during the delay, the flag stays true.
    delay(2_000)
    sending.value = false
}
