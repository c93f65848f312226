/*
 * Ends a DisposableEffect by stopping the relay socket, then the host-loss watch.
 */
package ch.dranera.taporder

import androidx.compose.runtime.DisposableEffectResult

class PickupRelayDisposable(
    private val relay: DisplayRelaySocket,
    private val hostLoss: DisplayHostLossWatch,
) : DisposableEffectResult {
    override fun dispose() {
        relay.stop()
        hostLoss.stop()
    }
}
