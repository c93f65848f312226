/*
 * On disposal, resets the pickup state with true first, then closes the view state.
 */
package ch.dranera.taporder

import androidx.compose.runtime.DisposableEffectResult

internal class BarMainViewStateDisposable(
    private val state: BarMainViewState
) : DisposableEffectResult {
    override fun dispose() {
        state.resetPickupState(true)
        state.close()
    }
}
