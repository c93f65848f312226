package ch.dranera.taporder

import androidx.compose.runtime.DisposableEffectResult

/**
 * Ties the camera's lifetime to the effect that created this result.
 */
private class WertkarteSingleCaptureDisposable(
    private val cam: WkCameraController,
) : DisposableEffectResult {
    override fun dispose() {
        // Release the camera whenever the screen leaves composition.
        cam.stop()
    }
}
