package ch.dranera.taporder

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Leerer Tap-Handler, der unter dem Busy-Overlay jeden Tap schluckt, damit er nicht an die
 * Inhalte darunter gelangt.
 */
internal object BonBusyOverlayTapHandler : PointerInputEventHandler {
    private fun onTapIgnored(offset: Offset) {}

    override suspend fun PointerInputScope.invoke() {
        // The empty onTap still lets detectTapGestures take each tap, so the content below never
        // receives it.
        detectTapGestures(
            onTap = ::onTapIgnored,
        )
    }
}
