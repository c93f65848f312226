/*
 * Pointer-input handler that detects taps and ignores them, so the element it is attached to takes
 * in taps without reacting.
 */
package ch.dranera.taporder

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private object StripeTapToPayTipSectionTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { })
    }
}
