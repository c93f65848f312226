/*
 * Hands the result of payment confirmation to a suspended coroutine: a PaymentIntent resumes it
 * with that value, and a TerminalException resumes it by throwing.
 */
package ch.dranera.taporder

import com.stripe.stripeterminal.external.callable.PaymentIntentCallback
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.TerminalException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

/**
 * Einweg-[PaymentIntentCallback], der das Ergebnis der Bestätigung an die Continuation weitergibt.
 */
internal class ConfirmPaymentIntentCallback(
    private val cont: CancellableContinuation<PaymentIntent>
) : PaymentIntentCallback {
    override fun onSuccess(paymentIntent: PaymentIntent) {
        if (cont.isActive) cont.resume(paymentIntent)
    }

    override fun onFailure(e: TerminalException) {
        // The isActive check drops the error once the coroutine is cancelled or already resumed.
        if (cont.isActive) cont.resumeWithException(e)
    }
}
