/*
 * Follows a single pointer from first down to release and feeds each position to a price-control
 * controller. Every position passes through handleCartPriceChanged, where the controller's current
 * phase and its padded bounds check decide whether to call startPress, cancelPress or nothing.
 * Every return calls endPress. A lost or consumed pointer also calls cancelPress first, while a
 * plain release does not.
 */
package ch.dranera.taporder

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.trackCartPricePress(
    controller: CartPriceControlController,
    padPx: Float
) {
    // Downs that were already consumed still start tracking, so the first position is checked even
    // if another handler took the down.
    val down = awaitFirstDown(requireUnconsumed = false)
    handleCartPriceChanged(controller, padPx, down.position)

    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == down.id }
        when {
            change == null -> {
                controller.cancelPress()
                controller.endPress()
                return
            }
            change.pressed && change.isConsumed -> {
                controller.cancelPress()
                controller.endPress()
                return
            }
            change.pressed -> {
                handleCartPriceChanged(controller, padPx, change.position)
            }
            else -> {
                controller.endPress()
                return
            }
        }
    }
}

private fun handleCartPriceChanged(
    controller: CartPriceControlController,
    padPx: Float,
    position: Offset
) {
    val inside = controller.isInBounds(position, padPx)
    when (controller.phase) {
        // Only the idle and pressing phases react. Any other phase ignores further moves.
        CartPriceControlPhase.idle -> if (inside) controller.startPress()
        CartPriceControlPhase.pressing -> if (!inside) controller.cancelPress()
        CartPriceControlPhase.completed,
        CartPriceControlPhase.cancelled -> Unit
    }
}
