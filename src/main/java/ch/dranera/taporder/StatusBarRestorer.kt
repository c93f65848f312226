/*
 * Disposable effect result that shows the status bars again on dispose; with a null controller,
 * dispose does nothing.
 */
package ch.dranera.taporder

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

private class StatusBarRestorer(
    private val controller: WindowInsetsControllerCompat?
) : DisposableEffectResult {
    override fun dispose() {
        controller?.show(WindowInsetsCompat.Type.statusBars())
    }
}
