/*
 * Compose effect cleanup that clears the relay's register-failure callback when the effect is
 * disposed.
 */
package ch.dranera.taporder

import androidx.compose.runtime.DisposableEffectResult

class RelayDisposer(private val relay: BarRelaySocket) : DisposableEffectResult {
    override fun dispose() {
        relay.setOnRegisterFailed(null)
    }
}
