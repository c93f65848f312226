/*
 * Disposable effect result that passes false to the callback when the effect is disposed.
 */
package ch.dranera.taporder

import androidx.compose.runtime.DisposableEffectResult

private class ShowCashDeskChangeDisposer(
    private val onShowCashDeskChange: (Boolean) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        onShowCashDeskChange(false)
    }
}
