/*
 * Swallows taps over the delivery modal: detectTapGestures with an empty onTap consumes each press
 * and release, so nothing underneath reacts.
 */
package ch.dranera.taporder

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Absorbiert Taps über dem Ausgabe-Modal, ohne etwas auszulösen. */
private object AusgabeDeliverModalTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = {})
    }
}
