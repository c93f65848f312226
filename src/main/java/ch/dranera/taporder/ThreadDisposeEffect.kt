package ch.dranera.taporder

import androidx.compose.runtime.DisposableEffectResult

/**
 * Leaving one order's thread must not clear an id another thread has set since.
 */
internal class ThreadDisposeEffect(
    private val loginWebSocketService: LoginWebSocketService,
    private val orderId: Int,
) : DisposableEffectResult {
    override fun dispose() {
        // Only clear the active thread if it still points at this order
        if (loginWebSocketService.activeOrderThreadId == orderId) {
            loginWebSocketService.activeOrderThreadId = null
        }
    }
}
