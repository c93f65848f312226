/*
 * Debounces connection loss: each update cancels any pending timer, and only a disconnect that
 * lasts 30 seconds without another update sets the observable exitAllowed. stop resets both.
 */
package ch.dranera.taporder

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Erlaubt „Anzeige beenden“, sobald 30 s lang keine Verbindung mehr besteht.
 */
class DisplayHostLossWatch {
    var exitAllowed by mutableStateOf(false)
        private set

    private var job: Job? = null
    /**
     * The main dispatcher keeps the write to the Compose state on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    fun update(connected: Boolean) {
        job?.cancel()
        job = null
        if (connected) {
            exitAllowed = false
            return
        }
        // Repeated disconnected updates restart the 30 s wait; an exitAllowed that is already true
        // stays true until a connected update or stop.
        job = scope.launch {
            delay(30_000L)
            if (!isActive) return@launch
            exitAllowed = true
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        exitAllowed = false
    }
}
