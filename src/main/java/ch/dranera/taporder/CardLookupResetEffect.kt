/*
 * Runs StripeTapToPayService.resetCardLookup when a Compose disposable effect is disposed.
 */
package ch.dranera.taporder

import androidx.compose.runtime.DisposableEffectResult

class CardLookupResetEffect(private val service: StripeTapToPayService) : DisposableEffectResult {
    override fun dispose() {
        service.resetCardLookup()
    }
}
