package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

// Setters for the payment view's state.
private fun setDrafts(data: MutableState<List<BonRedemptionDraft>>, value: List<BonRedemptionDraft>) {
    data.value = value
}

private fun setDraftsAgain(data: MutableState<List<BonRedemptionDraft>>, value: List<BonRedemptionDraft>) {
    data.value = value
}

private fun setJob(data: MutableState<Job?>, value: Job?) {
    data.value = value
}

// Stops waiting only if still waiting: clears the mark-paid state and reports the reason.
private fun giveUpWaiting(waitingForTerminal: MutableState<Boolean>, service: LoginWebSocketService, onToast: (String) -> Unit, reason: String) {
    // Returns when not waiting, so a later give-up neither resets nor toasts again.
    if (!waitingForTerminal.value) return
    // Cleared first, so a call re-entering from reset or onToast stops above.
    waitingForTerminal.value = false
    service.resetMarkPaidState()
    onToast(reason)
}
