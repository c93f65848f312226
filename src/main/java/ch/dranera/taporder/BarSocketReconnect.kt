package ch.dranera.taporder

import kotlinx.coroutines.delay
import okhttp3.WebSocket

/** Nach Socket-Fehler: Status zurücksetzen und bei laufender Verbindung neu öffnen. */
internal suspend fun BarRelaySocket.reconnectAfterFailure(listener: BarRelaySocket.BarSocketListener, webSocket: WebSocket) {
    // A listener for a replaced socket must not reset the status of the newer connection.
    if (!listener.isCurrent(webSocket)) return
    peerConnected = false
    registered = false
    if (linkedStations.isNotEmpty()) {
        // Gekoppelte Stationen behalten, aber als getrennt markieren
        linkedStations = linkedStations.map { it.copy(it.component1(), it.component2(), false) }
    }
    dropPendingLinks("Verbindung unterbrochen – Station bitte erneut koppeln.")
    if (!running) return
    delay(1_500)
    // The 1.5 s wait may overlap a stop or a newer socket, so both are checked again before
    // reopening.
    if (!running || listener.generation != connectionGeneration) return
    openSocket()
}
