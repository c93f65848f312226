package ch.dranera.taporder

import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult

/** Disposes the terminal state, restores the window brightness and clears the Tap to Pay token. */
class CardTerminalDisposer(
    val state: CardTerminalViewState,
    val activity: ComponentActivity
) : DisposableEffectResult {
    override fun dispose() {
        state.dispose()
        // Restore app-controlled brightness.
        try {
            // Window attributes take effect only when reassigned.
            val params = activity.window.attributes
            params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            activity.window.attributes = params
        } catch (_: Exception) {}
        // Clearing the token runs even if the brightness reset throws.
        TapToPayContext.shared.token = null
    }
}
