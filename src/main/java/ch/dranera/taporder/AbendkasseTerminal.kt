/*
 * Runs the box office's card terminal, which is a phone reached through a BarRelaySocket.
 * AbendkasseTerminalState holds the relay and the MutableStates that the two top-level functions
 * and the host share. A new pairing goes into pendingPairingId first and becomes pairingId only
 * when the pairing view reports ready. AbendkasseTerminalHost restores a saved pairing per event
 * and sends the settings to the phone each time it connects. It also saves the settings after
 * every change and shows the pairing and settings covers that the state's flags switch on.
 */
package ch.dranera.taporder

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import ch.dranera.taporder.core.FullScreenCover
import ch.dranera.taporder.core.OnChange
import java.util.UUID
import kotlinx.coroutines.launch

/** Starts pairing a phone as card terminal of the Abendkasse: a fresh pairing id, the relay as "pos". */
fun startAbendkassePairing(terminalRelay: BarRelaySocket, pendingPairingId: MutableState<String?>, showTerminalPairing: MutableState<Boolean>) {
    // A connected phone is told before the socket stops.
    if (terminalRelay.peerConnected) terminalRelay.sendDisconnect()
    // The old connection is stopped before the relay connects with a new id, so the socket never
    // runs for two pairings at once.
    terminalRelay.stop()
    // Each attempt gets its own random id. pairingId is not touched here, so the active pairing
    // stays in place until the pairing view reports ready.
    val newId = UUID.randomUUID().toString()
    pendingPairingId.value = newId
    // The relay connects with the pending id right away, before the cover is shown, so the pairing
    // view can wait on this connection.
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
    // A null pairingId means no terminal is paired yet.
    if (terminalPairingId.value == null) {
        startAbendkassePairing(terminalRelay, pendingPairingId, showTerminalPairing)
    } else {
        showTerminalSettings.value = true
    }
}

/** The box office's card terminal: the relay to the paired phone, its pairing id, the pending one and the two covers. */
class AbendkasseTerminalState {
    /**
     * The relay lives as long as this state object, so every pairing of this box office reuses the
     * same socket.
     */
    val relay = BarRelaySocket()
    /**
     * null until a pairing succeeds or is restored by the host; it is set back to null on
     * disconnect.
     */
    val pairingId = mutableStateOf<String?>(null)
    /**
     * Holds the id of the pairing in progress while the pairing cover is open.
     */
    val pendingPairingId = mutableStateOf<String?>(null)
    val showPairing = mutableStateOf(false)
    val showSettings = mutableStateOf(false)
}

/**
 * Hosts the box office's card terminal like [ServiceTerminalHost]: restores the pairing and the
 * settings of [eventId] (AbendkasseTerminalStore), sends the settings to the phone whenever it
 * connects, and shows the pairing and settings covers.
 */
@Composable
fun AbendkasseTerminalHost(terminal: AbendkasseTerminalState, eventId: Int) {
    val relay = terminal.relay
    val scope = rememberCoroutineScope()
    // Keyed by eventId, so switching events reloads the stored state. A null result means nothing
    // was saved for this event, and the defaults below apply.
    val saved = remember(eventId) { AbendkasseTerminalStore.load(eventId) }
    // These defaults apply when nothing is stored: brightness 0.8, auto-dim 30, theme "system",
    // and the lock and multi-terminal flags off.
    val brightness = remember(eventId) { mutableStateOf(saved?.brightness ?: 0.8) }
    val autoDim = remember(eventId) { mutableStateOf(saved?.autoDim ?: 30) }
    val theme = remember(eventId) { mutableStateOf(saved?.theme ?: "system") }
    val lockTerminal = remember(eventId) { mutableStateOf(saved?.lockTerminal ?: false) }
    val multiTerminal = remember(eventId) { mutableStateOf(saved?.multiTerminal ?: false) }
    // Uses the same role and title as startAbendkassePairing, so a restored pairing connects the
    // same way as a new one.
    fun connect(id: String) = relay.connect(id, "pos", "Abendkasse", TapToPayContext.shared.token)
    // Without a paired id nothing is saved, so settings changed before pairing are only written
    // once onReady calls persist.
    fun persist() {
        val id = terminal.pairingId.value ?: return
        AbendkasseTerminalStore.save(
            AbendkasseTerminalStore.State(id, brightness.value, autoDim.value, theme.value, lockTerminal.value, multiTerminal.value), eventId,
        )
    }
    // Runs once per eventId. If a pairing was saved, it becomes the active id and the relay
    // reconnects to it; otherwise nothing happens.
    LaunchedEffect(eventId) { saved?.let { terminal.pairingId.value = it.pairingId; connect(it.pairingId) } }
    // The relay is handed to TerminalRelayDisposable, and the effect is keyed on the relay, so it
    // restarts only when a different relay object comes in.
    DisposableEffect(relay) { TerminalRelayDisposable(relay) }
    // Fires when peerConnected flips. On each new connection the phone receives the current
    // settings. The multi-terminal flag is sent only when it is on.
    OnChange(relay.peerConnected) { connected ->
        if (connected) {
            relay.sendSettings(brightness.value, autoDim.value, theme.value, lockTerminal.value)
            if (multiTerminal.value) relay.sendMulti(true)
        }
    }
    // Any of the five values changing triggers a save; before a pairing exists, persist returns
    // early.
    OnChange(listOf(brightness.value, autoDim.value, theme.value, lockTerminal.value, multiTerminal.value)) { persist() }
    // orEmpty gives the view a string even when no pending id is set.
    FullScreenCover(visible = terminal.showPairing.value) {
        TerminalPairingView(
            relay = relay, eventId = eventId, pairingId = terminal.pendingPairingId.value.orEmpty(), stationTitle = "Abendkasse",
            requireCardCapable = true,
            onReady = { terminal.pairingId.value = terminal.pendingPairingId.value; terminal.showPairing.value = false; persist() },
            onCancel = {
                terminal.showPairing.value = false
                relay.stop()
                terminal.pairingId.value?.let { connect(it) }
            },
        )
    }
    // onPair closes this cover first and then starts the pairing from a coroutine through
    // delayedAbendkassePairing. onDisconnect tells the phone, stops the socket, and drops both the
    // active id and this event's stored state.
    FullScreenCover(visible = terminal.showSettings.value) {
        BarTerminalSettingsView(
            relay = relay, brightness = brightness, autoDim = autoDim, theme = theme,
            lockTerminal = lockTerminal, multiTerminal = multiTerminal,
            onPair = {
                terminal.showSettings.value = false
                scope.launch { delayedAbendkassePairing(relay, terminal.pendingPairingId, terminal.showPairing) }
            },
            onDisconnect = {
                relay.sendDisconnect()
                relay.stop()
                terminal.pairingId.value = null
                AbendkasseTerminalStore.clear(eventId)
                terminal.showSettings.value = false
            },
            onClose = { terminal.showSettings.value = false },
        )
    }
}
