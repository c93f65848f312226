package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Collapses the expanded disconnect prompt on any pointer-down outside the
 * capsule's bounds, or when either layout is missing or detached.
 */
internal suspend fun AwaitPointerEventScope.watchPointerForDisconnectDismiss(
    disconnectExpanded: MutableState<Boolean>,
    screenCoords: MutableState<LayoutCoordinates?>,
    capsuleCoords: MutableState<LayoutCoordinates?>
) {
    while (true) {
        // The Initial pass sees events before children, and nothing is consumed, so the tap still
        // reaches its target.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (!disconnectExpanded.value) continue // only while the prompt is expanded
        // Only the first new press in the event counts.
        val tap = event.changes.firstOrNull { it.changedToDown() } ?: continue // presses only
        val window = screenCoords.value
        val capsule = capsuleCoords.value
        val outside = if (window != null && capsule != null && capsule.isAttached && window.isAttached) {
            // Capsule bounds are mapped into the screen layout's space, unclipped.
            !window.localBoundingBoxOf(capsule, false).contains(tap.position)
        } else {
            // A missing or detached layout counts as outside, so the prompt collapses.
            true
        }
        if (outside) {
            disconnectExpanded.value = false
        }
    }
}
