/*
 * Turns a press on the cart price control into either a tap or a completed long press by running
 * coroutine timers on the given scope. startPress sets the observable phase to pressing and
 * schedules haptic pulses and a completion timer. endPress fires onTap only while the phase is
 * still pressing, and cancelPress aborts the press. Each timer rechecks the phase after its delay
 * before it acts.
 */
package ch.dranera.taporder

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import ch.dranera.taporder.core.Haptics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CartPriceControlController(private val scope: CoroutineScope) {
    private var completeTimer: Job? = null
    val holdDuration = 1.3
    var phase by mutableStateOf(CartPriceControlPhase.idle)
    var size = IntSize.Zero
    private val hapticTimers = mutableListOf<Job>()
    var onTap: () -> Unit = {}
    var onLongComplete: () -> Unit = {}

    fun isInBounds(point: Offset, padding: Float): Boolean {
        // Until a size is measured, every point counts as inside.
        if (size == IntSize.Zero) return true

        return point.x >= -padding &&
            point.x <= size.width + padding &&
            point.y >= -padding &&
            point.y <= size.height + padding
    }

    fun startPress() {
        phase = CartPriceControlPhase.pressing

        // Double haptic pulses at fixed points while the press is held
        listOf(0.25, 0.65, 1.05).forEach { delaySeconds ->
            val timer = scope.launch {
                delay((delaySeconds * 1000).toLong())
                if (phase != CartPriceControlPhase.pressing) return@launch
                Haptics.heavy()
                delay(70)
                Haptics.heavy()
            }
            hapticTimers += timer
        }

        completeTimer = scope.launch {
            // A holdDuration of 1.3 becomes a 1300 ms delay; moving the phase to completed here
            // keeps a later endPress from also tapping.
            delay((holdDuration * 1000).toLong())
            if (phase != CartPriceControlPhase.pressing) return@launch
            phase = CartPriceControlPhase.completed
            invalidateTimers()
            Haptics.warning()
            onLongComplete()
        }
    }

    fun cancelPress() {
        phase = CartPriceControlPhase.cancelled
        invalidateTimers()
    }

    fun endPress() {
        // Read before the timers are cancelled and the phase is reset to idle, so a completed or
        // cancelled press does not tap.
        val shouldTap = phase == CartPriceControlPhase.pressing
        invalidateTimers()

        if (shouldTap) {
            onTap()
        }

        phase = CartPriceControlPhase.idle
    }

    fun invalidateTimers() {
        hapticTimers.forEach { it.cancel() }
        hapticTimers.clear()
        completeTimer?.cancel()
        completeTimer = null
    }
}
