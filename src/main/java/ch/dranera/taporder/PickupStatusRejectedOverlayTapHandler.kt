package ch.dranera.taporder

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Consumes taps on the rejected overlay so they cannot fall through
 * to the content underneath.
 */
internal object PickupStatusRejectedOverlayTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Registering onTap makes the detector consume each completed tap, so the empty body still
        // blocks them.
        detectTapGestures(
            onTap = { _: Offset ->
                // Swallow; no-op.
            },
        )
    }
}
