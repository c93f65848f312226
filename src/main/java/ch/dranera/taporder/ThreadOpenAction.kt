/*
 * Tap action for a thread row that plays light haptic feedback, then publishes the thread's order
 * as the thread to open.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import ch.dranera.taporder.core.Haptics

private class ThreadOpenAction(
    private val thread: OrderQuestionThread,
    private val openThread: MutableState<OrderThreadTarget?>,
) : () -> Unit {
    override fun invoke() {
        Haptics.light()
        openThread.value = OrderThreadTarget(orderId = thread.orderId)
    }
}
