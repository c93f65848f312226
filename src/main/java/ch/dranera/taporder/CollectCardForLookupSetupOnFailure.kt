package ch.dranera.taporder

import com.stripe.stripeterminal.external.models.TerminalException

import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

/** Setzt den Cancelable der Kartenerkennung (Setup) zurück und meldet den Fehler an die Continuation. */
internal fun collectCardForLookupSetupOnFailure(
    service: StripeTapToPayService,
    continuation: CancellableContinuation<Unit>,
    e: TerminalException
) {
    // Cleared on failure too, so the service holds no cancelable for a finished setup lookup.
    service.cardLookupCancelable = null
    if (continuation.isActive) continuation.resumeWithException(e)
}
