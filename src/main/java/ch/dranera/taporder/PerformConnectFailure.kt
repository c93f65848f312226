/*
 * Fails the waiting connection attempt by clearing the pending discovery and login state and
 * resuming the caller with the exception.
 */
package ch.dranera.taporder

import com.stripe.stripeterminal.external.models.TerminalException

import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

/** Clears the pending connection state and resumes [continuation] with [e] as failure. */
internal fun StripeTapToPayService.performConnectFailure(continuation: CancellableContinuation<Unit>, e: TerminalException) {
    // A continuation that is no longer current belongs to a superseded attempt, so it is ignored.
    if (connectionContinuation !== continuation) return
    discoverCancelable = null
    pendingContextId = null
    pendingLoginToken = null
    pendingSimulatedReader = null
    connectionContinuation = null
    if (continuation.isActive) continuation.resumeWithException(e)
}
