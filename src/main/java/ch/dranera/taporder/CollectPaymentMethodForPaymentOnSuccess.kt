package ch.dranera.taporder

import com.stripe.stripeterminal.external.models.PaymentIntent

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

/** Bereinigt den Cancelable nach Erfolg und setzt die Continuation fort. */
internal fun collectPaymentMethodForPaymentOnSuccess(
    service: StripeTapToPayService,
    cont: CancellableContinuation<PaymentIntent>,
    paymentIntent: PaymentIntent
) {
    // Reset before resuming, since the coroutine may start its next step immediately.
    service.paymentCancelable = null
    if (cont.isActive) cont.resume(paymentIntent)
}
