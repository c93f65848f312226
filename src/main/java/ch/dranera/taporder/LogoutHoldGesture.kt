package ch.dranera.taporder

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Starts the hold timer on the first press and cancels it once no pointer is pressed any more.
internal suspend fun AwaitPointerEventScope.trackLogoutHold(
    holdTimer: MutableState<Job?>,
    scope: CoroutineScope,
    progress: MutableState<Double>,
    holdDuration: Double,
    currentOnLogout: State<() -> Unit>
) {
    // requireUnconsumed = false lets a press already consumed by a child still start the hold.
    awaitFirstDown(requireUnconsumed = false)
    // A press while a timer is already running does not restart it.
    if (holdTimer.value == null) {
        startLogoutHold(
            timer = holdTimer,
            scope = scope,
            progressDurationSeconds = progress,
            holdDuration = holdDuration,
            currentOnLogout = currentOnLogout
        )
    }
    var event = awaitPointerEvent()
    // The hold lasts until every pointer is lifted, so a second finger keeps it going.
    while (event.changes.any { it.pressed }) {
        event = awaitPointerEvent()
    }
    cancelLogoutHold(holdTimer, progress)
}

/** Steps of the hold progress, in seconds. */
private const val logoutHoldStep = 0.05

// Counts the hold up in small steps and logs out once it reaches holdDuration seconds.
internal fun startLogoutHold(
    timer: MutableState<Job?>,
    scope: CoroutineScope,
    progressDurationSeconds: MutableState<Double>,
    holdDuration: Double,
    currentOnLogout: State<() -> Unit>
) {
    progressDurationSeconds.value = 0.0
    timer.value = scope.launch {
        while (progressDurationSeconds.value < holdDuration) {
            delay((logoutHoldStep * 1000).toLong())
            progressDurationSeconds.value = minOf(holdDuration, progressDurationSeconds.value + logoutHoldStep)
        }
        timer.value = null
        progressDurationSeconds.value = 0.0
        currentOnLogout.value()
    }
}

// Letting go before the end stops the timer and resets the progress.
internal fun cancelLogoutHold(holdTimer: MutableState<Job?>, progress: MutableState<Double>) {
    holdTimer.value?.cancel()
    holdTimer.value = null
    progress.value = 0.0
}
