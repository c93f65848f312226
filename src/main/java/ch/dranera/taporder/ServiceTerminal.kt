/*
 * Creates a per-event service terminal state and hosts its effects and covers in Compose. The
 * state owns the relay. The host restores settings once per state, sends them to the relay
 * whenever a peer connects, and persists each setting when it changes. It stops the relay when it
 * leaves composition. Pairing and settings show as full-screen covers driven by the state's
 * showPairing and showSettings flags.
 */
package ch.dranera.taporder

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import ch.dranera.taporder.core.FullScreenCover
import ch.dranera.taporder.core.OnChange
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Hosts the service terminal: restores its settings, keeps them in sync with the relay
 * and shows the pairing and settings covers.
 */
@Composable
fun rememberServiceTerminal(eventId: Int, possible: Boolean): ServiceTerminalState {
    val scope = rememberCoroutineScope()
    // Keyed on eventId and possible, so a change in either builds a new state; the scope comes
    // from outside remember and follows this composition.
    return remember(eventId, possible) {
        ServiceTerminalState(eventId, possible, scope)
    }
}

@Composable
fun ServiceTerminalHost(state: ServiceTerminalState, eventId: Int) {
    // When the terminal is not possible, nothing is restored, synced or shown.
    if (!state.possible) return
    val relay = state.relay
    val scope = rememberCoroutineScope()
    LaunchedEffect(state) { state.restore() }
    // Keyed on the relay instance, so a replaced relay gets stopped as well.
    DisposableEffect(relay) { onDispose { relay.stop() } }
    OnChange(relay.peerConnected) { connected ->
        if (connected) {
            relay.sendSettings(
                state.brightness.value,
                state.autoDim.value,
                state.theme.value,
                state.lockTerminal.value,
            )
            if (state.multiTerminal.value) relay.sendMulti(true)
        }
    }
    // Only a definite false drops the terminal; a null value, an open pairing cover or a missing
    // pairingId leave it in place.
    OnChange(relay.terminalCardCapable) { capable ->
        if (capable == false && !state.showPairing && state.pairingId != null) state.dropIncapableTerminal()
    }
    // Each setting calls persist() on its own change.
    OnChange(state.brightness.value) { state.persist() }
    OnChange(state.autoDim.value) { state.persist() }
    OnChange(state.theme.value) { state.persist() }
    OnChange(state.lockTerminal.value) { state.persist() }
    OnChange(state.multiTerminal.value) { state.persist() }
    FullScreenCover(visible = state.showPairing) {
        TerminalPairingView(
            relay = relay, eventId = eventId, pairingId = state.pendingPairingId, stationTitle = "Service-Station",
            requireCardCapable = true,
            onCardRejected = { state.rejectAndRestart() },
            onReady = { state.finishPairing() },
            onCancel = { state.cancelPairing() },
        )
    }
    // Pairing from settings first closes this cover, then starts pairing 400 ms later.
    FullScreenCover(visible = state.showSettings) {
        BarTerminalSettingsView(
            relay = relay, brightness = state.brightness, autoDim = state.autoDim,
            theme = state.theme, lockTerminal = state.lockTerminal,
            multiTerminal = state.multiTerminal,
            onPair = { state.showSettings = false; scope.launch { delay(400); state.startPairing() } },
            onDisconnect = { state.disconnect() }, onClose = { state.showSettings = false },
        )
    }
}
