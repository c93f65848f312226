/*
 * detectTapGestures, run inside the pointer-input scope, consumes the events of each completed
 * tap, and the empty onTap callback means those taps trigger nothing.
 */
package ch.dranera.taporder

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Swallows taps without acting on them. */
private object MenuOrderSecondTapIgnoreHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { })
    }
}
