/*
 * Drives Tap to Pay card payments through the Stripe Terminal SDK and form-posting backend
 * endpoints, keeping Compose state that the UI observes. A charge runs ensureConnected, which
 * shares one connect task per login and runs performConnect: fetch the card context, reset on a
 * context or reader-kind change, then discover and connect. processPayment then reuses a matching
 * prewarmed intent or creates one, collects the card and confirms. Card lookup, deposit refunds
 * and card-reference reports are further backend flows. SDK callbacks mostly relaunch on a
 * main-thread scope before touching shared fields, and generation counters let reset and newer
 * calls invalidate work still in flight.
 */
package ch.dranera.taporder

import android.content.pm.ApplicationInfo
import android.os.Build
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ch.dranera.taporder.core.AppPrefs
import ch.dranera.taporder.core.HttpClients
import ch.dranera.taporder.core.anyList
import ch.dranera.taporder.core.array
import ch.dranera.taporder.core.dicts
import ch.dranera.taporder.core.jsonArrayOf
import ch.dranera.taporder.core.string
import ch.dranera.taporder.core.value
import com.stripe.stripeterminal.Terminal
import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.callable.Cancelable
import com.stripe.stripeterminal.external.callable.ConnectionTokenCallback
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider
import com.stripe.stripeterminal.external.callable.DiscoveryListener
import com.stripe.stripeterminal.external.callable.OfflineListener
import com.stripe.stripeterminal.external.callable.PaymentIntentCallback
import com.stripe.stripeterminal.external.callable.SetupIntentCallback
import com.stripe.stripeterminal.external.callable.TapToPayReaderListener
import com.stripe.stripeterminal.external.callable.TerminalListener
import com.stripe.stripeterminal.external.models.AllowRedisplay
import com.stripe.stripeterminal.external.models.CollectPaymentIntentConfiguration
import com.stripe.stripeterminal.external.models.CollectSetupIntentConfiguration
import com.stripe.stripeterminal.external.models.ConnectionConfiguration
import com.stripe.stripeterminal.external.models.ConnectionStatus
import com.stripe.stripeterminal.external.models.ConnectionTokenException
import com.stripe.stripeterminal.external.models.DeviceType
import com.stripe.stripeterminal.external.models.DisconnectReason
import com.stripe.stripeterminal.external.models.DiscoveryConfiguration
import com.stripe.stripeterminal.external.models.LocaleConfig
import com.stripe.stripeterminal.external.models.OfflineStatus
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.PaymentStatus
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.SetupIntent
import com.stripe.stripeterminal.external.models.TapUseCase
import com.stripe.stripeterminal.external.models.TerminalErrorCode
import com.stripe.stripeterminal.external.models.TerminalException
import com.stripe.stripeterminal.log.LogLevel
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Uppercase hex digits used by ttpURLEncode for the two characters after each percent sign.
 */
private val HEX_DIGITS = "0123456789ABCDEF".toCharArray()

/**
 * Maps "" to null so a blank value can fall through an elvis chain, as in the refund error
 * message.
 */
internal fun String.nonEmpty(): String? = if (isEmpty()) null else this

/**
 * Percent-encodes the UTF-8 bytes of s for form bodies, keeping only letters, digits and "-._~".
 * Space becomes "%20", not "+", so "a b" gives "a%20b" and "ä" (bytes C3 A4) gives "%C3%A4".
 */
fun ttpURLEncode(s: String): String {
    val bytes = s.toByteArray(Charsets.UTF_8)
    val sb = StringBuilder(bytes.size * 3)
    for (b in bytes) {
        // Bytes are signed in Kotlin, so masking with 0xFF maps -61 to 195; without it, non-ASCII
        // bytes would index the table with negative values.
        val c = b.toInt() and 0xFF
        val isUnreserved =
            c in 'A'.code..'Z'.code ||
                c in 'a'.code..'z'.code ||
                c in '0'.code..'9'.code ||
                c == '-'.code || c == '.'.code || c == '_'.code || c == '~'.code
        if (isUnreserved) sb.append(c.toChar())
        else {
            sb.append('%')
            // High nibble first, then low nibble: 195 is 0xC3 and gives "C" then "3".
            sb.append(HEX_DIGITS[(c shr 4) and 0x0F])
            sb.append(HEX_DIGITS[c and 0x0F])
        }
    }
    return sb.toString()
}

/**
 * Tap&Order Stripe Terminal (Tap to Pay) manager.
 *
 * Owns the Terminal-SDK connection and exposes a small state machine
 * that the UI observes.
 */
