package ch.dranera.taporder

import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult

/**
 * Sets the window brightness of [activity]; a negative value hands control back to the system.
 */
fun setQRFullscreenBrightness(activity: ComponentActivity, brightness: Float) {
    // Without a window there is nothing to change.
    val window = activity.window ?: return
    val attrs = window.attributes
    attrs.screenBrightness = if (brightness < 0f) WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE else brightness
    // The attributes must be assigned back for the new brightness to take effect.
    window.attributes = attrs
}

class TicketSaleQRFullscreenDisposable(
    private val previous: Float,
    private val activity: ComponentActivity,
) : DisposableEffectResult {
    /**
     * Restores the value captured earlier; a negative value returns brightness to the system.
     */
    override fun dispose() {
        setQRFullscreenBrightness(activity, previous)
    }
}
