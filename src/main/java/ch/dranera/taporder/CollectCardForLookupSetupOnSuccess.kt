package ch.dranera.taporder

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

/** Setzt den Cancelable der Kartenerkennung (Setup) zurück und setzt die Continuation fort. */
internal fun collectCardForLookupSetupOnSuccess(
    service: StripeTapToPayService,
    continuation: CancellableContinuation<Unit>
) {
    service.cardLookupCancelable = null
    // Guard leaves a cancelled or already resumed continuation untouched.
    if (continuation.isActive) continuation.resume(Unit)
}
