/*
 * Suspends 400 ms, then hands the relay and both state holders to startAbendkassePairing.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState

suspend fun delayedAbendkassePairing(terminalRelay: BarRelaySocket, pendingPairingId: MutableState<String?>, showTerminalPairing: MutableState<Boolean>) {
    kotlinx.coroutines.delay(400)
    startAbendkassePairing(terminalRelay, pendingPairingId, showTerminalPairing)
}
