package ch.dranera.taporder

import android.os.SystemClock

/**
 * Debounces decoded scan values before passing them to [onScan].
 */
class AztecScannerCoordinator(
    var onScan: (String) -> Unit,
) {
    private var lastValue: String? = null
    private var lastAcceptedAt: Long = distantPast

    fun resetDebounce() {
        lastValue = null
        lastAcceptedAt = distantPast
    }

    /**
     * Process a decoded string value. Scans of any code closer than 0.25s are ignored;
     * repeated codes must also be 1s apart.
     */
    fun metadataOutput(
        stringValue: String,
    ) {
        // Empty values are dropped without touching the debounce state.
        if (stringValue.isEmpty()) return
        val receivedAt = SystemClock.elapsedRealtime()
        // elapsedRealtime is monotonic, so wall-clock changes cannot skew the interval.
        // Milliseconds become seconds here.
        val elapsedSinceLast = (receivedAt - lastAcceptedAt) / 1000.0
        if (elapsedSinceLast < anyCodeInterval) return
        // The same code is rejected within 1s even after the 0.25s gap has passed.
        if (stringValue == lastValue && elapsedSinceLast < sameCodeInterval) return

        lastValue = stringValue
        lastAcceptedAt = receivedAt
        onScan.invoke(stringValue)
    }

    companion object {
        private const val anyCodeInterval = 0.25
        private const val sameCodeInterval = 1.0
        /**
         * Half of Long.MIN_VALUE, so receivedAt minus this cannot overflow, and the first scan
         * always passes.
         */
        private const val distantPast = Long.MIN_VALUE / 2
    }
}
