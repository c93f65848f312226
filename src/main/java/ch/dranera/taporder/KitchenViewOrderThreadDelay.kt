package ch.dranera.taporder

import kotlinx.coroutines.delay

// Opens the order's chat thread after a short delay.
internal suspend fun openOrderThreadAfterDelay(
    loginWebSocketService: LoginWebSocketService,
    orderId: Int,
) {
    // If the coroutine is cancelled during the 350 ms wait, no thread opens.
    @Suppress("MagicNumber")
    delay(350)
    loginWebSocketService.openOrderThread(orderId)
}
