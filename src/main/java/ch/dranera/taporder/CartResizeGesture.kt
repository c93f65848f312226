/*
 * Turns a press that is held still into a vertical resize drag. Each move after that reports the
 * total offset from the start point to the current change callback. The shared isResizing flag is
 * set when resizing begins and cleared when it ends.
 */
package ch.dranera.taporder

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import ch.dranera.taporder.core.Haptics

internal suspend fun AwaitPointerEventScope.trackResizeGesture(
    currentOnResizeChanged: State<((Float) -> Unit)?>,
    currentOnResizeEnded: State<(() -> Unit)?>,
    slop: Float,
    isResizing: MutableState<Boolean>
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val startPos = down.position
    // Resizing starts only if the press is held still for 700 ms.
    val aborted = withTimeoutOrNull(700L) {
        isPressAborted(startPos, slop, down)
    }
    // isPressAborted only returns true, so a non-null result means the press ended or moved before
    // the timeout.
    if (aborted != null) return
    if (!isResizing.value) {
        isResizing.value = true
        Haptics.medium()
    }
    try {
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.find { it.id == down.id }
            if (change == null || !change.pressed) break
            change.consume()
            // The offset runs from the start point and is converted to dp. For example, a 60 px
            // drag at density 3 reports 20.
            currentOnResizeChanged.value?.invoke(
                (change.position.y - startPos.y) / density
            )
        }
    } finally {
        // The finally block also runs on cancellation, so the flag is cleared and the end callback
        // still fires.
        isResizing.value = false
        currentOnResizeEnded.value?.invoke()
    }
}
