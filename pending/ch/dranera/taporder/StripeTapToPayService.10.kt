package ch.dranera.taporder

import android.util.Log
import ch.dranera.taporder.core.string
import ch.dranera.taporder.core.value
import com.stripe.stripeterminal.Terminal
import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.callable.Cancelable
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider
import com.stripe.stripeterminal.external.callable.DiscoveryListener
import com.stripe.stripeterminal.external.callable.OfflineListener
import com.stripe.stripeterminal.external.callable.PaymentIntentCallback
import com.stripe.stripeterminal.external.callable.SetupIntentCallback
import com.stripe.stripeterminal.external.callable.TapToPayReaderListener
import com.stripe.stripeterminal.external.callable.TerminalListener
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.SetupIntent
import com.stripe.stripeterminal.external.models.TerminalException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class StripeTapToPayService : ConnectionTokenProvider, DiscoveryListener, TapToPayReaderListener, TerminalListener, OfflineListener {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main.immediate runs the
     * state and field updates on the main thread, inline when already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var isPaymentRunning = false
    private var pendingContextId: String? = null
    private var pendingLoginToken: String? = null
    private var pendingSimulatedReader: Boolean? = null
    private var connectedContextId: String? = null
    private var connectedLoginToken: String? = null
    private var connectedSimulatedReader: Boolean? = null
    private var connectionContinuation: CancellableContinuation<Unit>? = null
    private var discoverCancelable: Cancelable? = null

    /**
     * Fire-and-forget: the caller doesn't wait for the request, and a failure is only logged, so a
     * failed cancel leaves the intent open on the server.
     */
    private fun cancelCardLookupIntent(token: String, intentId: String, isSetup: Boolean) {
        var body = "token=" + ttpURLEncode(token) + "&action=cancel"
        // A setup intent and a payment intent are sent under different form keys. Only one of them
        // is included.
        body += if (isSetup) {
            "&setup_intent_id=" + ttpURLEncode(intentId)
        } else {
            "&payment_intent_id=" + ttpURLEncode(intentId)
        }
        scope.launch {
            try {
                postCardForm("https://backend.example/stripe/card_lookup.php", body, 20L)
            } catch (e: Exception) {
                Log.w("StripeTerminal", "[CardLookup] Stornieren fehlgeschlagen: " + e.message)
            }
        }
    }

    private fun restoreStateAfterCardLookup(previous: TapToPayState) {
        // While a payment is running, its own flow owns the prompt and state, so nothing is reset
        // here.
        if (!isPaymentRunning) {
            readerPrompt = null
            // Nur zurücksetzen, wenn der Processing-Zustand von der Kartenabfrage stammt.
            if (state is TapToPayState.Processing && previous != TapToPayState.Processing) {
                setState(if (isConnectedForCurrentLogin()) TapToPayState.Ready else TapToPayState.Idle)
            }
        }
    }

    private suspend fun postCardForm(url: String, body: String, timeout: Long): JSONObject {
        val request = Request.Builder()
            .url(url)
            .header("Content-Type", "application/x-www-form-urlencoded")
            .post(body.toRequestBody(formMediaType))
            .build()
        // Only IOException becomes a Network error. Other exceptions from the call reach the
        // caller unchanged.
        val (code, text) = try {
            withContext(Dispatchers.IO) {
                clientWithTimeout(timeout).newCall(request).execute().use { response ->
                    response.code to (response.body?.string() ?: "")
                }
            }
        } catch (e: IOException) {
            throw TapToPayError.Network(e.message ?: "Ung\u00fcltige Antwort vom Server.")
        }
        // A body that isn't valid JSON becomes an empty object, so the status checks still run and
        // their default messages are used.
        val json = try {
            JSONObject(text)
        } catch (e: Exception) {
            JSONObject()
        }
        // 401 and 409 are checked before the generic range test so that they map to their own
        // error types.
        if (code == 401) {
            throw TapToPayError.Unauthorized
        }
        if (code == 409) {
            throw TapToPayError.CardNotReady
        }
        if (code < 200 || code >= 300) {
            throw TapToPayError.Network(json.string("message") ?: "Serverfehler ($code).")
        }
        // A 2xx reply still fails when "ok" is explicitly false. A missing or non-boolean "ok" is
        // accepted.
        if ((json.value("ok") as? Boolean) == false) {
            throw TapToPayError.Network(json.string("message") ?: "Die Karte konnte nicht gelesen werden.")
        }
        return json
    }

    /**
     * There is no cancellation hook, so cancelling the coroutine doesn't stop the retrieve call. A
     * later callback is ignored by the cancelled continuation.
     */
    private suspend fun retrievePaymentIntent(clientSecret: String): PaymentIntent =
        suspendCancellableCoroutine { continuation ->
            Terminal.getInstance().retrievePaymentIntent(clientSecret, object : PaymentIntentCallback {
                override fun onSuccess(paymentIntent: PaymentIntent) {
                    continuation.resume(paymentIntent)
                }

                override fun onFailure(e: TerminalException) {
                    continuation.resumeWithException(e)
                }
            })
        }

    private suspend fun retrieveSetupIntent(clientSecret: String): SetupIntent =
        suspendCancellableCoroutine { continuation ->
            Terminal.getInstance().retrieveSetupIntent(clientSecret, object : SetupIntentCallback {
                override fun onSuccess(setupIntent: SetupIntent) {
                    continuation.resume(setupIntent)
                }

                override fun onFailure(e: TerminalException) {
                    continuation.resumeWithException(e)
                }
            })
        }

    private suspend fun collectPaymentMethod(paymentIntent: PaymentIntent): PaymentIntent =
        suspendCancellableCoroutine { continuation ->
            val cancelable = Terminal.getInstance().collectPaymentMethod(paymentIntent, object : PaymentIntentCallback {
                override fun onSuccess(paymentIntent: PaymentIntent) {
                    continuation.resume(paymentIntent)
                }

                override fun onFailure(e: TerminalException) {
                    continuation.resumeWithException(e)
                }
            })
            // Cancelling the coroutine also cancels collection on the reader. The outcome of that
            // cancel is ignored.
            continuation.invokeOnCancellation {
                cancelable.cancel(object : Callback {
                    override fun onSuccess() {}

                    override fun onFailure(e: TerminalException) {}
                })
            }
        }

    private suspend fun confirmPaymentIntent(paymentIntent: PaymentIntent): PaymentIntent =
        suspendCancellableCoroutine { continuation ->
            Terminal.getInstance().confirmPaymentIntent(paymentIntent, object : PaymentIntentCallback {
                override fun onSuccess(paymentIntent: PaymentIntent) {
                    continuation.resume(paymentIntent)
                }

                override fun onFailure(e: TerminalException) {
                    continuation.resumeWithException(e)
                }
            })
        }

    /**
     * The flag is cleared and the state and prompt are set before completion runs, so completion
     * sees the final state.
     */
    private fun finish(outcome: CardPaymentOutcome, completion: (CardPaymentOutcome) -> Unit) {
        isPaymentRunning = false
        when (outcome) {
            is CardPaymentOutcome.Success -> {
                setState(TapToPayState.Success)
                readerPrompt = null
            }
            is CardPaymentOutcome.Cancelled -> {
                setState(TapToPayState.Idle)
                readerPrompt = null
            }
            is CardPaymentOutcome.Failed -> {
                setState(TapToPayState.Failed(outcome.message))
                readerPrompt = null
            }
        }
        completion(outcome)
    }

    /**
     * Only the pending values are cleared. A connection that already succeeded keeps its connected
     * values.
     */
    internal fun failConnection(error: Throwable) {
        setState(TapToPayState.Failed(humanError(error)))
        pendingContextId = null
        pendingLoginToken = null
        pendingSimulatedReader = null
        // The field is cleared before resuming, so each waiter is resumed at most once, even if
        // success and failure both arrive.
        val continuation = connectionContinuation
        connectionContinuation = null
        // A waiter that was already cancelled is not resumed.
        if (continuation != null && continuation.isActive) {
            continuation.resumeWithException(error)
        }
    }

    internal fun succeedConnection() {
        val contextId = pendingContextId
        // Without a pending context, the previous connected values stay as they are, and only the
        // state and reader name are refreshed.
        if (contextId != null) {
            connectedContextId = contextId
            connectedLoginToken = pendingLoginToken
            connectedSimulatedReader = pendingSimulatedReader
            pendingContextId = null
            pendingLoginToken = null
            pendingSimulatedReader = null
        }
        setupDeclined = false
        setState(TapToPayState.Ready)
        connectedReaderName = "Tap to Pay"
        discoverCancelable = null
        val continuation = connectionContinuation
        connectionContinuation = null
        if (continuation != null && continuation.isActive) {
            continuation.resume(Unit)
        }
    }
}
