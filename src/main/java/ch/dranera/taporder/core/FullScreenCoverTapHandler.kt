/*
 * Runs detectTapGestures with an empty onTap while the pointer scope is active; the object holds
 * no state, so one instance serves every use.
 */
package ch.dranera.taporder.core

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Swallows taps on the full-screen cover. */
internal object FullScreenCoverTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = {})
    }
}
