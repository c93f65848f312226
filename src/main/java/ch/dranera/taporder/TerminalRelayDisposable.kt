/*
 * Stops the wrapped BarRelaySocket when Compose disposes the effect that returned it.
 */
package ch.dranera.taporder

import androidx.compose.runtime.DisposableEffectResult

class TerminalRelayDisposable(private val terminalRelay: BarRelaySocket) : DisposableEffectResult {
    override fun dispose() {
        terminalRelay.stop()
    }
}
