package ch.dranera.taporder

import androidx.compose.runtime.DisposableEffectResult

/** Leaving the plan: stop polling the sale seatmap and release the sale hold. */
class TicketSalePlanDisposable(private val service: TicketWebSocketService) : DisposableEffectResult {
    /**
     * Every dispose stops polling first, then releases the hold.
     */
    override fun dispose() {
        service.stopSaleSeatmapPolling()
        service.releaseSaleHold()
    }
}
