/*
 * Suspends for 350 ms, then calls open on the given service terminal.
 */
package ch.dranera.taporder

import kotlinx.coroutines.delay

private suspend fun openServiceTerminalAfterDelay(serviceTerminal: ServiceTerminalState) {
    delay(350)
    serviceTerminal.open()
}
