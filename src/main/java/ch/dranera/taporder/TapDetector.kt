package ch.dranera.taporder

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Pointer handler that detects taps and does nothing with them. */
private object TapDetector : PointerInputEventHandler {
    /**
     * Declared as an object, so every pointerInput using it shares this single handler.
     */
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { }
    }
}
