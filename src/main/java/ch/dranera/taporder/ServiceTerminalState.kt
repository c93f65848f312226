/*
 * Holds the observable pairing state and display settings for the service station's payment
 * terminal, and drives a BarRelaySocket through pairing, reconnect and teardown. Pairing takes two
 * steps: startPairing stops the relay and connects under a fresh random id kept in
 * pendingPairingId, then finishPairing promotes that id to pairingId and saves. Settings are
 * stored per event under the STATION key, but only while a pairing id exists. restore reloads them
 * once and reconnects. relayOrNull exposes the relay only when pairing is possible and an id is
 * set.
 */
package ch.dranera.taporder

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ServiceTerminalState(
    private val eventId: Int,
    val possible: Boolean,
    private val scope: CoroutineScope,
) {
    val relay: BarRelaySocket = BarRelaySocket()
    var pairingId by mutableStateOf<String?>(null)
    var pendingPairingId by mutableStateOf("")

    val brightness = mutableStateOf(0.8)
    val autoDim = mutableStateOf(30)
    val theme = mutableStateOf("system")
    val lockTerminal = mutableStateOf(false)
    val multiTerminal = mutableStateOf(false)
    var showPairing by mutableStateOf(false)
    var showSettings by mutableStateOf(false)

    private var didRestore: Boolean = false

    val relayOrNull: BarRelaySocket?
        get() = if (possible && pairingId != null) relay else null

    private fun connect(rolePairingId: String) {
        relay.connect(rolePairingId, "pos", "Service", TapToPayContext.shared.token)
    }

    fun persist() {
        // Nothing is saved until a pairing exists, so settings changed before pairing stay in
        // memory only.
        val id = pairingId ?: return
        AbendkasseTerminalStore.save(
            AbendkasseTerminalStore.State(
                pairingId = id,
                brightness = brightness.value,
                autoDim = autoDim.value,
                theme = theme.value,
                lockTerminal = lockTerminal.value,
                multiTerminal = multiTerminal.value,
            ),
            eventId,
            STATION,
        )
    }

    fun startPairing() {
        // A connected peer is sent a disconnect before the relay is stopped and reconnected under
        // the new id.
        if (relay.peerConnected) relay.sendDisconnect()
        relay.stop()
        val newId = UUID.randomUUID().toString()
        pendingPairingId = newId
        connect(newId)
        showPairing = true
    }

    fun finishPairing() {
        pairingId = pendingPairingId
        showPairing = false
        persist()
    }

    fun cancelPairing() {
        showPairing = false
        relay.stop()
        // Reconnects under the previous pairing id, if there is one, because startPairing had
        // stopped the relay.
        pairingId?.let { connect(it) }
    }

    fun rejectAndRestart() {
        // After 700 ms it restarts only if the pairing sheet is still shown, so a cancel in the
        // meantime takes precedence.
        scope.launch {
            delay(700)
            if (showPairing) startPairing()
        }
    }

    fun dropIncapableTerminal() {
        relay.sendDisconnect()
        relay.stop()
        pairingId = null
        AbendkasseTerminalStore.clear(eventId, STATION)
    }

    fun forget() {
        relay.stop()
        pairingId = null
        AbendkasseTerminalStore.clear(eventId, STATION)
    }

    fun disconnect() {
        relay.sendDisconnect()
        relay.stop()
        pairingId = null
        AbendkasseTerminalStore.clear(eventId, STATION)
        showSettings = false
    }

    fun open() {
        if (pairingId == null) {
            startPairing()
        } else {
            showSettings = true
        }
    }

    fun restore() {
        // didRestore turns repeat calls into no-ops, even when nothing was saved.
        if (!possible || didRestore) return
        didRestore = true
        val saved = AbendkasseTerminalStore.load(eventId, STATION) ?: return
        pairingId = saved.pairingId
        brightness.value = saved.brightness
        autoDim.value = saved.autoDim
        theme.value = saved.theme
        lockTerminal.value = saved.lockTerminal
        multiTerminal.value = saved.multiTerminal
        connect(saved.pairingId)
    }

    companion object {
        const val STATION: String = "service"
    }
}
