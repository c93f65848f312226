/*
 * Bridges the SDK's setup-intent callback to a suspended coroutine. Success resumes it with the
 * setup intent, and failure makes it throw the TerminalException. The isActive checks skip a
 * continuation that was already cancelled or resumed.
 */
package ch.dranera.taporder

import com.stripe.stripeterminal.external.callable.SetupIntentCallback
import com.stripe.stripeterminal.external.models.SetupIntent
import com.stripe.stripeterminal.external.models.TerminalException
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

private class RetrieveSetupIntentCallback(
    private val cont: CancellableContinuation<SetupIntent>
) : SetupIntentCallback {

    override fun onSuccess(setupIntent: SetupIntent) {
        if (cont.isActive) cont.resume(setupIntent)
    }

    override fun onFailure(e: TerminalException) {
        if (cont.isActive) cont.resumeWithException(e)
    }
}
