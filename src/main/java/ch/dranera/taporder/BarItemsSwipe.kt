/*
 * Tracks one gesture in the Initial pass without consuming it, following the first finger until it
 * lifts or leaves the event. Only after the gesture ends is it checked, so a short or mostly
 * vertical drag still consumes the whole gesture. A long, mostly horizontal drag moves the
 * selected page with a selection haptic.
 */
package ch.dranera.taporder

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import ch.dranera.taporder.core.Haptics
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Ein überwiegend horizontales Wischen über die Artikel wechselt zur nächsten (nach links)
 * bzw. vorherigen (nach rechts) Seite.
 */
internal suspend fun AwaitPointerEventScope.awaitBarItemsSwipe(
    currentPages: List<MenuPageModel>,
    minimumDistance: Float,
    state: BarMainViewState,
    currentActiveId: Int,
) {
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    val startPos = down.position
    var last = startPos
    var event = awaitPointerEvent(pass = PointerEventPass.Initial)
    while (true) {
        val c = event.changes.firstOrNull { it.id == down.id } ?: break
        last = c.position
        if (!c.pressed) break
        event = awaitPointerEvent(pass = PointerEventPass.Initial)
    }
    if (currentPages.size <= 1) return
    val dx = last.x - startPos.x
    val dy = last.y - startPos.y
    if (hypot(dx, dy) < minimumDistance) return
    // Horizontal must exceed 1.4 times vertical: dx 100 with dy 70 passes (98), but dy 72 fails
    // (100.8).
    if (abs(dx) <= abs(dy) * 1.4f) return
    val idx = currentPages.indexOfFirst { it.id == currentActiveId }
    if (idx < 0) return
    // A left swipe moves forward and a right swipe moves back, wrapping: with 3 pages, index 0
    // swiped right gives (0-1+3)%3 = 2.
    val next = if (dx < 0f) {
        (idx + 1) % currentPages.size
    } else {
        (idx - 1 + currentPages.size) % currentPages.size
    }
    Haptics.selection()
    state.selectedPageId = currentPages[next].id
}
