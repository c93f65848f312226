package ch.dranera.taporder

import okhttp3.WebSocket

/** Nur die aktuelle Generation darf in `handle` nachlaufen. */
internal fun BarRelaySocket.handleTextIfCurrent(listener: BarRelaySocket.BarSocketListener, webSocket: WebSocket, text: String) {
    // Text from a replaced socket is dropped here and never reaches handle.
    if (!listener.isCurrent(webSocket)) return
    handle(text)
}
