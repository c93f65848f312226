/*
 * Forwards socket text to handle only while the listener's socket is current.
 */
package ch.dranera.taporder

import okhttp3.WebSocket

internal fun BarRelaySocket.handleMessageIfCurrent(listener: BarRelaySocket.BarSocketListener, webSocket: WebSocket, s: String) {
    if (!listener.isCurrent(webSocket)) return
    handle(s)
}
