package ch.dranera.taporder

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange

// Returns true once the pointer is lost, lifted, consumed or moved beyond the slop.
internal suspend fun AwaitPointerEventScope.isPressAborted(
    start: Offset,
    slop: Float,
    down: PointerInputChange
): Boolean {
    // Never returns false; it loops until an abort or until its coroutine is cancelled.
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == down.id } ?: return true
        if (!change.pressed || change.isConsumed) return true
        // Movement equal to the slop still counts as held.
        if ((change.position - start).getDistance() > slop) return true
    }
}
