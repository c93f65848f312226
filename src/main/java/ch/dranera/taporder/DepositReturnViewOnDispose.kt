/*
 * Compose effect cleanup: when disposed, it resets the deposit return state held by the login web
 * socket service.
 */
package ch.dranera.taporder

import androidx.compose.runtime.DisposableEffectResult

class DepositReturnViewOnDispose(
    private val loginWebSocketService: LoginWebSocketService
) : DisposableEffectResult {
    override fun dispose() {
        loginWebSocketService.resetDepositReturnState()
    }
}
