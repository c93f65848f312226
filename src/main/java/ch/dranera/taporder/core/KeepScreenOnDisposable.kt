/*
 * Disposal only clears keepScreenOn on the view; setting it is left to the caller.
 */
package ch.dranera.taporder.core

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDisposable(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
