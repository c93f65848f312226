package ch.dranera.taporder

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Löst die Aktion aus, wenn der Finger mindestens minimumDuration Sekunden gedrückt bleibt. */
private fun displayLongPressAction(
    minimumDuration: Double,
    currentAction: State<() -> Unit>,
): suspend AwaitPointerEventScope.() -> Unit {
    return {
        // Starts even on a down already consumed elsewhere.
        awaitFirstDown(requireUnconsumed = false)
        var released = false
        // Seconds become milliseconds, so 0.5 gives 500 ms. Lifting or cancelling before then sets
        // released and skips the action.
        withTimeoutOrNull((minimumDuration * 1_000).toLong()) {
            waitForUpOrCancellation()
            released = true
        }
        if (!released) {
            // Den aktuellen Handler erst beim Auslösen aus dem State lesen.
            currentAction.value()
        }
    }
}
