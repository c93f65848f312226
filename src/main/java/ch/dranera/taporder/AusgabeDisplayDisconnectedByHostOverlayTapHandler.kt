/*
 * Blocks taps while the host-disconnect overlay shows; the empty onTap still lets
 * detectTapGestures consume each gesture, so controls beneath never receive it.
 */
package ch.dranera.taporder

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Schluckt Tap-Ereignisse, solange das Overlay sichtbar ist. */
private object AusgabeDisplayDisconnectedByHostOverlayTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = {})
    }
}
