package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import java.util.UUID

/** Starts pairing a phone as card terminal of the Abendkasse: a fresh pairing id, the relay as "pos". */
fun startAbendkassePairing(terminalRelay: BarRelaySocket, pendingPairingId: MutableState<String?>, showTerminalPairing: MutableState<Boolean>) {
    // A connected phone is told before the socket stops.
    if (terminalRelay.peerConnected) terminalRelay.sendDisconnect()
    terminalRelay.stop()
    val newId = UUID.randomUUID().toString()
    pendingPairingId.value = newId
    terminalRelay.connect(newId, "pos", "Abendkasse", TapToPayContext.shared.token)
    showTerminalPairing.value = true
}

/** Without a paired terminal the pairing starts, otherwise its settings open. */
fun openAbendkasseTerminal(
    terminalPairingId: MutableState<String?>,
    terminalRelay: BarRelaySocket,
    pendingPairingId: MutableState<String?>,
    showTerminalPairing: MutableState<Boolean>,
    showTerminalSettings: MutableState<Boolean>,
) {
    if (terminalPairingId.value == null) {
        startAbendkassePairing(terminalRelay, pendingPairingId, showTerminalPairing)
    } else {
        showTerminalSettings.value = true
    }
}
