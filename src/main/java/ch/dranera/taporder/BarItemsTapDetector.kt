package ch.dranera.taporder

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/** Erkennt Taps mit einem leeren Tap-Handler. */
internal val BarItemsTapDetector = PointerInputEventHandler {
    // onTap does nothing, so only the tap detection runs here.
    detectTapGestures(onTap = {})
}
