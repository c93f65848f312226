/*
 * Stores each down pointer's id in the shared tracker so the outside-tap handler ignores that
 * gesture.
 */
package ch.dranera.taporder

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class StandTextFieldTapMarkerHandler(
    private val tracker: StandTextTapTracker,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // The Initial pass runs before the outside handler's Final pass, so the id is set
            // first.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            tracker.pointer = down.id
        }
    }
}
