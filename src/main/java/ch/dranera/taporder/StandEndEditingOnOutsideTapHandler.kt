/*
 * Calls the current end callback for a tap that neither started on a text field, as marked in the
 * shared tracker, nor drifted past touch slop.
 */
package ch.dranera.taporder

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class StandEndEditingOnOutsideTapHandler(
    private val tracker: StandTextTapTracker,
    private val currentOnEnd: State<() -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // With the Final pass and requireUnconsumed = false, downs are seen even after
            // children consumed them, and only after the marker's Initial pass has stored its id.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Final)
            // Taps that started on a text field are not outside taps.
            if (tracker.pointer == down.id) return@awaitEachGesture
            val touchSlop = viewConfiguration.touchSlop
            var moved = false
            while (true) {
                val event = awaitPointerEvent(pass = PointerEventPass.Final)
                // If the pointer drops out of the event, the gesture ends with no call.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                // moved stays true once set, so a finger that drifts out and back still cancels
                // the tap.
                if ((change.position - down.position).getDistance() > touchSlop) {
                    moved = true
                }
                if (!change.pressed) {
                    if (!moved) currentOnEnd.value.invoke()
                    break
                }
            }
        }
    }
}
