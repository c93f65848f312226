/*
 * Reports a closing socket as a receive failure, tagged with code and reason.
 */
package ch.dranera.taporder

import okhttp3.WebSocket

suspend fun handleClosing(service: LoginWebSocketService, webSocket: WebSocket, code: Int, reason: String?) {
    service.handleReceiveFailure(webSocket, "closing ($code) $reason")
}
