/*
 * Disposal handle for a Compose effect that resets the item prep detail on the login service.
 */
package ch.dranera.taporder

import androidx.compose.runtime.DisposableEffectResult

class PrepTimeDetailDispose(
    private val loginWebSocketService: LoginWebSocketService,
) : DisposableEffectResult {
    override fun dispose() {
        loginWebSocketService.resetItemPrepDetail()
    }
}
