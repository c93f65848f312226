/*
 * On dispose, clears the service's active chat room only while it still equals this roomId.
 */
package ch.dranera.taporder

import androidx.compose.runtime.DisposableEffectResult

internal class RoomChatDisposableEffect(
    private val loginWebSocketService: LoginWebSocketService,
    private val roomId: Int,
) : DisposableEffectResult {
    override fun dispose() {
        // A room set by another screen in the meantime is left in place.
        if (loginWebSocketService.activeChatRoomId == roomId) {
            loginWebSocketService.activeChatRoomId = null
        }
    }
}
