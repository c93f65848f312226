/*
 * Clears the login service's active chat partner when the Compose effect that returned this result
 * is disposed.
 */
package ch.dranera.taporder

import androidx.compose.runtime.DisposableEffectResult

class DirectChatViewDisposableEffect(
    private val loginWebSocketService: LoginWebSocketService,
) : DisposableEffectResult {
    override fun dispose() {
        loginWebSocketService.activeChatPartner = null
    }
}
