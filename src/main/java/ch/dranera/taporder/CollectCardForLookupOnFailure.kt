package ch.dranera.taporder

import com.stripe.stripeterminal.external.models.TerminalException

import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

/** Setzt den Cancelable der Kartenerkennung zurück und meldet den Fehler an die Continuation. */
internal fun collectCardForLookupOnFailure(
    service: StripeTapToPayService,
    continuation: CancellableContinuation<Unit>,
    e: TerminalException
) {
    // Cleared before resuming, so code after the exception never sees a stale cancelable.
    service.cardLookupCancelable = null
    if (continuation.isActive) continuation.resumeWithException(e)
}
