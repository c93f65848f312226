package ch.dranera.taporder

import androidx.compose.runtime.DisposableEffectResult

/** Resets the card lookup when the lookup view is disposed. */
class ServiceResetOnDispose(val service: StripeTapToPayService) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition, so no lookup outlives its view.
        service.resetCardLookup()
    }
}
