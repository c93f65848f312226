package ch.dranera.taporder

import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.TerminalException

import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

/** Bereinigt den Cancelable nach Fehlschlag und meldet den Fehler an die Continuation. */
internal fun collectPaymentMethodForPaymentOnFailure(
    service: StripeTapToPayService,
    cont: CancellableContinuation<PaymentIntent>,
    e: TerminalException
) {
    // Reset first, so the finished collection is no longer held as cancelable while the caller
    // handles the error.
    service.paymentCancelable = null
    if (cont.isActive) cont.resumeWithException(e)
}
