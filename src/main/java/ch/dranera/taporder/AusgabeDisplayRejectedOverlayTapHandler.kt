/*
 * Absorbs taps on the rejected overlay by letting detectTapGestures consume each gesture while
 * onTap does nothing.
 */
package ch.dranera.taporder

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private object AusgabeDisplayRejectedOverlayTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = {})
    }
}
