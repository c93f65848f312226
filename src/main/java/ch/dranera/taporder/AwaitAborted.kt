/*
 * Suspends until the finger from down is lifted, consumed, missing from the event or moved beyond
 * slop from start, then returns true; it never returns false, so callers bound it with a timeout.
 */
package ch.dranera.taporder

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange

/** Gestenfinger abgebrochen? true = losgelassen, verbraucht oder weiter als slop bewegt. */
internal suspend fun AwaitPointerEventScope.awaitAborted(
    start: Offset, slop: Float, down: PointerInputChange
): Boolean {
    while (true) {
        val ev = awaitPointerEvent()
        val ch = ev.changes.firstOrNull { it.id == down.id }
        if (ch == null || !ch.pressed || ch.isConsumed ||
            (ch.position - start).getDistance() > slop) return true
    }
}
