/*
 * Waits 200 ms, then passes the blocking order and the three resume state holders to startResume.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun resumeOrderAfterDelay(
    loginWebSocketService: LoginWebSocketService,
    resumeBlockedMessage: MutableState<String?>,
    resumeCart: MutableState<List<CartLine>?>,
    resumeOrder: MutableState<ServerOrderModel?>,
    blockingOrder: ServerOrderModel,
) {
    // If the coroutine is cancelled during this pause, startResume is skipped.
    delay(200L)
    startResume(loginWebSocketService, resumeBlockedMessage, resumeCart, resumeOrder, blockingOrder)
}
