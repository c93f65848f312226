/*
 * Suspends 350 ms, then forwards all five arguments unchanged, in the same order, to
 * openAbendkasseTerminal.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState

suspend fun openAbendkasseTerminalAfterDelay(terminalPairingId: MutableState<String?>, terminalRelay: BarRelaySocket, pendingPairingId: MutableState<String?>, showTerminalPairing: MutableState<Boolean>, showTerminalSettings: MutableState<Boolean>) {
    // Cancelling the coroutine during this wait skips the call.
    kotlinx.coroutines.delay(350)
    openAbendkasseTerminal(terminalPairingId, terminalRelay, pendingPairingId, showTerminalPairing, showTerminalSettings)
}
