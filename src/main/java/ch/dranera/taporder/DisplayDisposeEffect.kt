/*
 * Stops the relay socket, then the host-loss watch, when the owning effect leaves composition.
 */
package ch.dranera.taporder

import androidx.compose.runtime.DisposableEffectResult

internal class DisplayDisposeEffect(
    private val relay: DisplayRelaySocket,
    private val hostLoss: DisplayHostLossWatch,
) : DisposableEffectResult {
    override fun dispose() {
        relay.stop()
        hostLoss.stop()
    }
}
