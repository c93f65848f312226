package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import ch.dranera.taporder.core.Haptics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun recentSaleResendState(state: MutableState<RecentSaleResendState>): RecentSaleResendState =
    state.value

private fun setRecentSaleResendState(state: MutableState<RecentSaleResendState>, value: RecentSaleResendState) { state.value = value }

internal fun resendRecentSaleNow(
    scope: CoroutineScope,
    state: MutableState<RecentSaleResendState>,
    service: TicketWebSocketService,
    sale: RecentSale,
) {
    // Ignore repeated requests while a resend is still running.
    if (recentSaleResendState(state) == RecentSaleResendState.Working) return
    Haptics.light()
    // Set before launching, so a tap arriving while the coroutine runs hits the Working guard.
    setRecentSaleResendState(state, RecentSaleResendState.Working)
    scope.launch {
        service.resendTickets(sale.saleToken)
            .onSuccess { emailMasked ->
                Haptics.success()
                // An empty masked address from the service falls back to the sale's stored one.
                setRecentSaleResendState(
                    state,
                    RecentSaleResendState.Done(emailMasked.ifEmpty { sale.emailMasked }),
                )
            }
            .onFailure { error ->
                Haptics.error()
                val failure = error as? TicketResendFailure
                val message = failure?.message ?: error.message.orEmpty()
                // A blank message falls back to text for the failure code, or "ERROR" for other
                // error types.
                setRecentSaleResendState(
                    state,
                    RecentSaleResendState.Failed(
                        message.trim().ifEmpty { recentSaleResendText(failure?.code ?: "ERROR") },
                    ),
                )
            }
    }
}
