/*
 * Resumes the suspended reset with Unit whether the SDK reports success or failure for cancelling
 * discovery, so the reset carries on either way. isActive skips a continuation that has already
 * finished.
 */
package ch.dranera.taporder

import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.models.TerminalException
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class ResetAfterCancellingDiscovery2Callback(
    private val continuation: CancellableContinuation<Unit>
) : Callback {
    override fun onSuccess() {
        if (continuation.isActive) continuation.resume(Unit)
    }

    override fun onFailure(e: TerminalException) {
        // Fehler beim Abbruch der Discovery ignorieren
        if (continuation.isActive) continuation.resume(Unit)
    }
}
