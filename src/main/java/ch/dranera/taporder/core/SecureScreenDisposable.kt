/*
 * Shares secureScreenCount across holders; each dispose decrements it, and FLAG_SECURE is cleared
 * only once no holder remains.
 */
package ch.dranera.taporder.core

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class SecureScreenDisposable(private val window: Window?) : DisposableEffectResult {
    override fun dispose() {
        secureScreenCount--
        if (secureScreenCount <= 0) {
            // Resetting to zero absorbs extra disposals.
            secureScreenCount = 0
            try { window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) } catch (_: Exception) {}
        }
    }
}
