package ch.dranera.taporder

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

/** Setzt den Cancelable der Kartenerkennung zurück und setzt die Continuation fort. */
internal fun collectCardForLookupOnSuccess(
    service: StripeTapToPayService,
    continuation: CancellableContinuation<Unit>
) {
    service.cardLookupCancelable = null
    // Skipped if cancelled or already resumed; a second resume would throw.
    if (continuation.isActive) continuation.resume(Unit)
}
