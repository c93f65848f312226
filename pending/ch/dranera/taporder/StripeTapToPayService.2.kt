package ch.dranera.taporder

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ch.dranera.taporder.core.AppPrefs
import com.stripe.stripeterminal.Terminal
import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.callable.Cancelable
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider
import com.stripe.stripeterminal.external.callable.DiscoveryListener
import com.stripe.stripeterminal.external.callable.OfflineListener
import com.stripe.stripeterminal.external.callable.TapToPayReaderListener
import com.stripe.stripeterminal.external.callable.TerminalListener
import com.stripe.stripeterminal.external.models.ConnectionStatus
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.TerminalException
import com.stripe.stripeterminal.log.LogLevel
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType

class StripeTapToPayService private constructor() : ConnectionTokenProvider, DiscoveryListener,
    TapToPayReaderListener, TerminalListener, OfflineListener {

    private var cardLookupCancelRequested = false
    private var cardLookupCancelable: Cancelable? = null
    private var cardLookupGeneration = 0
    private var chargeStarting = false
    private var connectTask: Deferred<Unit>? = null
    private var connectTaskGeneration = 0
    private var connectTaskLoginToken: String? = null
    private var connectedContextId: String? = null
    private var connectedLoginToken: String? = null
    private var connectedSimulatedReader: Boolean? = null
    private var connectionContinuation: CancellableContinuation<Unit>? = null
    private var discoverCancelable: Cancelable? = null
    private var isCardLookupRunning = false
    private var isPaymentRunning = false
    var lastCardPaymentIntentId: String? = null
        private set
    var lastCardReference: String? = null
        private set
    private var paymentCancelRequested = false
    private var paymentCancelable: Cancelable? = null
    private var pendingContextId: String? = null
    private var pendingLoginToken: String? = null
    private var pendingSimulatedReader: Boolean? = null
    private var prewarmTask: Job? = null
    /**
     * Volatile, so a write here is visible to any thread that reads it.
     */
    @Volatile
    private var sdkCredentialContextId: String? = null
    private var warmIntentTask: Job? = null
    private var warmedCents = 0
    private var warmedIntent: PaymentIntent? = null
    private var warmedReference: String? = null
    private var warmedSecret: String? = null

    /**
     * Main.immediate keeps the Compose state writes on the main thread. SupervisorJob keeps one
     * failing launch from cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    var state: TapToPayState by mutableStateOf(TapToPayState.Idle)
        private set
    var lastMessage: String? by mutableStateOf(null)
        private set
    var connectedReaderName: String? by mutableStateOf(null)
        internal set
    var locationId: String by mutableStateOf("")
        private set
    var configProgress: Float? by mutableStateOf(null)
        private set
    var readerPrompt: String? by mutableStateOf(null)
        private set
    var cardLookupState: CardLookupState by mutableStateOf(CardLookupState.Idle)
        private set
    var cardLookupHint: String? by mutableStateOf(null)
        private set
    var currentTestMode: Boolean = false
        private set

    /**
     * Persisted in AppPrefs and false until it is first set.
     */
    var setupDeclined: Boolean
        get() = AppPrefs.standard.getBoolean(setupDeclinedKey, false)
        set(value) {
            AppPrefs.standard.edit().putBoolean(setupDeclinedKey, value).apply()
        }

    private val isTerminalConnected: Boolean
        get() = Terminal.isInitialized()
            && Terminal.getInstance().connectionStatus == ConnectionStatus.CONNECTED

    /** Ob gegen den Simulated-Reader (ohne echten Reader) gearbeitet wird: nur in debuggable Builds. */
    private val useSimulatedReader: Boolean
        get() = isDebuggable

    fun configureTerminalIfNeeded() {
        // Terminal.init runs only once per process. An init failure is only logged, so Terminal
        // stays uninitialised and later isInitialized() checks keep skipping SDK calls.
        if (Terminal.isInitialized()) return
        try {
            Terminal.init(
                AppPrefs.context.applicationContext,
                LogLevel.NONE,
                this,
                this,
                this
            )
        } catch (error: TerminalException) {
            Log.w(TAG, "Terminal.init fehlgeschlagen: ${error.errorMessage}")
        } catch (error: Exception) {
            Log.w(TAG, "Terminal.init fehlgeschlagen: ${error.message}")
        }
    }

    /**
     * A connection counts only if it was made with the current login's token; a null stored token
     * never matches.
     */
    private val isConnectedForCurrentLogin: Boolean
        get() = isTerminalConnected
            && connectedLoginToken != null
            && connectedLoginToken == TapToPayContext.shared.token

    /**
     * Clearing the token makes isConnectedForCurrentLogin false without dropping the Terminal
     * connection itself.
     */
    fun loginContextCleared() {
        connectedLoginToken = null
    }

    /** Setzt die Verbindung zurück ([resetAfterCancellingDiscovery]), löscht die gecachten
     *  Reader-Credentials und vergisst den bisherigen Verbindungskontext. */
    private suspend fun resetForContextChange() {
        resetAfterCancellingDiscovery()
        // A failure to clear the credentials is logged and does not stop the reset, so the context
        // fields below are cleared in every case.
        if (Terminal.isInitialized()) {
            try {
                val result = Terminal.getInstance().clearCachedCredentials()
                if (!result.isSuccessful) {
                    Log.w(TAG, "clearCachedCredentials fehlgeschlagen: ${result.error?.errorMessage}")
                }
            } catch (error: TerminalException) {
                Log.w(TAG, "clearCachedCredentials fehlgeschlagen: ${error.errorMessage}")
            } catch (error: Exception) {
                Log.w(TAG, "clearCachedCredentials fehlgeschlagen: ${error.message}")
            }
        }
        connectedContextId = null
        connectedLoginToken = null
        sdkCredentialContextId = null
        pendingContextId = null
        pendingLoginToken = null
        connectedSimulatedReader = null
        pendingSimulatedReader = null
        connectedReaderName = null
    }

    // ── Kartenzahlung ────────────────────────────────────────────────────────

    fun charge(amount: Double, title: String?, reference: String?, completion: (CardPaymentOutcome) -> Unit) {
        // These are reset synchronously, before launching, so a cancel arriving while the
        // connection is still being set up already sees chargeStarting.
        lastCardPaymentIntentId = null
        lastCardReference = null
        paymentCancelRequested = false
        chargeStarting = true

        scope.launch {
            try {
                ensureConnected()
            } catch (error: Exception) {
                chargeStarting = false
                // A cancel requested during connection is reported as Cancelled even when the
                // connect error itself is not a cancellation.
                if (paymentCancelRequested || isCancellationError(error)) {
                    paymentCancelRequested = false
                    completion(CardPaymentOutcome.Cancelled)
                } else {
                    completion(CardPaymentOutcome.Failed(humanError(error)))
                }
                return@launch
            }
            // The connection succeeded but a cancel arrived meanwhile, so the charge stops before
            // any payment is processed.
            if (paymentCancelRequested) {
                chargeStarting = false
                paymentCancelRequested = false
                // Only Processing or Connecting fall back to Ready; any other state, such as
                // Failed, is left as it is.
                if (state == TapToPayState.Processing || state == TapToPayState.Connecting) {
                    state = TapToPayState.Ready
                }
                completion(CardPaymentOutcome.Cancelled)
                return@launch
            }
            processPayment(amount, title, reference, completion)
        }
    }

    /** Bricht den laufenden Kartenzahlvorgang ab. Das Ergebnis geht an den completion-Callback
     *  von [charge] als [CardPaymentOutcome.Cancelled]. */
    fun cancelCurrentPayment() {
        // The flag is only raised while a charge is starting or a payment is running, so a stray
        // cancel cannot abort the next charge.
        if (isPaymentRunning || chargeStarting) paymentCancelRequested = true
        // With nothing in flight, return without touching the reader prompt.
        if (!isPaymentRunning && !chargeStarting) return
        readerPrompt = "Zahlung wird abgebrochen …"
        // The handle is cleared before cancel() is called, so a repeated cancel never cancels the
        // same operation twice.
        paymentCancelable?.let {
            paymentCancelable = null
            // The SDK's result is ignored here; the caller learns the outcome through the
            // completion of charge as Cancelled.
            it.cancel(object : Callback {
                override fun onSuccess() {}
                override fun onFailure(e: TerminalException) {}
            })
        }
    }

    // ── Lifecycle ────────────────────────────────────────────────────────────

    /** Bricht eine laufende Zahlung und den laufenden Verbindungsaufbau ab und setzt danach die Verbindung zurück. */
    fun reset() {
        cancelCurrentPayment()
        readerPrompt = null
        // Drops the pending connect task and advances its generation counter before the discovery
        // reset is launched.
        connectTaskGeneration++
        connectTask = null
        connectTaskLoginToken = null
        scope.launch {
            resetAfterCancellingDiscovery()
        }
    }

    /**
     * Identical to reset().
     */
    fun disconnect() = reset()

    fun fail(message: String) {
        state = TapToPayState.Failed(message)
    }

    companion object {
        const val walletTopupReferencePrefix = "wallet_topup:"
        /**
         * Single shared instance; the constructor is private.
         */
        val shared = StripeTapToPayService()
        private const val TAG = "StripeTerminal"
        private const val connectionTokenURL = "https://pos-backend.example/stripe/connection_token.php"
        private const val paymentIntentURL = "https://pos-backend.example/stripe/create_payment_intent.php"
        private const val depositRefundURL = "https://pos-backend.example/stripe/deposit_refund.php"
        private const val cardRefURL = "https://pos-backend.example/stripe/card_ref.php"
        private const val cardContextURL = "https://pos-backend.example/stripe/card_context.php"
        private const val cardLookupURL = "https://pos-backend.example/stripe/card_lookup.php"
        private const val setupDeclinedKey = "ttp.setupDeclined"
        const val errorDomain = "StripeTapToPayService"
        private const val NSURLErrorTimedOut = -1001
        private val formMediaType: MediaType = "application/x-www-form-urlencoded".toMediaType()
    }
}
