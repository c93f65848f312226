/*
 * Waits 400 ms, then hands the order and its resume state holders to startResume.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun resumeOrderStart(
    order: ServerOrderModel,
    loginWebSocketService: LoginWebSocketService,
    resumeBlockedMessage: MutableState<String?>,
    resumeCart: MutableState<List<CartLine>?>,
    resumeOrder: MutableState<ServerOrderModel?>,
) {
    // Cancelling the coroutine during this pause means startResume never runs.
    delay(400)
    startResume(loginWebSocketService, resumeBlockedMessage, resumeCart, resumeOrder, order)
}
