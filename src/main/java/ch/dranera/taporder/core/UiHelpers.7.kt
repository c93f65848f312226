package ch.dranera.taporder.core

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Composable helpers that run a suspending block when a value changes, or after a delay,
// along with a plain function that launches a delayed block.
@Composable
fun <T> OnChange(
    value: T,
    block: suspend CoroutineScope.(T) -> Unit,
) {
    val started = remember { mutableStateOf(false) }

    // A new value cancels a block still suspended for the previous one.
    LaunchedEffect(value) {
        // The first composition only arms the helper; later value changes run the block.
        if (!started.value) {
            started.value = true
            return@LaunchedEffect
        }

        block(this, value)
    }
}

@Composable
fun <T> OnChangeOldNew(
    value: T,
    block: suspend CoroutineScope.(old: T, new: T) -> Unit,
) {
    val previous = remember { mutableStateOf(value) }
    val started = remember { mutableStateOf(false) }

    LaunchedEffect(value) {
        if (!started.value) {
            started.value = true
            previous.value = value
            return@LaunchedEffect
        }

        // Previous is updated before block runs, so a block cancelled by a newer value still
        // leaves the next old value right.
        val old = previous.value
        previous.value = value
        block(this, old, value)
    }
}

@Composable
fun DelayedAction(
    delayMillis: Long,
    key: Any? = Unit,
    block: () -> Unit,
) {
    // The latest block runs when the delay ends; a new lambda alone does not restart the timer.
    val currentBlock = rememberUpdatedState(block)

    // A new key restarts the full delay.
    LaunchedEffect(key) {
        delay(delayMillis)
        currentBlock.value()
    }
}

/**
 * Cancelling the returned Job before the delay ends skips block.
 */
fun CoroutineScope.delayed(
    delayMillis: Long,
    block: () -> Unit,
): Job = launch {
    delay(delayMillis)
    block()
}
