/*
 * Runs the resize tracker once for each gesture in the pointer-input scope. It passes along the
 * callback states and the shared resizing flag, and uses the platform touch slop as the movement
 * limit while waiting for the hold.
 */
package ch.dranera.taporder

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class CartResizeGestureHandler(
    private val currentOnResizeChanged: State<((Float) -> Unit)?>,
    private val currentOnResizeEnded: State<(() -> Unit)?>,
    private val isResizing: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The touch slop is read once per invocation and shared by every gesture that follows.
        val touchSlop = viewConfiguration.touchSlop
        awaitEachGesture {
            trackResizeGesture(
                currentOnResizeChanged,
                currentOnResizeEnded,
                touchSlop,
                isResizing
            )
        }
    }
}
