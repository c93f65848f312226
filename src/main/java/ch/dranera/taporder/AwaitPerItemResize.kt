package ch.dranera.taporder

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import ch.dranera.taporder.core.Haptics

/**
 * Finger 700 ms ruhig halten → Haptik, ab dann Finger nach OBEN/UNTEN
 * schieben = Höhe des Bestell-Bereichs live ziehen, Loslassen = übernehmen.
 *
 * Wird der Finger vor Ablauf der Haltefrist losgelassen, verbraucht oder
 * weiter als slop bewegt, endet die Geste ohne Änderung.
 */
private suspend fun AwaitPointerEventScope.awaitPerItemResize(state: BarMainViewState, totalHeight: Float, slop: Float) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val start = down.position

    // A non-null result means the finger aborted within 700 ms, so nothing changes. A timeout
    // yields null and starts the resize.
    if (withTimeoutOrNull(700L) { awaitAborted(start, slop, down) } != null) return

    if (!state.perItemResizing) {
        state.perItemResizing = true
        Haptics.medium()
    }
    try {
        while (true) {
            val ev = awaitPointerEvent()
            val ch = ev.changes.firstOrNull { it.id == down.id }
            if (ch == null || !ch.pressed) break
            // Consuming the move stops other gesture handlers from reacting to it while the height
            // is dragged.
            ch.consume()
            // Senkrechte Verschiebung seit dem Aufsetzen, in dp.
            state.barResize.delta = (ch.position.y - start.y) / density
        }
    } finally {
        // Runs on release, on a missing pointer and on cancellation, so the flag is always reset
        // and the ratio committed.
        state.perItemResizing = false
        state.commitCartRatio(totalHeight)
    }
}
