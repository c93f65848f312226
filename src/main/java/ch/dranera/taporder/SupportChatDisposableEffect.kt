/*
 * On dispose, resets the service's open support ticket id to 0, whichever ticket was open.
 */
package ch.dranera.taporder

import androidx.compose.runtime.DisposableEffectResult

internal class SupportChatDisposableEffect(
    private val loginWebSocketService: LoginWebSocketService,
) : DisposableEffectResult {
    override fun dispose() {
        loginWebSocketService.openSupportTicketId = 0
    }
}
