/*
 * Hands the result of card collection to a suspended coroutine: a PaymentIntent resumes it with
 * that value, and a TerminalException resumes it by throwing.
 */
package ch.dranera.taporder

import com.stripe.stripeterminal.external.callable.PaymentIntentCallback
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.TerminalException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

/**
 * Einweg-[PaymentIntentCallback], der das Ergebnis der Kartenaufnahme an die Continuation weitergibt.
 */
internal class CollectPaymentMethodIntentCallback(
    private val cont: CancellableContinuation<PaymentIntent>
) : PaymentIntentCallback {
    override fun onSuccess(paymentIntent: PaymentIntent) {
        // Checks isActive first, so a late or duplicate callback after cancellation or completion
        // is dropped.
        if (cont.isActive) cont.resume(paymentIntent)
    }

    override fun onFailure(e: TerminalException) {
        if (cont.isActive) cont.resumeWithException(e)
    }
}
