/*
 * Bridges the SDK's payment-intent callback to a suspended coroutine. Success resumes it with the
 * intent, and failure makes it throw the TerminalException. The isActive checks skip a
 * continuation that was already cancelled or resumed.
 */
package ch.dranera.taporder

import com.stripe.stripeterminal.external.callable.PaymentIntentCallback
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.TerminalException
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

private class RetrievePaymentIntentCallback(
    private val cont: CancellableContinuation<PaymentIntent>
) : PaymentIntentCallback {

    override fun onSuccess(paymentIntent: PaymentIntent) {
        if (cont.isActive) cont.resume(paymentIntent)
    }

    override fun onFailure(e: TerminalException) {
        if (cont.isActive) cont.resumeWithException(e)
    }
}
