/*
 * Reports a socket failure, using the throwable's localized message or else its toString.
 */
package ch.dranera.taporder

import okhttp3.WebSocket

suspend fun handleFailure(service: LoginWebSocketService, webSocket: WebSocket, t: Throwable) {
    service.handleReceiveFailure(webSocket, t.localizedMessage ?: t.toString())
}
