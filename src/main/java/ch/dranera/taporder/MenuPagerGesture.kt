/*
 * Tracks one pointer from its first press and turns horizontal movement into a clamped offset on
 * pagerDrag. On release it decides whether to move one page or spring back. Movement counts only
 * after it passes minimumDistance, and the pager moves only while horizontal travel exceeds
 * vertical. onDraggingChanged(true) fires once when the pager first moves, and
 * onDraggingChanged(false) fires after release. The decision uses the released distance together
 * with a decay projection of the finger's velocity.
 */
package ch.dranera.taporder

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.animation.core.calculateTargetValue
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.util.VelocityTracker
import ch.dranera.taporder.core.AppAnimations
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Horizontale Wischgeste zwischen den Menüseiten: die Seite folgt dem Finger,
 * beim Loslassen wird weitergeblättert oder zurückgefedert.
 */
internal suspend fun AwaitPointerEventScope.menuPagerGesture(
    pages: State<List<MenuPageModel>>,
    minimumDistance: Float,
    onDraggingChanged: (Boolean) -> Unit,
    pageWidth: Float,
    coroutineScope: CoroutineScope,
    currentIndex: State<Int>,
    decaySpec: DecayAnimationSpec<Float>,
    minPageSwipePx: Float,
    minFastPageSwipePx: Float,
    pagerDrag: Animatable<Float, AnimationVector1D>,
    onPageSelected: (Int) -> Unit
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // With zero or one page there is nothing to swipe, so the press is read and then ignored.
    if (pages.value.size <= 1) return
    val velocityTracker = VelocityTracker()
    velocityTracker.addPosition(down.uptimeMillis, down.position)
    var totalDrag = Offset.Zero
    var dragging = false
    var dragStarted = false

    while (true) {
        val event = awaitPointerEvent()
        // If the tracked pointer disappears, the gesture ends as if it had been released.
        val change = event.changes.find { it.id == down.id } ?: break
        // The offset is measured from the press point, so totalDrag is cumulative rather than per
        // event.
        totalDrag = change.position - down.position
        if (change.changedToUpIgnoreConsumed()) break
        velocityTracker.addPosition(change.uptimeMillis, change.position)
        if (!dragging && totalDrag.getDistance() >= minimumDistance) {
            dragging = true
        }
        if (dragging) {
            // Past minimumDistance every change is consumed, even when the movement is mostly
            // vertical.
            change.consume()
            val horizontal = abs(totalDrag.x)
            val vertical = abs(totalDrag.y)
            if (horizontal > vertical) {
                if (!dragStarted) {
                    dragStarted = true
                    onDraggingChanged(true)
                }
                // The offset is clamped to one page width either way: with width 1000, a drag of
                // -1400 gives -1000.
                val limited = min(pageWidth, max(-pageWidth, totalDrag.x))
                coroutineScope.launch { pagerDrag.snapTo(limited) }
            }
        }
    }

    // A tap or a mostly vertical movement never moved the pager, so no page decision is made.
    if (!dragStarted) return
    val pagerModel = pages.value
    val displayedCount = pagerModel.size
    val idx = currentIndex.value
    val velocity = velocityTracker.calculateVelocity()
    val projectedDistance = decaySpec.calculateTargetValue(totalDrag.x, velocity.x)
    // For example, width 900 and minPageSwipePx 200 give a threshold of max(200, 297) = 297.
    val threshold = max(minPageSwipePx, pageWidth * 0.33f)
    // A fling also counts when its projected end passes 70 percent of the width and the finger
    // moved at least 20 percent of it or minFastPageSwipePx.
    val shouldMove = abs(totalDrag.x) >= threshold ||
        (
            abs(projectedDistance) > pageWidth * 0.7f &&
                abs(totalDrag.x) >= max(minFastPageSwipePx, pageWidth * 0.2f)
            )
    val step = when {
        !shouldMove -> 0
        // A drag to the left (negative x) selects the next page, and a drag to the right selects
        // the previous one.
        totalDrag.x < 0f -> 1
        else -> -1
    }

    coroutineScope.launch {
        if (step != 0 && displayedCount > 1) {
            // With width 1000, an offset of -400 and step 1 becomes 600, which the spring then
            // returns to 0.
            pagerDrag.snapTo(pagerDrag.value + step * pageWidth)
            // The index wraps around: with 4 pages, 3 + 1 gives 0, and 0 - 1 gives 3.
            val next = ((idx + step) + displayedCount) % displayedCount
            // The callback receives the page's id, not its index.
            onPageSelected(pagerModel[next].id)
        }
        onDraggingChanged(false)
        // Einen Frame abwarten, bevor die Seite zurückfedert.
        withFrameNanos { }
        pagerDrag.animateTo(0f, AppAnimations.springSpec(0.35, 0.86))
    }
}
