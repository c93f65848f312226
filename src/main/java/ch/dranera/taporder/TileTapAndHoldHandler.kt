package ch.dranera.taporder

import android.os.SystemClock
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp

/**
 * Pointer input handler for a tile: reports the pressed state through [currentPressing],
 * fires [currentLongPress] once a press has lasted [minimumDurationMillis], and fires
 * [currentTap] on release if the pointer never moved beyond the touch slop.
 *
 * Moving farther than [maximumDistance] before the long press ends the pressed state
 * without a long press.
 */
internal class TileTapAndHoldHandler(
    private val maximumDistance: Dp,
    private val minimumDurationMillis: Long,
    private val currentPressing: State<(Boolean) -> Unit>,
    private val currentLongPress: State<() -> Unit>,
    private val currentTap: State<() -> Unit>
) : PointerInputEventHandler {
    /**
     * Handles each gesture until its pointer is lifted, consumed or gone.
     */
    override suspend fun PointerInputScope.invoke() {
        val maxDistPx: Float = maximumDistance.toPx()
        val slop: Float = viewConfiguration.touchSlop
        awaitEachGesture {
            // Consumed downs also start a gesture, so a press is still reported when another
            // handler has already consumed the down.
            val down = awaitFirstDown(requireUnconsumed = false)
            val downId = down.id
            val pressPos = down.position
            // The deadline counts from when this down is handled, not from the event's own
            // timestamp; with 500 ms it is 500 ms after that.
            val pressEndTime = SystemClock.uptimeMillis() + minimumDurationMillis
            currentPressing.value(true)
            var longPressFired = false
            var pressCleared = false
            var isTap = true
            while (true) {
                // While the long press is still pending, wait for the next event only until its deadline.
                val event = if (longPressFired || pressCleared) {
                    awaitPointerEvent()
                } else {
                    val remaining = pressEndTime - SystemClock.uptimeMillis()
                    if (remaining <= 0L) {
                        null
                    } else {
                        withTimeoutOrNull(remaining) { awaitPointerEvent() }
                    }
                }
                // A null event means the deadline passed with no event, so the long press fires
                // here, and only once, because afterwards the loop waits without a timeout.
                if (event == null) {
                    currentLongPress.value()
                    if (!pressCleared) {
                        currentPressing.value(false)
                        pressCleared = true
                    }
                    longPressFired = true
                    // Keep looping so the release or cancellation is still observed.
                    continue
                }
                // Only the first pointer is tracked; other fingers are ignored.
                val change = event.changes.firstOrNull { it.id == downId }
                if (change == null || change.isConsumed) {
                    if (!pressCleared) {
                        currentPressing.value(false)
                    }
                    return@awaitEachGesture
                }
                if (!change.pressed) {
                    if (!pressCleared) {
                        currentPressing.value(false)
                    }
                    if (isTap && !longPressFired) currentTap.value()
                    return@awaitEachGesture
                }
                // Once the slop is exceeded the press stays a non-tap, even if the pointer comes
                // back.
                if ((change.position - pressPos).getDistance() > slop) isTap = false
                val dist = (change.position - pressPos).getDistance()
                if (dist <= maxDistPx) {
                    continue
                }

                // Moved too far before the long press: drop the pressed state but keep following the pointer.
                if (!longPressFired && !pressCleared) {
                    pressCleared = true
                    currentPressing.value(false)
                }
                continue
            }
        }
    }
}
