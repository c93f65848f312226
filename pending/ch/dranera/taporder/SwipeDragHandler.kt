/*
 * Handles a horizontal drag on one row: deltas are clamped to [-trailingWidthPx, leadingWidthPx]
 * and applied through dragOffsetTo, and on release the offset springs to one side or to 0.
 * openRowKey records which row is open: a drag start sets it to rowKey, and closing or cancelling
 * clears it only while it still equals rowKey. Animations are launched in scope, so the gesture
 * callbacks return at once.
 */
package ch.dranera.taporder

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Horizontal swipe that reveals a row's leading/trailing actions.
private class SwipeDragHandler(
    private val leadingWidthPx: Float,
    private val trailingWidthPx: Float,
    private val openRowKey: MutableState<String?>,
    private val rowKey: String,
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val scope: CoroutineScope,
    private val settleSpring: SpringSpec<Float>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
            onDragStart = {
                if (leadingWidthPx > 0f || trailingWidthPx > 0f) {
                    // Rows with no action width leave the key alone, and their drags clamp to 0.
                    openRowKey.value = rowKey
                }
            },
            onDragEnd = onDragEnd@{
                // Snap open (left/right); otherwise snap closed.
                val targetOffset = when {
                    // With leadingWidthPx 120, a release at 70 passes the half-way mark (60) and
                    // opens to 120, while a release at 50 closes.
                    leadingWidthPx > 0f && offsetX.value > leadingWidthPx / 2f -> leadingWidthPx
                    trailingWidthPx > 0f && offsetX.value < -trailingWidthPx / 2f -> -trailingWidthPx
                    else -> 0f
                }
                // Clearing only when this row owns the key keeps another row's open state intact.
                if (targetOffset == 0f && openRowKey.value == rowKey) {
                    openRowKey.value = null
                }
                scope.launch { animateOffsetTo(offsetX, targetOffset, settleSpring) }
            },
            onDragCancel = {
                if (openRowKey.value == rowKey) {
                    openRowKey.value = null
                }
                scope.launch { settleOffset(offsetX, settleSpring) }
            },
            onHorizontalDrag = { change, dragAmount ->
                change.consume()
                val clamped = (offsetX.value + dragAmount)
                    .coerceIn(-trailingWidthPx, leadingWidthPx)
                scope.launch { dragOffsetTo(offsetX, clamped) }
            },
        )
    }
}
