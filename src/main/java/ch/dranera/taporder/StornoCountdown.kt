package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlin.math.max

/// Setzt die Restzeit (nur bei bezahlten Bestellungen) und zaehlt sie herunter.
suspend fun stornoCountdown(wurdeBezahlt: Boolean, waitSeconds: Int, verbleibend: MutableState<Int>) {
    // A negative wait is clamped to 0, and unpaid orders start at 0, so the countdown loop never
    // runs for them.
    verbleibend.value = if (wurdeBezahlt) max(0, waitSeconds) else 0
    tick({ verbleibend.value }, { verbleibend.value = verbleibend.value - 1 })
}

/// Ruft `write` im Sekundentakt auf, solange `read` einen positiven Wert liefert.
private suspend fun tick(read: () -> Int, write: () -> Unit) {
        while (read() > 0) {
            // The delay comes before each decrement, so a start of 3 takes about three seconds to
            // reach 0.
            delay(1000)
            write()
        }
}
