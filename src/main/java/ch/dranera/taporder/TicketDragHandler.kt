/*
 * Turns a drag on the ticket overlay into either a one-ticket horizontal step or a vertical exit
 * that confirms or cancels. invoke runs detectDragGestures: each move adds to running totals and
 * velocity samples and snaps dragX or dragY to follow the finger, and onDragEnd or onDragCancel
 * decides whether to commit or settle back. The gesture shares state with the overlay through the
 * passed-in objects: resolved blocks further input once an exit is taken, axis locks the drag
 * direction until it is cleared, and index holds the shown ticket. animateDragXStep changes index
 * and offset together so the track does not jump.
 */
package ch.dranera.taporder

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppAnimations
import ch.dranera.taporder.core.Haptics
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The overlay's swipe gesture: horizontal swipes browse tickets, vertical swipes exit
 * via [resolveExit]. In performance-mismatch mode only vertical drags count, and a
 * committed swipe cancels.
 *
 * This is the [detectDragGestures] body of `TicketScanResultOverlay`; the captured
 * locals are passed in as constructor params.
 */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
internal class TicketDragHandler(
    private val performanceMismatch: Boolean,
    private val density: Density,
    private val exitDistance: Float,
    private val scope: CoroutineScope,
    private val style: TicketScanResultOverlayStyle,
    private val hThreshold: Float,
    private val ms: List<GroupedTicket>,
    private val stepPx: Float,
    private val vThreshold: Float,
    private val hPx: Float,
    private val resolved: MutableState<Boolean>,
    private val dragY: Animatable<Float, AnimationVector1D>,
    private val currentOnCancel: State<() -> Unit>,
    private val axis: MutableState<DragAxis?>,
    private val index: MutableState<Int>,
    private val dragX: Animatable<Float, AnimationVector1D>,
    private val ticket: ScannedTicket,
    private val currentOnConfirm: State<() -> Unit>,
) : androidx.compose.ui.input.pointer.PointerInputEventHandler {

    /**
     * Starts a vertical exit by flying dragY off screen and firing a callback in a second
     * coroutine, so the callback runs without waiting for the animation. The callbacks are read
     * through State, so the latest lambda is used.
     */
    private fun resolveExit(
        ticket: ScannedTicket,
        scope: CoroutineScope,
        resolved: MutableState<Boolean>,
        axis: MutableState<*>,
        dragY: Animatable<Float, AnimationVector1D>,
        density: Density,
        currentOnConfirm: State<() -> Unit>,
        currentOnCancel: State<() -> Unit>,
        up: Boolean,
        hPx: Float,
    ) {
        // Mark it consumed first so a second exit can't fire.
        resolved.value = true
        // A ticket for another performance is never redeemed: an upward exit cancels it too.
        val isMismatch = performanceMismatch
        // Up goes to -hPx, above the screen, because screen y grows downward; down goes to +hPx.
        scope.launch { animateDragYToTarget(dragY, if (up) -hPx else hPx) }
        Haptics.light()
        scope.launch {
            // Up confirms, except on a mismatch; down always cancels.
            when {
                // This branch must come before the plain up case, or a mismatched ticket would be
                // confirmed.
                up && isMismatch -> currentOnCancel.value()
                up -> currentOnConfirm.value()
                else -> currentOnCancel.value()
            }
        }
    }

    override suspend fun androidx.compose.ui.input.pointer.PointerInputScope.invoke() {
        // The tracker and totals belong to this pointer-input session and are reset at each drag
        // start, so the totals are the displacement since touch-down.
        val tracker = VelocityTracker()
        var totalX = 0f
        var totalY = 0f
        detectDragGestures(
            onDragStart = { tracker.resetTracking(); totalX = 0f; totalY = 0f },
            onDragEnd = {
                if (resolved.value) return@detectDragGestures
                val velocity = tracker.calculateVelocity()
                if (performanceMismatch) {
                    // Mismatch mode commits on distance alone, past a fixed 70dp instead of
                    // vThreshold; velocity plays no part here.
                    val swipe = with(density) { 70.dp.toPx() }
                    if (abs(totalY) > swipe) {
                        // Commit: consume first, then cancel.
                        resolved.value = true
                        Haptics.light()
                        // The sign of totalY picks the direction, and this path flies out by
                        // exitDistance, not hPx.
                        val offY = if (totalY < 0f) -exitDistance else exitDistance
                        scope.launch { animateDragYToTarget(dragY, offY) }
                        scope.launch { currentOnCancel.value() }
                    } else {
                        scope.launch { snapBackDragY(dragY) }
                    }
                    return@detectDragGestures
                }
                when (axis.value) {
                    DragAxis.horizontal -> {
                        val projected = style.projectedTranslation(totalX, velocity.x)
                        val current = index.value
                        // Moves by at most one ticket, and only when a neighbour exists. A slow
                        // drag must pass hThreshold, while a flick counts once its projection
                        // passes twice that. Example: with three tickets, current 2 and totalX far
                        // below -hThreshold, the first case fails on current < 2 and the target
                        // stays 2.
                        val target = when {
                            (totalX < -hThreshold || projected < -hThreshold * 2f) && current < ms.size - 1 -> current + 1
                            (totalX > hThreshold || projected > hThreshold * 2f) && current > 0 -> current - 1
                            else -> current
                        }
                        val moved = target != current
                        // Commit: offset the track by the index delta (±N*step) for the new index.
                        val offX = (target - current) * stepPx
                        scope.launch { animateDragXStep(dragX, offX, target, index) }
                        if (moved) Haptics.selection()
                        // Clearing axis lets the next drag choose its direction afresh.
                        axis.value = null
                    }
                    DragAxis.vertical -> {
                        val projected = style.projectedTranslation(totalY, velocity.y)
                        // If the drag points up but the projection points down past both limits,
                        // both flags hold; up is passed on, so it wins.
                        val up = totalY < -vThreshold || projected < -vThreshold * 2f
                        val down = totalY > vThreshold || projected > vThreshold * 2f
                        if (up || down) {
                            resolveExit(ticket, scope, resolved, axis, dragY, this@TicketDragHandler.density, currentOnConfirm, currentOnCancel, up, hPx)
                        } else {
                            scope.launch { snapBackDragY(dragY) }
                            axis.value = null
                        }
                    }
                    null -> Unit
                }
            },
            onDragCancel = {
                if (resolved.value) return@detectDragGestures
                if (performanceMismatch) { scope.launch { resetDragY(dragY) }; return@detectDragGestures }
                when (axis.value) {
                    // After a cancel, the offset returns to rest and axis is cleared so the next
                    // drag can lock a new direction.
                    DragAxis.horizontal -> { scope.launch { resetDragX(dragX) }; axis.value = null }
                    DragAxis.vertical -> { scope.launch { settleDragY(dragY) }; axis.value = null }
                    null -> Unit
                }
            },
        ) { change, dragAmount ->
            tracker.addPosition(change.uptimeMillis, change.position)
            // The totals keep growing after resolution, but they are reset at the next drag start.
            totalX += dragAmount.x
            totalY += dragAmount.y
            if (resolved.value) return@detectDragGestures   // no input-driven animation after resolution
            // Mismatch mode: vertical-only.
            if (performanceMismatch) {
                scope.launch { dragY.snapTo(totalY) }
                return@detectDragGestures
            }
            if (axis.value == null) {
                val ax = abs(totalX); val ay = abs(totalY)
                // The axis is chosen once per drag, after the larger component passes 10dp; on a
                // tie it becomes vertical. Until then neither offset moves.
                if (max(ax, ay) > with(density) { 10.dp.toPx() }) {
                    axis.value = if (ax > ay) DragAxis.horizontal else DragAxis.vertical
                }
            }
            when (axis.value) {
                DragAxis.horizontal -> {
                    val atStart = index.value == 0 && totalX > 0f
                    val atEnd = index.value == ms.size - 1 && totalX < 0f
                    // Past the first or last ticket, the drag is damped: at index 0, a 100px drag
                    // to the right shows as 35px.
                    val value = if (atStart || atEnd) totalX * 0.35f else totalX  // rubber band
                    scope.launch { dragX.snapTo(value) }
                }
                DragAxis.vertical -> scope.launch { dragY.snapTo(totalY) }
                null -> Unit
            }
        }
    }
}

/**
 * Commits a horizontal step: the index moves to [target] and dragX takes over the track's jump
 * ([offX], ±N steps), so nothing moves on screen; then dragX springs back to 0 with appBouncy.
 */
private suspend fun animateDragXStep(dragX: Animatable<Float, AnimationVector1D>, offX: Float, target: Int, index: MutableState<Int>) {
    // The index and the offset change together with no suspension between them, so the track's
    // jump and dragX's compensation cancel out before the spring starts.
    index.value = target
    dragX.snapTo(dragX.value + offX)
    dragX.animateTo(0f, AppAnimations.appBouncy)
}
