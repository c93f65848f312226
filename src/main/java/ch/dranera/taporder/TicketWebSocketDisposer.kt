/*
 * Disposable effect result that closes the given ticket web socket service when the effect is
 * disposed.
 */
package ch.dranera.taporder

import androidx.compose.runtime.DisposableEffectResult

private class TicketWebSocketDisposer(
    private val ticketWebSocketService: TicketWebSocketService
) : DisposableEffectResult {
    override fun dispose() {
        ticketWebSocketService.close()
    }
}
