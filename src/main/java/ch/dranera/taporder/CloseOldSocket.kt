/*
 * Waits 1.5 seconds, then cancels the old socket, ignoring any exception.
 */
package ch.dranera.taporder

import kotlinx.coroutines.delay
import okhttp3.WebSocket

suspend fun closeOldSocket(old: WebSocket) {
    delay(1500L)
    try {
        old.cancel()
    } catch (_: Exception) {}
}