class StripeTapToPayService private constructor() : ConnectionTokenProvider, DiscoveryListener,
    TapToPayReaderListener, TerminalListener, OfflineListener {

    /**
     * Set by cancelCardLookup and checked at each checkpoint of lookupCard; reset to false when a
     * new lookup starts.
     */
    private var cardLookupCancelRequested = false
    /**
     * Reader collection handle for the running lookup; whoever cancels sets it to null first, so
     * it is cancelled only once.
     */
    internal var cardLookupCancelable: Cancelable? = null
    /**
     * Raised by each lookup and by resetCardLookup; setCardLookupState drops updates from a lookup
     * whose generation is no longer current.
     */
    private var cardLookupGeneration = 0
    /**
     * True from charge() until processPayment starts or charge exits early, so
     * cancelCurrentPayment can record a cancel while the connection is still being built.
     */
    private var chargeStarting = false
    /** In-flight connect task, shared by concurrent callers. */
    private var connectTask: Deferred<Unit>? = null
    /**
     * Raised for each new connect task and by reset(). performConnect throws a cancellation when
     * it sees a different value at a checkpoint, and a finished task clears connectTask only while
     * its generation is still current.
     */
    private var connectTaskGeneration = 0
    /**
     * Login token the current connectTask was started for; only callers with the same token may
     * join it.
     */
    private var connectTaskLoginToken: String? = null
    /** Context of the currently connected reader. */
    private var connectedContextId: String? = null
    /**
     * Login token under which the reader was connected; isConnectedForCurrentLogin compares it
     * with the current login so a reader is never reused across logins.
     */
    private var connectedLoginToken: String? = null
    /**
     * Whether the connected reader was simulated; a mismatch with useSimulatedReader makes
     * performConnect reset before reconnecting.
     */
    private var connectedSimulatedReader: Boolean? = null
    /**
     * The suspended performConnect waiting for discovery and connect. succeedConnection,
     * failConnection and resetAfterCancellingDiscovery set it to null before resuming it, so it is
     * resumed at most once.
     */
    internal var connectionContinuation: CancellableContinuation<Unit>? = null
    /**
     * Discovery handle kept so resetAfterCancellingDiscovery can cancel a discovery still running.
     */
    internal var discoverCancelable: Cancelable? = null
    /**
     * Guards lookupCard against a second concurrent run and makes onPaymentStatusChange ignore SDK
     * status changes caused by the lookup.
     */
    private var isCardLookupRunning = false
    /**
     * True from the start of processPayment until finish().
     */
    private var isPaymentRunning = false
    /**
     * Confirmed intent id of the last card payment, set only on success. It is consumed once by
     * reportCardReference(orderId) or takeLastCardPaymentIntentId.
     */
    var lastCardPaymentIntentId: String? = null
        private set
    var lastCardReference: String? = null
        private set
    // User hat Abbruch ausgelöst — die anschließende PaymentExceptions
    // wird als "Cancelled" statt "Fehler" gemeldet.
    var paymentCancelRequested = false
    /**
     * Collect handle of the running payment; cancelCurrentPayment and the continuation's
     * cancellation hook null it before calling cancel.
     */
    var paymentCancelable: Cancelable? = null
    /**
     * Captured by performConnect before discovery and moved to the connected* fields by
     * succeedConnection; failConnection and resets clear them.
     */
    internal var pendingContextId: String? = null
    internal var pendingLoginToken: String? = null
    internal var pendingSimulatedReader: Boolean? = null
    /**
     * Background connect started by prewarmConnectionIfNeeded; an active task blocks starting
     * another.
     */
    private var prewarmTask: Job? = null
    @Volatile
    private var sdkCredentialContextId: String? = null
    // Vorgewärmter Zahlvorgang, gültig nur für Betrag und Referenz, für die er erzeugt wurde.
    private var warmIntentTask: Job? = null
    /**
     * Cents and reference identify the prewarmed intent; secret and intent are used only when both
     * match the charge exactly. Zero cents with a null reference means nothing is warmed.
     */
    private var warmedCents = 0
    private var warmedIntent: PaymentIntent? = null
    private var warmedReference: String? = null
    private var warmedSecret: String? = null

    /**
     * Main.immediate keeps state changes on the main thread, and SupervisorJob keeps one failed
     * child from cancelling the others. The service's non-volatile fields rely on being touched
     * here.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Main status observed by the UI; payment, connect, lookup and SDK status callbacks all write
     * it.
     */
    var state: TapToPayState by mutableStateOf(TapToPayState.Idle)
        private set
    var lastMessage: String? by mutableStateOf(null)
        private set
    var connectedReaderName: String? by mutableStateOf(null)
        internal set
    /**
     * Set from the card context in performConnect, trimmed by ensureLocationIdLoaded, and used as
     * the Pay location when connecting a discovered reader.
     */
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
    /**
     * Test-mode flag of the last fetched card context.
     */
    var currentTestMode: Boolean = false
        private set

    /**
     * Persisted in AppPrefs so it survives restarts. While true, prewarmConnectionIfNeeded does
     * nothing; setupNow and succeedConnection reset it.
     */
    var setupDeclined: Boolean
        get() = AppPrefs.standard.getBoolean(setupDeclinedKey, false)
        set(value) {
            AppPrefs.standard.edit().putBoolean(setupDeclinedKey, value).apply()
        }

    /**
     * False before Terminal.init succeeds, so it is safe to read before getInstance() would be
     * valid.
     */
    private val isTerminalConnected: Boolean
        get() = Terminal.isInitialized()
            && Terminal.getInstance().connectionStatus == ConnectionStatus.CONNECTED

    /** Ob gegen den Simulated-Reader (ohne echten Reader) gearbeitet wird: nur in debuggable Builds. */
    private val useSimulatedReader: Boolean
        get() = isDebuggable

    /**
     * Does nothing once the SDK is initialized. The service itself is passed as token provider,
     * terminal listener and offline listener. Failures are only logged, so callers must check
     * Terminal.isInitialized() afterwards, as ensureConnected does.
     */
    fun configureTerminalIfNeeded() {
        if (Terminal.isInitialized()) return
        try {
            Terminal.init(
                AppPrefs.context.applicationContext,
                LogLevel.NONE,
                this,
                this,
                this,
                LocaleConfig.CardLanguagePreferenceIfAvailable
            )
        } catch (error: TerminalException) {
            Log.w(TAG, "Terminal.init fehlgeschlagen: ${error.errorMessage}")
        } catch (error: Exception) {
            Log.w(TAG, "Terminal.init fehlgeschlagen: ${error.message}")
        }
    }

    /**
     * A reader connected under another login, or with no recorded login, counts as not connected.
     */
    private val isConnectedForCurrentLogin: Boolean
        get() = isTerminalConnected
            && connectedLoginToken != null
            && connectedLoginToken == TapToPayContext.shared.token

    /**
     * Only forgets the login; the reader stays connected, but the next ensureConnected no longer
     * reuses it and runs performConnect.
     */
    fun loginContextCleared() {
        connectedLoginToken = null
    }

    /** Setzt die Verbindung zurück ([resetAfterCancellingDiscovery]), löscht die gecachten
     *  Reader-Credentials und vergisst den bisherigen Verbindungskontext. */
    private suspend fun resetForContextChange() {
        // The reader is disconnected before the cached credentials are cleared, so the next
        // connection token is fetched for the new context.
        resetAfterCancellingDiscovery()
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
        // Clearing every context field makes the next performConnect treat the reader as foreign
        // and start discovery from scratch.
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
        // The previous payment's reference is dropped at once, so it cannot be reported for this
        // order if the charge fails.
        lastCardPaymentIntentId = null
        lastCardReference = null
        paymentCancelRequested = false
        // Marks the window before processPayment, in which cancelCurrentPayment only records the
        // cancel request.
        chargeStarting = true

        scope.launch {
            try {
                ensureConnected()
            } catch (error: Exception) {
                chargeStarting = false
                // A cancel during connecting reports Cancelled even when the connect failed for
                // another reason.
                if (paymentCancelRequested || isCancellationError(error)) {
                    paymentCancelRequested = false
                    completion(CardPaymentOutcome.Cancelled)
                } else {
                    completion(CardPaymentOutcome.Failed(humanError(error)))
                }
                return@launch
            }
            // The connection succeeded, but the user cancelled meanwhile, so no payment is
            // started.
            if (paymentCancelRequested) {
                chargeStarting = false
                paymentCancelRequested = false
                // The reader is connected at this point, so a busy state falls back to Ready
                // rather than Idle.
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
        // A cancel is recorded only while a charge is starting or running; otherwise the call does
        // nothing at all.
        if (isPaymentRunning || chargeStarting) paymentCancelRequested = true
        if (!isPaymentRunning && !chargeStarting) return
        readerPrompt = "Zahlung wird abgebrochen …"
        // The handle is nulled before cancel so the collect continuation's own cancel hook does
        // not cancel it a second time. Without a handle, processPayment sees the flag before
        // collecting.
        paymentCancelable?.let {
            paymentCancelable = null
            it.cancel(object : Callback {
                override fun onSuccess() {}
                override fun onFailure(e: TerminalException) {}
            })
        }
    }

    // ── Lifecycle ────────────────────────────────────────────────────────────

    /** Bricht eine laufende Zahlung und den laufenden Verbindungsaufbau ab und setzt danach die Verbindung zurück. */
    fun reset() {
        // reset() first stops any payment, then makes the connect task stale.
        cancelCurrentPayment()
        readerPrompt = null
        // Bumping the generation makes an in-flight performConnect throw at its next checkpoint,
        // and keeps its finally from clearing a newer task.
        connectTaskGeneration++
        connectTask = null
        connectTaskLoginToken = null
        // Runs later on the scope; it cancels discovery, disconnects and resumes a waiting
        // performConnect with a cancellation.
        scope.launch {
            resetAfterCancellingDiscovery()
        }
    }

    fun disconnect() = reset()

    fun fail(message: String) {
        state = TapToPayState.Failed(message)
    }

    private var discoveryTask: Cancelable? = null
    @Volatile private var connectionStarted = false

    /**
     * Result of the card-context endpoint. contextId identifies the backend context, and a change
     * in it forces the reader and credentials to be reset.
     */
    data class CardContext(
        val locationId: String,
        val ready: Boolean,
        val termsAccepted: Boolean,
        val testMode: Boolean,
        val contextId: String
    )

    /**
     * Backend response that starts a card lookup: the intent to read with, whether it is a setup
     * intent, and the redisplay setting for setup collection.
     */
    private data class CardLookupStart(
        val clientSecret: String,
        val intentId: String,
        val isSetup: Boolean,
        val allowRedisplay: AllowRedisplay
    )

    /// Stellt die Betriebsbereitschaft aktiv her.
    fun setupNow() {
        /**
         * An explicit setup clears the declined flag so background prewarming works again.
         */
        setupDeclined = false
        configureTerminalIfNeeded()
        TapToPayLocation.shared.prepare()
        /**
         * A payment or connect in progress is left alone.
         */
        if (state == TapToPayState.Processing || state == TapToPayState.Connecting) { return }
        if (isConnectedForCurrentLogin) {
            connectedReaderName = "Tap to Pay"
            state = TapToPayState.Ready
            return
        }
        /**
         * Unlike prewarming, a failure here is shown as Failed with a readable message.
         */
        scope.launch {
            state = TapToPayState.Connecting
            try {
                ensureConnected()
            } catch (e: Exception) {
                configProgress = null
                state = TapToPayState.Failed(humanError(e))
            }
        }
    }

    /// Bereitet den Zahlungsvorgang vor: Der Standort wird vorbereitet,
    /// und ohne Verbindung beginnt still der Verbindungsaufbau.
    fun prepareForPayment() {
        // Location is prepared even when already connected; the connect path later refuses to run
        // without authorization.
        TapToPayLocation.shared.prepare()
        // Ein zuvor vorgewärmter Zahlvorgang darf nie für eine andere Bestellung verwendet werden.
        verwirfVorgewaermtenZahlvorgang()
        lastCardPaymentIntentId = null
        lastCardReference = null
        val connected = isConnectedForCurrentLogin
        // Only the completion screens are left; other states such as Processing stay as they are.
        if (state is TapToPayState.Success || state is TapToPayState.Failed) {
            lastMessage = null
            configProgress = null
            // Nur raus aus dem Abschlussbildschirm — ohne Verbindung ist das Ziel
            // ehrlich „Start“, nicht ein vorgetäuschtes „Bereit“.
            state = if (connected) TapToPayState.Ready else TapToPayState.Idle
        }
        // May only initialize the SDK on the first call; a later call then builds the connection.
        prewarmConnectionIfNeeded()
    }

    /// Erzeugt die Zahlungsabsicht (Payment Intent) für Betrag und Referenz vorab im Hintergrund.
    fun prewarmPaymentIntent(amount: Double, reference: String) {
        // Rounds instead of truncating: 19.99 * 100 is 1998.999… in floating point and rounds to
        // 1999.
        val cents = (amount * 100).roundToInt()
        // Zero or negative amounts are never prewarmed; for example, 0.004 rounds to 0.
        if (cents <= 0) return
        // Für denselben Betrag und dieselbe Referenz liegt bereits ein vorgewärmter
        // Zahlvorgang bereit oder wird gerade erzeugt.
        if (
            warmedCents == cents && warmedReference == reference &&
            (warmedSecret != null || warmIntentTask != null)
        ) { return }
        // No prewarming while a payment is running, since a payment clears the warmed state when
        // it starts.
        if (state == TapToPayState.Processing || isPaymentRunning) { return }
        val ctx = TapToPayContext.shared
        if (ctx.token.isNullOrEmpty()) { return }
        // Ein früher vorbereiteter Zahlvorgang wird für den neuen Betrag verworfen.
        warmIntentTask?.cancel()
        // The key is set before the task starts, so the task can tell after each suspension
        // whether it has been replaced.
        warmedIntent = null
        warmedSecret = null
        warmedCents = cents
        warmedReference = reference
        // Started lazily and only after assignment, so warmIntentTask already points to this job
        // when its body runs on Main.immediate and the identity check in finally holds.
        warmIntentTask = scope.launch(start = CoroutineStart.LAZY) {
            try {
                val secret = createRemotePaymentIntent(cents, reference)
                // A newer prewarm or a payment may have replaced the key while the intent was
                // being created; the result is then dropped.
                if (warmedCents != cents || warmedReference != reference) { return@launch }
                warmedSecret = secret
                // A failed retrieval keeps only the secret; processPayment then retrieves the
                // intent itself.
                val retrievedIntent = try {
                    retrievePaymentIntent(secret)
                } catch (error: Exception) {
                    // Ohne abgerufenes Objekt bleibt zumindest der Geheimwert vorgewärmt.
                    null
                }
                if (
                    retrievedIntent != null &&
                    warmedCents == cents &&
                    warmedReference == reference
                ) {
                    warmedIntent = retrievedIntent
                }
            } catch (error: Exception) {
                // Ein Hintergrundfehler wird verworfen; der vorgewärmte Stand wird zurückgesetzt.
                if (warmedCents == cents && warmedReference == reference) {
                    // Reset only if this task still owns the key, so a newer prewarm's state
                    // survives.
                    warmedSecret = null
                    warmedCents = 0
                    warmedReference = null
                }
            } finally {
                // Clears the handle only if it is still this job, not one that replaced it.
                if (warmIntentTask === coroutineContext[Job]) { warmIntentTask = null }
            }
        }
        warmIntentTask?.start()
    }

    /**
     * Cancels a running prewarm and forgets every warmed value; used before each payment and when
     * preparing a new payment screen.
     */
    private fun verwirfVorgewaermtenZahlvorgang() {
        warmIntentTask?.cancel()
        warmIntentTask = null
        warmedIntent = null
        warmedSecret = null
        warmedCents = 0
        warmedReference = null
    }

    /// Baut die Bereitschaft des Geräts im Hintergrund auf.
    /// Ein laufender oder abgebrochener Einrichtungsversuch darf dabei nicht wiederholt werden.
    fun prewarmConnectionIfNeeded() {
        // Background prewarming never interrupts a payment and never retries after the user
        // declined setup.
        if (state == TapToPayState.Processing || setupDeclined) { return }
        if (prewarmTask?.isActive == true) { return }
        // Ohne initialisiertes Terminal wird zuerst nur die Konfiguration angestossen.
        if (!Terminal.isInitialized()) {
            // The first call only initializes the SDK and returns; a later call does the
            // connecting.
            configureTerminalIfNeeded()
            return
        }
        // Ohne Verbindung wird sie im Hintergrund aufgebaut; bereits verbunden wird nur
        // der „Bereit“-Status gesetzt.
        if (!isConnectedForCurrentLogin) {
            // Failures are swallowed here, so background prewarming never shows a Failed state.
            prewarmTask = scope.launch {
                try {
                    try {
                        ensureConnected()
                    } catch (e: Exception) {
                        // Falls back to Idle unless a payment has started or another caller has
                        // connected meanwhile.
                        if (state != TapToPayState.Processing && !isConnectedForCurrentLogin) {
                            configProgress = null
                            state = TapToPayState.Idle
                        }
                    }
                } finally {
                    prewarmTask = null
                }
            }
            return
        }
        // Already connected for this login, so only the displayed state is refreshed.
        connectedReaderName = "Tap to Pay"
        if (state != TapToPayState.Processing) { state = TapToPayState.Ready }
    }

    /**
     * Connect once, and let one caller own the connect task. Concurrent callers
     * await the same task instead of spawning parallel discovery/connect work.
     */
    @Throws(TapToPayError.Network::class, TapToPayError.OsVersionNotSupported::class)
    internal suspend fun ensureConnected() {
        // Initialization is attempted first, so the OS version can be blamed only when the SDK
        // could not start.
        configureTerminalIfNeeded()
        if (!Terminal.isInitialized()) {
            // A device below Android 13 gets the specific unsupported error rather than a generic
            // network error.
            if (!isOsSupported) {
                throw TapToPayError.OsVersionNotSupported
            }
            throw TapToPayError.Network("Stripe Terminal konnte nicht initialisiert werden.")
        }

        // An existing reader may only be reused within the login that connected it.
        if (isConnectedForCurrentLogin && locationId.trim().isNotEmpty()) {
            // The fast path also needs a non-blank location id; without it, performConnect runs to
            // load one.
            connectedReaderName = "Tap to Pay"
            if (state != TapToPayState.Processing) state = TapToPayState.Ready
            return
        }

        // Reuse a connect task only inside the same login. A leftover task from
        // an old login is awaited first and then replaced by a fresh one.
        connectTask?.let { task ->
            if (connectTaskLoginToken == TapToPayContext.shared.token) {
                // Same login: this caller waits for the shared task, and its exception, if any,
                // reaches every waiting caller.
                task.await()
                return
            }
            // A task from an older login is awaited so its reader work finishes, and its error is
            // ignored.
            try { task.await() } catch (_: Exception) { /* stale task — will be replaced */ }
            // Another caller may have started a task for the current login while this one waited;
            // this caller joins it.
            if (connectTask != null && connectTaskLoginToken == TapToPayContext.shared.token) {
                connectTask?.await()
                return
            }
            // The old task may have left a reader connected for this login, which needs no new
            // task.
            if (isConnectedForCurrentLogin && locationId.trim().isNotEmpty()) {
                connectedReaderName = "Tap to Pay"
                if (state != TapToPayState.Processing) state = TapToPayState.Ready
                return
            }
        }

        // The new generation is recorded before the task exists, so reset() can invalidate it from
        // then on.
        val generation = connectTaskGeneration + 1
        connectTaskGeneration = generation
        // The task clears itself when it ends, unless a newer task has replaced it.
        val task = scope.async(start = CoroutineStart.LAZY) {
            // Started lazily below, after connectTask and its token are stored, so the finally
            // clause can never run before this task is registered.
            try {
                performConnect(generation)
            } finally {
                // A reset or a newer task raised the generation; that task's fields are left in
                // place.
                if (connectTaskGeneration == generation) {
                    connectTask = null
                    connectTaskLoginToken = null
                }
            }
        }
        connectTask = task
        connectTaskLoginToken = TapToPayContext.shared.token
        // The task belongs to the service scope, so cancelling a waiting caller does not cancel
        // the connect for other callers.
        task.await()
    }

    /** Connect/reconnect the Tap to Pay reader for the current context. */
    private suspend fun performConnect(generation: Int) {
        // Captured before any suspension, so the reader is bound to the login that started the
        // connect even if the login changes meanwhile.
        val tokenAtStart = TapToPayContext.shared.token
        // Refresh the context first, then forget the reader if the context
        // changed before reconnecting.
        val context = fetchCardContext()
        // reset() or a newer task raised the generation while the context was being fetched.
        if (connectTaskGeneration != generation) throw cancellationError()

        currentTestMode = context.testMode
        // The SDK holds credentials for another context; a null recorded id means no token has
        // been fetched yet, which does not count as a change.
        val contextChanged = sdkCredentialContextId != null && sdkCredentialContextId != context.contextId
        // A connected reader belongs to another context or is of the wrong kind, simulated versus
        // real.
        val readerContextChanged = Terminal.getInstance().connectionStatus == ConnectionStatus.CONNECTED &&
            (connectedContextId != context.contextId ||
                (connectedSimulatedReader != null && connectedSimulatedReader != useSimulatedReader))
        if (contextChanged || readerContextChanged) {
            // Refuse to destroy a live reader mid-charge.
            if (state == TapToPayState.Processing) throw TapToPayError.Network("Zahlung läuft noch.")
            // Disconnects, clears cached credentials and forgets every recorded context.
            resetForContextChange()
        }

        // The message lambda of check runs only when the context is not ready; it throws
        // CardNotReady itself, so callers see that error instead of an IllegalStateException.
        check(context.ready) { throw TapToPayError.CardNotReady }

        // Stored before validation; ensureLocationIdLoaded trims it or throws MissingLocationId
        // when blank.
        this.locationId = context.locationId
        ensureLocationIdLoaded()

        // The same context's reader is still connected, so it is adopted for the current login
        // without reconnecting.
        if (Terminal.getInstance().connectionStatus == ConnectionStatus.CONNECTED &&
            connectedContextId == context.contextId) {
            connectedLoginToken = tokenAtStart
            connectedReaderName = "Tap to Pay"
            if (state != TapToPayState.Processing) state = TapToPayState.Ready
            return
        }

        // Still not usable — a payment must not be disturbed and no connected
        // reader must remain for another context.
        if (state == TapToPayState.Processing) throw TapToPayError.Network("Zahlung läuft noch.")
        // Stale discovery or a foreign reader is cleared before discovery starts; any earlier
        // waiting continuation is resumed with a cancellation.
        resetAfterCancellingDiscovery()
        // The reset suspended, so the generation is checked again.
        if (connectTaskGeneration != generation) throw cancellationError()

        // check's lambda throws the specific OS error instead of an IllegalStateException.
        check(isOsSupported) { throw TapToPayError.OsVersionNotSupported }

        // Discover a simulated reader when configured to.
        val useSim = useSimulatedReader
        // Debuggable builds discover a simulated reader; other builds discover the device itself.
        val config = DiscoveryConfiguration.TapToPayDiscoveryConfiguration(isSimulated = useSim)
        val support = Terminal.getInstance().supportsReadersOfType(
            DeviceType.TAP_TO_PAY_DEVICE,
            config,
        )
        // The SDK's own reason is preferred; without one, NoReaderDiscovered is thrown.
        check(support.isSupported) {
            throw support.error ?: TapToPayError.NoReaderDiscovered
        }
        // Permission and location services are checked before discovery starts, so a readable
        // message is shown before the SDK gets involved.
        if (!TapToPayLocation.shared.isAuthorized) {
            throw TapToPayError.Network(
                "Für Tap to Pay wird die Standortfreigabe benötigt. Bitte den Standortzugriff erlauben (Einstellungen › Apps › Tap&Order › Berechtigungen)."
            )
        }
        if (!TapToPayLocation.shared.isLocationServicesEnabled) {
            throw TapToPayError.Network(
                "Für Tap to Pay müssen die Standortdienste eingeschaltet sein (Einstellungen › Standort)."
            )
        }

        // Recorded before discovery so succeedConnection can move them into the connected fields
        // when the reader connects.
        pendingContextId = context.contextId
        pendingLoginToken = tokenAtStart
        pendingSimulatedReader = useSim
        state = TapToPayState.Connecting

        // Suspends until succeedConnection, failConnection or resetAfterCancellingDiscovery
        // resumes the stored continuation. Discovered readers arrive in onUpdateDiscoveredReaders,
        // which connects the first one.
        suspendCancellableCoroutine<Unit> { cont ->
            connectionContinuation = cont
            try {
                // Discovery gets its own configuration instance.
                val discoveryConfig = DiscoveryConfiguration.TapToPayDiscoveryConfiguration(isSimulated = useSim)
                // The handle is kept so a reset can cancel discovery while it is running.
                discoverCancelable = Terminal.getInstance().discoverReaders(
                    discoveryConfig,
                    this,
                    object : Callback {
                        // Discovery callbacks arrive on SDK threads and are moved onto the main
                        // scope before any state is touched.
                        override fun onSuccess() {
                            scope.launch { performConnectSuccess() }
                        }

                        override fun onFailure(e: TerminalException) {
                            scope.launch { performConnectFailure(cont, e) }
                        }
                    },
                )
            } catch (e: Exception) {
                // A synchronous throw from discoverReaders ends the wait at once with that error.
                connectionContinuation = null
                if (cont.isActive) cont.resumeWithException(e)
            }
        }
    }

    /**
     * Trims in place, so "  L1 " is stored as "L1"; a value that is blank after trimming throws.
     */
    @Throws(TapToPayError.MissingLocationId::class)
    private fun ensureLocationIdLoaded() {
        val trimmed = locationId.trim()
        if (trimmed.isEmpty()) throw TapToPayError.MissingLocationId
        if (locationId != trimmed) locationId = trimmed
    }

    /**
     * Posts the login token and maps the answer to a CardContext. A 401 becomes Unauthorized,
     * other non-2xx answers become Network errors with the server's message, and I/O errors become
     * Network errors as well.
     */
    private suspend fun fetchCardContext(): CardContext = try {
        val token = TapToPayContext.shared.token
        // An empty token is rejected before any request is made.
        if (token.isNullOrEmpty()) throw TapToPayError.MissingLoginToken
        val req = Request.Builder()
            .url("https://api.merchant-backend.example/stripe/card_context.php")
            .header("Content-Type", "application/x-www-form-urlencoded")
            .post(("token=" + ttpURLEncode(token)).toRequestBody(formMediaType))
            .build()
        // execute() blocks, so it runs on the IO dispatcher; the call gives up after 20 seconds.
        val result = withContext(Dispatchers.IO) {
            clientWithTimeout(20).newCall(req).execute().use { resp ->
                Pair(resp.code, resp.body?.string() ?: "")
            }
        }
        val (code, text) = result
        // An unparsable body becomes an empty object, so a 2xx response yields defaults: ready
        // false, which later fails with CardNotReady.
        val json = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
        when {
            code == 401 -> throw TapToPayError.Unauthorized
            code !in 200..299 -> throw TapToPayError.Network(json.string("message") ?: "Serverfehler ($code).")
            else -> CardContext(
                locationId = json.string("location_id").orEmpty(),
                ready = json.optBoolean("ready", false),
                termsAccepted = json.optBoolean("terms_accepted", false),
                testMode = json.optBoolean("test_mode", false),
                contextId = json.string("context_id").orEmpty()
            )
        }
    } catch (e: TapToPayError) {
        // TapToPayError passes through unchanged and is never wrapped by the IOException branch.
        throw e
    } catch (e: IOException) {
        throw TapToPayError.Network(e.message ?: "Ungültige Antwort vom Server.")
    }

    /**
     * Asks the backend for a payment intent for amountCents and returns its client secret. 401
     * becomes Unauthorized, 409 CardNotReady, other non-2xx answers or a missing secret become
     * Network errors.
     */
    private suspend fun createRemotePaymentIntent(amountCents: Int, clientRef: String?): String =
        try {
            val token = TapToPayContext.shared.token
            if (token.isNullOrEmpty()) throw TapToPayError.MissingLoginToken

            var body = "token=" + ttpURLEncode(token) + "&amount=" + amountCents
            val ref = clientRef
            if (!ref.isNullOrEmpty()) {
                body += "&client_ref=" + ttpURLEncode(ref)
                // References starting with "wallet_topup:" also send purpose=wallet_topup; for
                // example, "wallet_topup:7" does, and "A-17" does not.
                if (isWalletTopupReference(ref)) body += "&purpose=wallet_topup"
            }

            val req = Request.Builder()
                .url("https://api.merchant-backend.example/stripe/create_payment_intent.php")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .post(body.toRequestBody(formMediaType))
                .build()
            // Blocking call on the IO dispatcher with a 30-second limit for the whole call.
            val result = withContext(Dispatchers.IO) {
                clientWithTimeout(30).newCall(req).execute().use { resp ->
                    Pair(resp.code, resp.body?.string() ?: "")
                }
            }
            val (code, text) = result
            val json = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
            when {
                code == 401 -> throw TapToPayError.Unauthorized
                code == 409 -> throw TapToPayError.CardNotReady
                code !in 200..299 -> throw TapToPayError.Network(json.string("message") ?: "Serverfehler ($code).")
            }
            val secret = json.string("client_secret").orEmpty()
            // A 2xx answer without client_secret is a failure, because the reader cannot retrieve
            // an intent without it.
            if (secret.isEmpty()) throw TapToPayError.Network("Kein client_secret erhalten.")
            secret
        } catch (e: TapToPayError) {
            throw e
        } catch (e: IOException) {
            throw TapToPayError.Network(e.message ?: "Ungültige Antwort vom Server.")
        }

    /**
     * newBuilder shares the shared client's connection pool and dispatcher; callTimeout bounds the
     * whole call, including redirects and reading the body.
     */
    private fun clientWithTimeout(seconds: Long): OkHttpClient =
        HttpClients.shared.newBuilder()
            .callTimeout(seconds, TimeUnit.SECONDS)
            .build()

    /**
     * Posts the login token to the connection-token endpoint and hands the
     * outcome to [completion] asynchronously.
     */
    private fun requestConnectionTokenPayload(completion: (Result<JSONObject>) -> Unit) {
        // A missing login is sent as an empty token and left for the server to reject.
        val ctx = TapToPayContext.shared
        val token = ctx.token ?: ""
        val endpoint = "https://api.merchant-backend.example/stripe/connection_token.php"
        val body = "token=" + ttpURLEncode(token)
        val req = Request.Builder()
            .url(endpoint)
            .header("Content-Type", "application/x-www-form-urlencoded")
            .post(body.toRequestBody(formMediaType))
            .build()
        // Asynchronous, because the SDK asks for tokens through a callback; both methods below run
        // on an OkHttp thread.
        clientWithTimeout(20).newCall(req).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                completion(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                response.use { resp ->
                    val text = resp.body?.string() ?: ""
                    val json = try { JSONObject(text) } catch (e: Exception) { null }
                    // Success needs both a 2xx status and a JSON body; in every other case only
                    // the status code reaches the caller.
                    if (resp.isSuccessful && json != null) {
                        completion(Result.success(json))
                    } else {
                        completion(
                            Result.failure(IOException("Connection token request to $endpoint failed (${resp.code})."))
                        )
                    }
                }
            }
        })
    }

    // Löst den echten Zahlvorgang auf dem Terminal aus
    // Es wird ein stripeintent erzeugt welches bezahlt werden muss und dann expected diese Funktion dass die Karte gescannt wird
    private suspend fun processPayment(
        amount: Double,
        title: String?,
        reference: String?,
        completion: (CardPaymentOutcome) -> Unit
    ) {
        // Processing is set before any suspension, so prewarming and lookups refuse to start while
        // this payment runs.
        state = TapToPayState.Processing
        isPaymentRunning = true
        chargeStarting = false
        paymentCancelable = null
        // The prompt is shown from the start, even while the intent is still being created or
        // retrieved.
        readerPrompt = "Karte oder Wallet an das Gerät halten …"

        // Neuer Zahlvorgang → alte Referenz verwerfen.
        lastCardPaymentIntentId = null
        lastCardReference = null
        // Same rounding as prewarmPaymentIntent, so identical amounts give identical cents and can
        // match a warmed intent.
        val cents = (amount * 100).roundToInt()

        try {
            // Zum Abrechnen immer den bestellungsbezogenen Zahlvorgang nutzen
            // nie auf einen warm Up warmen Zahlungsvorgang zurückgreifen wenn nicht Betrag und Referenz matchen
            val useWarm = warmedCents == cents && warmedReference == reference
            // Warm values count only when both cents and reference match; warmed 1999 with "A-17"
            // serves a charge of 19.99 for "A-17", but not one of 20.00.
            val warmIntent = if (useWarm) warmedIntent else null
            val warmSecret = if (useWarm) warmedSecret else null
            // Warm state is dropped whatever the match, so an intent is never used for two
            // payments.
            verwirfVorgewaermtenZahlvorgang()

            lateinit var paymentIntent: PaymentIntent
            // A retrieved warm intent is used as is; with only a warm secret the intent is
            // retrieved; with neither, a new one is created first.
            if (warmIntent != null) {
                paymentIntent = warmIntent
            } else {
                var clientSecret: String? = warmSecret
                if (clientSecret == null) {
                    clientSecret = createRemotePaymentIntent(cents, reference)
                }
                paymentIntent = retrievePaymentIntent(clientSecret)
            }

            // The last point where a cancel can stop the payment before the reader starts
            // collecting.
            if (paymentCancelRequested) throw CancellationException("Zahlung abgebrochen.")
            // Collection returns an updated intent, which must be the one passed on to confirm.
            paymentIntent = collectPaymentMethodForPayment(paymentIntent)

            readerPrompt = "Zahlung wird verarbeitet …"
            val confirmed = confirmPaymentIntent(paymentIntent)
            // Recorded only after a successful confirm, for later reporting against the order.
            lastCardPaymentIntentId = confirmed.id
            lastCardReference = reference
            lastMessage = reference ?: title
            finish(CardPaymentOutcome.Success, completion)
        } catch (e: Exception) {
            // After a cancel request, any failure counts as Cancelled, even a network error.
            if (paymentCancelRequested) {
                // User hat abgebrochen -> Cancelled
                finish(CardPaymentOutcome.Cancelled, completion)
            } else {
                finish(CardPaymentOutcome.Failed(humanError(e)), completion)
            }
        }

        // Runs after finish(), so a cancel flag set during this payment does not carry over to the
        // next one.
        paymentCancelable = null
        paymentCancelRequested = false
    }

    /**
     * Like collectPaymentMethod, but the handle is stored in paymentCancelable so
     * cancelCurrentPayment can reach it. The results are moved onto the main scope and handed to
     * the helper functions.
     */
    private suspend fun collectPaymentMethodForPayment(paymentIntent: PaymentIntent): PaymentIntent {
        return suspendCancellableCoroutine { continuation ->
            paymentCancelable = Terminal.getInstance()
                .collectPaymentMethod(
                    paymentIntent,
                    object : PaymentIntentCallback {
                        override fun onSuccess(paymentIntent: PaymentIntent) {
                            scope.launch { collectPaymentMethodForPaymentOnSuccess(this@StripeTapToPayService, continuation, paymentIntent) }
                        }

                        override fun onFailure(e: TerminalException) {
                            scope.launch { collectPaymentMethodForPaymentOnFailure(this@StripeTapToPayService, continuation, e) }
                        }
                    }
                )

            // Cancelling the coroutine also cancels the reader collection, unless
            // cancelCurrentPayment already took the handle.
            continuation.invokeOnCancellation {
                // A handle already taken means someone else has cancelled it; it is not cancelled
                // twice.
                val cancelable = paymentCancelable ?: return@invokeOnCancellation
                paymentCancelable = null
                cancelable.cancel(object : Callback {
                    override fun onSuccess() {}

                    override fun onFailure(e: TerminalException) {}
                })
            }
        }
    }

    // Meldet die zuletzt gemerkte Karten-Zahlung für die Bestellung und leert den Puffer
    fun reportCardReference(orderId: Int) {
        val piId = lastCardPaymentIntentId
        // Nothing is sent without a recorded payment.
        if (piId == null || piId.isEmpty()) return
        val ref = lastCardReference
        // Cleared before sending, so a second call for another order cannot report the same
        // payment again.
        lastCardPaymentIntentId = null
        lastCardReference = null
        reportCardReference(orderId, piId, ref)
    }

    // Gibt die letzte Karten-PaymentIntent-ID einmalig zurück und leert den Puffer.
    fun takeLastCardPaymentIntentId(): String? {
        // Returns the id once and clears the reference too; an empty id is returned as null.
        val piId = lastCardPaymentIntentId
        lastCardPaymentIntentId = null
        lastCardReference = null
        return if (piId.isNullOrEmpty()) null else piId
    }

    // Nimmt eine über das Terminal (BAR) erfasste Kartenzahlung
    // in den Referenz-Puffer auf, damit sie später quittiert wird.
    fun noteTerminalCardPayment(paymentIntentId: String?) {
        // A null or empty id leaves an earlier recorded payment untouched.
        if (paymentIntentId.isNullOrEmpty()) return
        lastCardPaymentIntentId = paymentIntentId
        lastCardReference = "Bar-Terminal"
    }

    // Ordnet die PaymentIntent-ID der zugehörigen Bestellung zu.
    fun reportCardReference(orderId: Int, paymentIntentId: String, reference: String? = null) {
        val token = TapToPayContext.shared.token
        // Invalid input is dropped silently; no error reaches the caller.
        if (orderId <= 0 || paymentIntentId.isEmpty()) return
        if (token == null || token.isEmpty()) return
        // The report is sent in the background and its result never reaches the caller.
        scope.launch {
            reportCardReference(token, orderId, paymentIntentId, reference)
        }
    }

    // Meldet die Karten-Referenz einer Wallet-Aufladung: mit Transaktions-ID (txId)
    // oder als Orphan ohne txId.
    fun reportWalletTopupCardReference(
        txId: Int?,
        clientRef: String,
        paymentIntentId: String,
        orphan: Boolean
    ) {
        val token = TapToPayContext.shared.token
        // Empty ids and a missing login drop the report silently.
        if (paymentIntentId.isEmpty() || clientRef.isEmpty()) return
        if (token == null || token.isEmpty()) return
        // Orphan braucht keine txId
        if (!orphan && (txId ?: 0) <= 0) return
        // Non-orphan reports get here only with a positive txId; for example, txId null with
        // orphan false is dropped.
        scope.launch {
            reportWalletTopupCardRef(this@StripeTapToPayService, token, orphan, txId, clientRef, paymentIntentId)
        }
    }

    /**
     * Used by the wallet top-up reporter; 20-second limit.
     */
    internal suspend fun postCardRef(body: String): Pair<Int, JSONObject> =
        postFormRaw("https://shop-backend.example/stripe/card_ref.php", body, 20)

    /**
     * Returns the status code together with the parsed body for any HTTP status and leaves its
     * meaning to the caller. An unparsable body becomes an empty object, and only I/O failures
     * throw, as Network errors.
     */
    private suspend fun postFormRaw(url: String, body: String, timeout: Long): Pair<Int, JSONObject> {
        val req = Request.Builder()
            .url(url)
            .header("Content-Type", "application/x-www-form-urlencoded")
            .post(body.toRequestBody(formMediaType))
            .build()

        return try {
            val response = withContext(Dispatchers.IO) {
                clientWithTimeout(timeout).newCall(req).execute().use { resp ->
                    Pair(resp.code, resp.body?.string().orEmpty())
                }
            }
            val json = try {
                JSONObject(response.second)
            } catch (_: Exception) {
                JSONObject()
            }
            Pair(response.first, json)
        } catch (e: IOException) {
            throw TapToPayError.Network(e.message ?: "Ungültige Antwort vom Server.")
        }
    }

    /**
     * Asks the backend to refund deposits for returned lines of an order and maps the answer to a
     * DepositRefundOutcome. Errors are returned, never thrown.
     */
    suspend fun refundDeposit(
        orderId: Int,
        lines: List<DepositReturnLine>,
        clientRef: String,
    ): DepositRefundOutcome {
        val token = TapToPayContext.shared.token
        if (token.isNullOrEmpty()) {
            return DepositRefundOutcome.Failed("missing_token", DepositLabel.errorText("missing_token"))
        }
        // Lines with zero or negative quantity are dropped before validation, not rejected.
        val cleanLines = lines.filter { it.quantity > 0 }
        val cleanRef = depositPrefix(clientRef.trim(), 64)
        // A failed encoding leaves null, which the check below turns into invalid_request.
        val encodedLines = try {
            jsonArrayOf(DepositReturnLine.payload(cleanLines)).toString()
        } catch (_: Exception) {
            null
        }
        // Rejected without a request: order id 0 or less, no lines left, more than 20 lines, any
        // invalid line, an empty reference or a failed encoding.
        if (orderId <= 0 || cleanLines.isEmpty() || cleanLines.size > 20 ||
            cleanLines.any { !it.isValid } || cleanRef.isEmpty() || encodedLines == null
        ) {
            return DepositRefundOutcome.Failed(
                "invalid_request",
                DepositLabel.errorText("invalid_request"),
            )
        }

        var body = "token=${ttpURLEncode(token)}&order_id=$orderId" +
            "&lines=${ttpURLEncode(encodedLines)}&client_ref=${ttpURLEncode(cleanRef)}"
        // The sale identity's user name is used when present; only without it is the login
        // person's name used.
        val identity = SaleIdentityContext.shared.identity
        identity.userName?.let { name ->
            val value = depositPrefix(name, 150)
            body += "&by_name=${ttpURLEncode(value)}"
        } ?: TapToPayContext.shared.loginName?.let { person ->
            // Only tabs and space separators are trimmed from the login name.
            val value = "${person.firstName} ${person.lastName}"
                .trim { it == '\t' || Character.getType(it) == Character.SPACE_SEPARATOR.toInt() }
            // A login person with empty first and last names sends no by_name at all.
            if (value.isNotEmpty()) body += "&by_name=${ttpURLEncode(depositPrefix(value, 150))}"
        }
        // account_key is added only when the identity has one.
        identity.accountKey?.let { key ->
            body += "&account_key=${ttpURLEncode(depositPrefix(key, 64))}"
        }

        val response = try {
            postFormRaw(
                url = "https://shop-backend.example/stripe/deposit_refund.php",
                body = body,
                timeout = 60,
            )
        } catch (error: Exception) {
            // Any failure of the request, including cancellation, becomes a Failed outcome rather
            // than an exception.
            return cancellationOrNetwork(error)
        }
        val (statusCode, json) = response
        return try {
            // Both a non-true ok and a non-2xx status count as failure, so a 200 with ok false
            // fails too.
            if ((json.value("ok") as? Boolean) != true || statusCode < 200 || statusCode > 299) {
                // The server's own code wins, trimmed and lowercased. Without one it is derived
                // from the status: a 429 gives too_many_requests, and a 200 with ok false gives
                // stripe_error.
                val code = (json.value("error") as? String).orEmpty().trim().lowercase().ifEmpty {
                    when (statusCode) {
                        401 -> "unauthorized"
                        409 -> "card_not_ready"
                        429 -> "too_many_requests"
                        in 500..599 -> "server_error"
                        else -> "stripe_error"
                    }
                }
                // This code gets its own outcome so the UI can offer other ways to return the
                // deposit.
                return if (code == "no_payment_reference") {
                    DepositRefundOutcome.NoPaymentReference(
                        "Für diese Karte ist keine Zahlungsreferenz hinterlegt – Depot " +
                            "bar, auf Wertkarte oder als Gutschein zurückgeben.",
                    )
                } else {
                    // Message order: the label's known text for the code, then the server's
                    // non-blank message, then the generic text for the code.
                    DepositRefundOutcome.Failed(
                        code,
                        DepositLabel.knownErrorText(code)
                            ?: (json.value("message") as? String)?.trim()?.nonEmpty()
                            ?: DepositLabel.errorText(code),
                    )
                }
            }

            // Non-string and empty entries are skipped.
            val ids = json.array("refund_ids").anyList()
                .mapNotNull { it as? String }
                .filter { it.isNotEmpty() }
            // Ids that do not convert to a positive integer are dropped.
            val depositReturnIds = json.array("deposit_return_ids").anyList()
                .map { DepositJSON.intVal(it) }
                .filter { it > 0 }
            // A missing status counts as succeeded; an empty string is also mapped to succeeded
            // below.
            val depositReturnStatus = (json.value("status") as? String)?.trim()?.lowercase()
                ?: "succeeded"
            // Any status other than succeeded, pending or failed leaves the refund uncertain.
            when (depositReturnStatus) {
                "succeeded", "pending", "" -> DepositRefundOutcome.Success(
                    refundIds = ids,
                    amount = maxOf(0.0, DepositJSON.doubleVal(json.value("amount"))),
                    status = if (depositReturnStatus.isEmpty()) "succeeded" else depositReturnStatus,
                    depositReturnIds = depositReturnIds,
                )
                "failed" -> DepositRefundOutcome.Failed("stripe_error", DepositLabel.errorText("stripe_error"))
                else -> DepositRefundOutcome.Failed(
                    "refund_status_$depositReturnStatus",
                    DepositLabel.cardRefundUncertainMessage(depositReturnStatus),
                )
            }
        } catch (error: Exception) {
            // Exceptions while reading the answer become cancelled or network failures as well.
            cancellationOrNetwork(error)
        }
    }

    /**
     * Maps coroutine and SDK cancellations to "cancelled" and everything else to "network".
     */
    private fun cancellationOrNetwork(error: Throwable): DepositRefundOutcome =
        if (isCancellationError(error)) {
            DepositRefundOutcome.Failed("cancelled", DepositLabel.errorText("cancelled"))
        } else {
            DepositRefundOutcome.Failed("network", DepositLabel.errorText("network"))
        }

    /**
     * Liest eine Karte und sucht die zugehörigen Bestellungen. Scheitert das Lesen mit einem
     * SetupIntent, folgt ein zweiter Versuch mit einem PaymentIntent.
     */
    suspend fun lookupCard(): CardLookupResult? {
        // A second lookup is refused while one runs, and only the state text tells the user.
        if (isCardLookupRunning) {
            cardLookupState = CardLookupState.Failed("Die vorherige Kartensuche läuft noch. Bitte einen Moment warten.")
            return null
        }
        // A payment or connect in progress is never interrupted by a lookup.
        if (state == TapToPayState.Processing || state == TapToPayState.Connecting) {
            cardLookupState = CardLookupState.Failed("Zahlung läuft noch.")
            return null
        }
        val token = TapToPayContext.shared.token
        if (token.isNullOrEmpty()) {
            cardLookupState = CardLookupState.Failed(TapToPayError.MissingLoginToken.errorDescription)
            return null
        }

        // From here on, the finally clause clears the running flag on every exit.
        isCardLookupRunning = true
        cardLookupCancelRequested = false
        // Lets resetCardLookup invalidate this run's later state updates.
        cardLookupGeneration += 1
        val generation = cardLookupGeneration
        // The state before the lookup, so restoreStateAfterCardLookup can tell whether Processing
        // was caused by the lookup.
        val previous = state

        cardLookupHint = null
        cardLookupState = CardLookupState.Reading

        try {
            try {
                ensureConnected()
            } catch (e: Exception) {
                // A cancel during connecting ends quietly as Idle, not as Failed.
                if (isCancellationError(e) || cardLookupCancelRequested) {
                    setCardLookupState(CardLookupState.Idle, generation)
                } else {
                    setCardLookupState(CardLookupState.Failed(humanError(e)), generation)
                }
                return null
            }

            if (cardLookupCancelRequested) {
                setCardLookupState(CardLookupState.Idle, generation)
                return null
            }

            // The last intent attached in the backend, so the catch clause can cancel it.
            var attachedIntentId: String? = null
            var attachedIsSetup = false
            return try {
                // 1. SetupIntent (Lesephase ohne Betrag)
                var start = startCardLookup(token, forcePayment = false)
                attachedIntentId = start.intentId
                attachedIsSetup = start.isSetup

                // Checked before the reader starts; the catch below cancels the intent already
                // attached.
                if (cardLookupCancelRequested) throw cancellationError()

                try {
                    readCardForLookup(start)
                } catch (e: Exception) {
                    // 2. Fallback: zweiter Versuch mit Betrag, wenn das Lesen mit dem SetupIntent scheitert
                    if (!start.isSetup || isCancellationError(e) || cardLookupCancelRequested) throw e
                    // Only the reason text is logged; SDK errors prefer their own message.
                    val msg = (e as? TerminalException)?.errorMessage ?: e.message
                    Log.i("StripeTerminal", "[CardLookup] Kartenprüfung nicht möglich ($msg) – zweiter Versuch mit Betragsanzeige.")
                    // The setup intent is cancelled in the backend before the payment intent
                    // replaces it, because the catch only cancels the last intent.
                    cancelCardLookupIntent(token, start.intentId, isSetup = true)
                    cardLookupHint = "Mit dem Handy bezahlt? Bitte Karte oder Handy noch einmal anhalten."
                    // The hint stays visible for 2.2 seconds before the second read starts; a
                    // cancel in that time stops the retry.
                    delay(2200)
                    if (cardLookupCancelRequested) throw cancellationError()
                    start = startCardLookup(token, forcePayment = true)
                    attachedIntentId = start.intentId
                    attachedIsSetup = start.isSetup
                    readCardForLookup(start)
                }
                cardLookupHint = null

                // Searching is shown only after the card has been read.
                setCardLookupState(CardLookupState.Searching, generation)
                val result = matchCardLookup(token, start.intentId, start.isSetup)

                // A cancel during matching discards the result, even though the backend has
                // already answered.
                if (cardLookupCancelRequested) {
                    setCardLookupState(CardLookupState.Idle, generation)
                    return null
                }
                // The result is shown and returned; an empty order list is still a result.
                setCardLookupState(CardLookupState.Result(result.orders), generation)
                result
            } catch (e: Exception) {
                // Angehängten Intent im Backend wieder abbrechen.
                attachedIntentId?.let { cancelCardLookupIntent(token, it, attachedIsSetup) }
                // The hint is cleared on every failure path, including the fallback.
                cardLookupHint = null
                if (isCancellationError(e) || cardLookupCancelRequested) {
                    setCardLookupState(CardLookupState.Idle, generation)
                } else {
                    setCardLookupState(CardLookupState.Failed(humanError(e)), generation)
                }
                null
            }
        } finally {
            // Runs on every exit, including the early returns inside the try.
            isCardLookupRunning = false
            restoreStateAfterCardLookup(previous)
        }
    }

    private fun setCardLookupState(newState: CardLookupState, generation: Int) {
        // Updates from a lookup that was reset or replaced are dropped.
        if (generation != cardLookupGeneration) return
        cardLookupState = newState
    }

    fun cancelCardLookup() {
        // Does nothing when no lookup runs, so no stale flag is left for the next one.
        if (!isCardLookupRunning) return
        cardLookupCancelRequested = true
        // The handle is nulled before cancel so the coroutine's cancellation hook does not cancel
        // it again.
        cardLookupCancelable?.let { handle ->
            cardLookupCancelable = null
            handle.cancel(object : Callback {
                override fun onSuccess() {}

                override fun onFailure(e: TerminalException) {}
            })
        }
    }

    fun resetCardLookup() {
        // Bumped before cancelling, so the cancelled run's later Idle or Failed updates are
        // dropped and the Idle set here stays.
        cardLookupGeneration += 1
        cancelCardLookup()
        cardLookupHint = null
        cardLookupState = CardLookupState.Idle
    }

    private suspend fun startCardLookup(token: String, forcePayment: Boolean): CardLookupStart {
        // force_payment is sent only for the fallback, which asks the backend for a payment
        // intent.
        val forcePaymentParam = if (forcePayment) "&force_payment=1" else ""
        val body = "token=${ttpURLEncode(token)}&action=start&supports_setup=1$forcePaymentParam"
        val response = postCardForm("https://shop.example/stripe/card_lookup.php", body, 30)
        val secret = response.string("client_secret").orEmpty()
        // A missing or blank kind means payment; only "setup" selects the setup path.
        val kind = response.string("kind").orEmpty().lowercase().ifBlank { "payment" }
        val isSetup = kind == "setup"
        // The id comes from the field matching the kind, so a setup answer must carry
        // setup_intent_id.
        val intentId = if (isSetup) {
            response.string("setup_intent_id").orEmpty()
        } else {
            response.string("payment_intent_id").orEmpty()
        }

        // Both a secret and an id are required, because the id is needed later to match and to
        // cancel.
        if (secret.isEmpty() || intentId.isEmpty()) {
            throw TapToPayError.Network("Die Kartensuche konnte nicht gestartet werden.")
        }

        // A missing value and any unknown value both give LIMITED.
        val allowRaw = response.string("allow_redisplay").orEmpty().lowercase().ifBlank { "limited" }
        val allowRedisplay = when (allowRaw) {
            "always" -> AllowRedisplay.ALWAYS
            "unspecified" -> AllowRedisplay.UNSPECIFIED
            else -> AllowRedisplay.LIMITED
        }
        return CardLookupStart(secret, intentId, isSetup, allowRedisplay)
    }

    private suspend fun readCardForLookup(started: CardLookupStart) {
        // Payment intents are collected but not confirmed here, so the lookup only reads the card.
        if (!started.isSetup) {
            val paymentIntent = retrievePaymentIntent(started.clientSecret)
            if (cardLookupCancelRequested) throw cancellationError()
            collectCardForLookup(paymentIntent)
            return
        }

        // The intent is retrieved before the reader starts, and a cancel in between skips the
        // reader.
        val setupIntent = retrieveSetupIntent(started.clientSecret)
        if (cardLookupCancelRequested) throw cancellationError()
        collectCardForLookupSetup(setupIntent, started.allowRedisplay)
    }

    private suspend fun collectCardForLookup(paymentIntent: PaymentIntent) = suspendCancellableCoroutine<Unit> { cont ->
        val config = CollectPaymentIntentConfiguration.Builder()
            .updatePaymentIntent(true)
            .build()
        // The handle is stored for cancelCardLookup; the results are moved onto the main scope and
        // handed to the helper functions.
        cardLookupCancelable = Terminal.getInstance().collectPaymentMethod(
            paymentIntent,
            object : PaymentIntentCallback {
                override fun onSuccess(intent: PaymentIntent) {
                    scope.launch {
                        collectCardForLookupOnSuccess(this@StripeTapToPayService, cont)
                    }
                }

                override fun onFailure(e: TerminalException) {
                    scope.launch {
                        collectCardForLookupOnFailure(this@StripeTapToPayService, cont, e)
                    }
                }
            },
            config,
        )
        // If the coroutine is cancelled, the reader collection is cancelled too. The field is
        // cleared first so it is cancelled only once, and the result is ignored.
        cont.invokeOnCancellation {
            val cancelable = cardLookupCancelable ?: return@invokeOnCancellation
            cardLookupCancelable = null
            cancelable.cancel(object : Callback {
                override fun onSuccess() {}

                override fun onFailure(e: TerminalException) {}
            })
        }
    }

    /**
     * Reads the card through a setup intent with the VERIFY reason and the redisplay setting from
     * the backend; cancellation works as in collectCardForLookup.
     */
    private suspend fun collectCardForLookupSetup(setupIntent: SetupIntent, allowRedisplay: AllowRedisplay) = suspendCancellableCoroutine<Unit> { cont ->
        val config = CollectSetupIntentConfiguration.Builder(allowRedisplay)
            .setCollectionReason(CollectSetupIntentConfiguration.CollectionReason.VERIFY)
            .build()
        cardLookupCancelable = Terminal.getInstance().processSetupIntent(
            setupIntent,
            config,
            object : SetupIntentCallback {
                override fun onSuccess(intent: SetupIntent) {
                    scope.launch {
                        collectCardForLookupSetupOnSuccess(this@StripeTapToPayService, cont)
                    }
                }

                override fun onFailure(e: TerminalException) {
                    scope.launch {
                        collectCardForLookupSetupOnFailure(this@StripeTapToPayService, cont, e)
                    }
                }
            },
        )
        // The same cancel-once pattern as for the payment path.
        cont.invokeOnCancellation {
            val cancelable = cardLookupCancelable ?: return@invokeOnCancellation
            cardLookupCancelable = null
            cancelable.cancel(object : Callback {
                override fun onSuccess() {}

                override fun onFailure(e: TerminalException) {}
            })
        }
    }

    /**
     * Asks the backend for orders paid with the card just read, naming the intent by the id
     * parameter that matches its kind, with a 12-second limit.
     */
    private suspend fun matchCardLookup(token: String, intentId: String, isSetup: Boolean): CardLookupResult {
        val body = buildString {
            append("token=")
            append(ttpURLEncode(token))
            append("&action=match")
            if (isSetup) {
                append("&setup_intent_id=").append(ttpURLEncode(intentId))
            } else {
                append("&payment_intent_id=").append(ttpURLEncode(intentId))
            }
        }
        val response = postCardForm("https://shop.example/stripe/card_lookup.php", body, 12)
        // Card details are passed into each order, which may fill them in; blank values become
        // null.
        val last4 = CardLookupParsing.trimmedOrNil(response.value("last4"))
        val brand = CardLookupParsing.trimmedOrNil(response.value("brand"))
        val wallet = CardLookupParsing.trimmedOrNil(response.value("wallet"))
        // Orders that cannot be parsed are skipped.
        val orders = response.array("orders")
            .dicts()
            .mapNotNull { CardLookupOrder.fromJson(it, last4, brand) }
        // The wallet value is returned but not passed to the orders.
        return CardLookupResult(last4, brand, wallet, orders)
    }

    /**
     * Not a suspend function: the cancel request runs in the background and its failure is only
     * logged, so callers never wait for it or fail because of it.
     */
    private fun cancelCardLookupIntent(token: String, intentId: String, isSetup: Boolean) {
        var body = "token=" + ttpURLEncode(token) + "&action=cancel"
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

    /**
     * Does nothing while a payment runs, so the lookup never clears a payment's prompt or state.
     */
    private fun restoreStateAfterCardLookup(previous: TapToPayState) {
        if (!isPaymentRunning) {
            readerPrompt = null
            // Nur zurücksetzen, wenn der Processing-Zustand von der Kartenabfrage stammt.
            if (state is TapToPayState.Processing && previous != TapToPayState.Processing) {
                // Falls back to Ready only while still connected for this login, otherwise to
                // Idle.
                state = if (isConnectedForCurrentLogin) TapToPayState.Ready else TapToPayState.Idle
            }
        }
    }

    /**
     * Stricter than postFormRaw: it throws Unauthorized on 401, CardNotReady on 409, Network on
     * other non-2xx answers, and Network when ok is false.
     */
    private suspend fun postCardForm(url: String, body: String, timeout: Long): JSONObject {
        val request = Request.Builder()
            .url(url)
            .header("Content-Type", "application/x-www-form-urlencoded")
            .post(body.toRequestBody(formMediaType))
            .build()
        // Only I/O errors are mapped here; any other exception passes through.
        val (code, text) = try {
            withContext(Dispatchers.IO) {
                clientWithTimeout(timeout).newCall(request).execute().use { response ->
                    response.code to (response.body?.string() ?: "")
                }
            }
        } catch (e: IOException) {
            throw TapToPayError.Network(e.message ?: "Ung\u00fcltige Antwort vom Server.")
        }
        // An unparsable body becomes an empty object, so a 2xx answer without JSON is returned as
        // an empty object.
        val json = try {
            JSONObject(text)
        } catch (e: Exception) {
            JSONObject()
        }
        if (code == 401) {
            throw TapToPayError.Unauthorized
        }
        if (code == 409) {
            throw TapToPayError.CardNotReady
        }
        if (code < 200 || code >= 300) {
            throw TapToPayError.Network(json.string("message") ?: "Serverfehler ($code).")
        }
        // Only an explicit false fails; a missing ok field is accepted.
        if ((json.value("ok") as? Boolean) == false) {
            throw TapToPayError.Network(json.string("message") ?: "Die Karte konnte nicht gelesen werden.")
        }
        return json
    }

    /**
     * Bridges retrieval to a coroutine; a cancelled caller does not stop the SDK call.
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

    /**
     * Same bridge for setup intents.
     */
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
            continuation.invokeOnCancellation {
                cancelable.cancel(object : Callback {
                    override fun onSuccess() {}

                    override fun onFailure(e: TerminalException) {}
                })
            }
        }

    /**
     * Bridges confirmation; it has no cancel handle, so once started a confirm runs to its end.
     */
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
     * Ends a payment on every path: it clears the running flag, sets the final state and only then
     * calls completion, so completion sees the final state.
     */
    private fun finish(outcome: CardPaymentOutcome, completion: (CardPaymentOutcome) -> Unit) {
        isPaymentRunning = false
        when (outcome) {
            is CardPaymentOutcome.Success -> {
                state = TapToPayState.Success
                readerPrompt = null
            }
            is CardPaymentOutcome.Cancelled -> {
                state = TapToPayState.Idle
                readerPrompt = null
            }
            is CardPaymentOutcome.Failed -> {
                state = TapToPayState.Failed(outcome.message)
                readerPrompt = null
            }
        }
        // Called after the state change, from the main scope.
        completion(outcome)
    }

    /**
     * Ends a pending connect with the error: the state shows the readable message, the pending
     * context is dropped and the waiting performConnect throws the error.
     */
    internal fun failConnection(error: Throwable) {
        state = TapToPayState.Failed(humanError(error))
        pendingContextId = null
        pendingLoginToken = null
        pendingSimulatedReader = null
        // The field is cleared before resuming, so a later callback finds nothing to resume.
        val continuation = connectionContinuation
        connectionContinuation = null
        if (continuation != null && continuation.isActive) {
            continuation.resumeWithException(error)
        }
    }

    /**
     * Marks the pending connect as done: the pending context becomes the connected one, the
     * declined flag is cleared and the waiting performConnect resumes.
     */
    internal fun succeedConnection() {
        val contextId = pendingContextId
        // Without a pending context, the connected fields keep their earlier values.
        if (contextId != null) {
            connectedContextId = contextId
            connectedLoginToken = pendingLoginToken
            connectedSimulatedReader = pendingSimulatedReader
            pendingContextId = null
            pendingLoginToken = null
            pendingSimulatedReader = null
        }
        setupDeclined = false
        state = TapToPayState.Ready
        connectedReaderName = "Tap to Pay"
        discoverCancelable = null
        val continuation = connectionContinuation
        connectionContinuation = null
        if (continuation != null && continuation.isActive) {
            continuation.resume(Unit)
        }
    }

    /**
     * Cancels discovery, disconnects the reader and resumes any waiting performConnect with a
     * cancellation, leaving the state Idle.
     */
    private suspend fun resetAfterCancellingDiscovery() {
        // The waiting continuation is taken first, so callbacks arriving during the suspensions
        // below cannot resume it.
        val pending = connectionContinuation
        connectionContinuation = null
        pendingContextId = null
        pendingLoginToken = null
        pendingSimulatedReader = null
        // Without an initialized SDK there is nothing to cancel or disconnect; only the local
        // state is reset.
        if (!Terminal.isInitialized()) {
            discoverCancelable = null
            connectedReaderName = null
            lastMessage = null
            state = TapToPayState.Idle
            resumeAbandonedConnection(pending)
            return
        }
        // Waits until the SDK confirms the cancel; success and failure both continue.
        discoverCancelable?.let { cancelable ->
            suspendCancellableCoroutine { cont ->
                cancelable.cancel(ResetAfterCancellingDiscovery2Callback(cont))
            }
        }
        // Waits for the disconnect; a failed disconnect still continues, and the check below then
        // keeps the context fields.
        if (Terminal.getInstance().connectionStatus == ConnectionStatus.CONNECTED) {
            suspendCancellableCoroutine { cont ->
                Terminal.getInstance().disconnectReader(ResetAfterCancellingDiscovery3Callback(cont))
            }
        }
        // Den gemerkten Verbindungskontext nur verwerfen, wenn der Reader wirklich getrennt ist.
        if (Terminal.getInstance().connectionStatus != ConnectionStatus.CONNECTED) {
            connectedContextId = null
            connectedLoginToken = null
            connectedSimulatedReader = null
        }
        // Cleared again, because a connect may have stored a new continuation during the
        // suspensions above.
        discoverCancelable = null
        connectionContinuation = null
        connectedReaderName = null
        lastMessage = null
        state = TapToPayState.Idle
        // Resumed last, so the cancelled performConnect only continues once the reset is complete.
        resumeAbandonedConnection(pending)
    }

    /**
     * Throws a cancellation into a connect that nobody will finish, so its callers stop waiting.
     */
    private fun resumeAbandonedConnection(
        continuation: kotlinx.coroutines.CancellableContinuation<Unit>?,
    ) {
        if (continuation != null && continuation.isActive) {
            continuation.resumeWithException(cancellationError())
        }
    }

    /**
     * Turns an error into a readable message. Known SDK codes come first, then attestation codes
     * recognized by name, then message phrases about OS versions or missing build permission, then
     * the raw message, and finally a generic text.
     */
    fun humanError(error: Throwable): String {
        if (error is TerminalException) {
            val code = error.errorCode
            when (code) {
                TerminalErrorCode.TAP_TO_PAY_UNSUPPORTED_ANDROID_VERSION,
                TerminalErrorCode.ANDROID_API_LEVEL_ERROR ->
                    return TapToPayError.OsVersionNotSupported.errorDescription

                TerminalErrorCode.TAP_TO_PAY_UNSUPPORTED_DEVICE,
                TerminalErrorCode.TAP_TO_PAY_UNSUPPORTED_PROCESSOR ->
                    return "Dieses Gerät unterstützt Tap to Pay nicht. Es braucht NFC, Google-Play-Dienste und Android 13 oder neuer."

                TerminalErrorCode.TAP_TO_PAY_DEVICE_TAMPERED,
                TerminalErrorCode.TAP_TO_PAY_INSECURE_ENVIRONMENT ->
                    return "Tap to Pay ist auf diesem Gerät nicht erlaubt: das Gerät gilt als unsicher (Root, entsperrter Bootloader oder Entwickleroptionen). Bitte ein anderes Gerät verwenden."

                TerminalErrorCode.TAP_TO_PAY_DEBUG_NOT_SUPPORTED ->
                    return "Tap to Pay ist auf diesem Build nicht freigeschaltet. Ein Debug-Build kann keine echten Karten lesen – bitte den Release-Build verwenden."

                TerminalErrorCode.TAP_TO_PAY_LIBRARY_NOT_INCLUDED ->
                    return "Tap to Pay ist in dieser App-Version nicht enthalten."

                TerminalErrorCode.TAP_TO_PAY_NFC_DISABLED ->
                    return "NFC ist ausgeschaltet. Bitte NFC in den Einstellungen einschalten, damit Karten gelesen werden können."

                TerminalErrorCode.LOCATION_SERVICES_DISABLED ->
                    return "Für Tap to Pay müssen die Standortdienste eingeschaltet sein (Einstellungen › Standort)."

                TerminalErrorCode.STRIPE_API_CONNECTION_ERROR,
                TerminalErrorCode.REQUEST_TIMED_OUT ->
                    return "Keine Verbindung zu Stripe. Bitte Internetverbindung prüfen und nochmals versuchen."

                TerminalErrorCode.CANCELED ->
                    return "Die Kartenzahlung wurde abgebrochen."
                else -> {
                    // Fehlercodes der Geräte-Attestation am Namen erkennen.
                    val name = code.name
                    // Every unlisted code whose name contains ATTESTATION gets the attestation
                    // message.
                    if (name.contains("ATTESTATION", ignoreCase = true)) {
                        return "Die Sicherheitsprüfung des Geräts (Attestation) ist fehlgeschlagen. Tap to Pay braucht ein unverändertes Gerät mit Google-Play-Diensten."
                    }
                }
            }
        }
        // For a TerminalException without message, errorMessage is used; blanks fall through to
        // the generic text at the end.
        val rawMessage = (error.message ?: (error as? TerminalException)?.errorMessage ?: "").trim()
        val lower = rawMessage.lowercase()
        // Matched on the lowercased text, so "Android version not supported" and
        // "OSVersionNotSupported" both give the OS message.
        if (lower.contains("osversionnotsupported") ||
            lower.contains("os version") && lower.contains("not supported") ||
            lower.contains("android") && lower.contains("version") && lower.contains("not supported") ||
            lower.contains("ios") && lower.contains("update") && lower.contains("required") ||
            lower.contains("update your iphone")
        ) {
            return TapToPayError.OsVersionNotSupported.errorDescription
        }
        if (lower.contains("operation not permitted") ||
            lower.contains("sandbox restriction") ||
            lower.contains("merchantd")
        ) {
            return "Tap to Pay ist auf diesem Build nicht freigeschaltet. Prüfe Signatur, Google-Play-Dienste und die Stripe-Freigabe."
        }
        // The raw message is shown as it is when no rule matched.
        return rawMessage.ifEmpty { "Stripe Tap to Pay fehlgeschlagen." }
    }

    /**
     * Called by the SDK when it needs a token. The secret goes back to the SDK, and the context id
     * is recorded so performConnect can detect that credentials belong to another context.
     */
    override fun fetchConnectionToken(callback: ConnectionTokenCallback) {
        requestConnectionTokenPayload { result: Result<JSONObject> ->
            result.fold(
                onSuccess = { payload ->
                    val secret = payload.string("secret")
                    if (!secret.isNullOrEmpty()) {
                        // A missing context_id is stored as "", which differs from any non-empty
                        // context id and so forces a reset on the next connect.
                        sdkCredentialContextId = payload.string("context_id").orEmpty()
                        callback.onSuccess(secret)
                    } else {
                        // A 2xx JSON answer without secret fails with error 1004, using the
                        // server's message when present.
                        val message = payload.string("message") ?: "ConnectionToken-Antwort enthält kein secret."
                        callback.onFailure(
                            ConnectionTokenException(
                                message,
                                TapToPayServiceError(1004, message),
                            )
                        )
                    }
                },
                onFailure = { error ->
                    callback.onFailure(
                        ConnectionTokenException(
                            error.message ?: "ConnectionToken-Anfrage fehlgeschlagen.",
                            error,
                        )
                    )
                },
            )
        }
    }

    override fun onUpdateDiscoveredReaders(readers: List<Reader>) {
        scope.launch {
            // Readers arriving when no connect is waiting, for example after a reset, are ignored.
            val pending = connectionContinuation ?: return@launch
            // The first reader is connected; the others are ignored.
            val reader = readers.firstOrNull()
            if (reader == null) {
                failConnection(TapToPayError.NoReaderDiscovered)
                return@launch
            }
            try {
                val config = ConnectionConfiguration.TapToPayConnectionConfiguration(
                    TapUseCase.Pay(locationId),
                    true,
                    this@StripeTapToPayService,
                )
                // The connect result goes to ConnectionReaderCallback together with the waiting
                // continuation.
                Terminal.getInstance().connectReader(reader, config, ConnectionReaderCallback(this@StripeTapToPayService, pending))
            } catch (error: Exception) {
                failConnection(error)
            }
        }
    }

    override fun onDisconnect(reason: DisconnectReason) {
        scope.launch {
            // Only goes Idle when no connect is waiting or running and no payment is in progress,
            // so an expected disconnect during a reconnect does not overwrite the state.
            if (connectionContinuation == null && connectTask == null && state !is TapToPayState.Processing) {
                state = TapToPayState.Idle
            }
        }
    }

    /**
     * Moved onto the main scope and handed on to connectionStatusChanged.
     */
    override fun onConnectionStatusChange(status: ConnectionStatus) {
        scope.launch { connectionStatusChanged(status, this@StripeTapToPayService) }
    }

    // ===== TerminalListener =====

    override fun onPaymentStatusChange(status: PaymentStatus) {
        scope.launch {
            // The lookup drives the reader too; its status changes must not change the payment
            // state.
            if (isCardLookupRunning) return@launch
            when (status) {
                // READY only completes a Connecting state; other states stay as they are.
                PaymentStatus.READY -> {
                    if (state is TapToPayState.Connecting) {
                        state = TapToPayState.Ready
                    }
                }
                PaymentStatus.PROCESSING -> {
                    state = TapToPayState.Processing
                }
                PaymentStatus.WAITING_FOR_INPUT -> Unit
                // A payment that drops out of Processing falls back to Idle.
                PaymentStatus.NOT_READY -> {
                    if (state is TapToPayState.Processing) {
                        state = TapToPayState.Idle
                    }
                }
            }
        }
    }

    /**
     * Forwarding errors of offline payments are only logged.
     */
    override fun onPaymentIntentForwarded(paymentIntent: PaymentIntent, e: TerminalException?) {
        if (e != null) {
            Log.w("StripeTerminal", "Offline forwarding error for intent ${paymentIntent.id ?: "unknown"}: ${e.errorMessage}")
        }
    }

    override fun onForwardingFailure(e: TerminalException) {
        Log.w("StripeTerminal", "Offline forwarding general error: ${e.errorMessage}")
    }

    /**
     * Offline status changes are not acted on.
     */
    override fun onOfflineStatusChange(offlineStatus: OfflineStatus) {
    }

    override fun onReaderReconnectFailed(reader: Reader) {
        // Reader reconnect failed
    }

    override fun onReaderReconnectStarted(reader: Reader, cancelReconnect: Cancelable, reason: DisconnectReason) {
        // Reader reconnect started
    }

    override fun onReaderReconnectSucceeded(reader: Reader) {
        // Reader reconnect succeeded
    }

    /**
     * The constructor is private, so shared is the one instance the app uses.
     */
    companion object {
        const val walletTopupReferencePrefix = "wallet_topup:"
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

        /**
         * Builds the prefix form that isWalletTopupReference recognizes; "abc" gives
         * "wallet_topup:abc".
         */
        fun walletTopupReference(clientRef: String): String = "wallet_topup:$clientRef"

        /**
         * A null reference counts as "" and is never a top-up.
         */
        fun isWalletTopupReference(reference: String?): Boolean =
            reference.orEmpty().startsWith("wallet_topup:")

        /**
         * API 33 and above; discovery is refused below it.
         */
        val isOsSupported: Boolean
            get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU // Android 13
        /**
         * Selects the simulated reader in debuggable builds.
         */
        val isDebuggable: Boolean
            get() = (AppPrefs.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

        private fun isCancellationError(error: Throwable): Boolean {
            // On the JVM, coroutine cancellation uses this same exception class, so cancelled
            // coroutines count as cancellations too.
            if (error is CancellationException) return true
            val t = error as? TerminalException ?: return false
            return t.errorCode == TerminalErrorCode.CANCELED
        }

        /**
         * Thrown when a connect is made stale by reset() or a newer task; isCancellationError
         * recognizes it.
         */
        private fun cancellationError(): CancellationException =
            CancellationException("Der Verbindungsaufbau wurde abgebrochen.")
    }
}
