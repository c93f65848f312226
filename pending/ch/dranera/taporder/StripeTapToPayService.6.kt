package ch.dranera.taporder

import com.stripe.stripeterminal.Terminal
import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.callable.Cancelable
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider
import com.stripe.stripeterminal.external.callable.DiscoveryListener
import com.stripe.stripeterminal.external.callable.OfflineListener
import com.stripe.stripeterminal.external.callable.PaymentIntentCallback
import com.stripe.stripeterminal.external.callable.TapToPayReaderListener
import com.stripe.stripeterminal.external.callable.TerminalListener
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.TerminalException
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

class StripeTapToPayService :
    ConnectionTokenProvider,
    DiscoveryListener,
    TapToPayReaderListener,
    TerminalListener,
    OfflineListener {
    /**
     * SupervisorJob keeps one failed launch from cancelling the other requests.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    var paymentCancelable: Cancelable? = null

    private var isPaymentRunning: Boolean = false
    private var chargeStarting: Boolean = false

    // User hat Abbruch ausgelöst — die anschließende PaymentExceptions
    // wird als "Cancelled" statt "Fehler" gemeldet.
    var paymentCancelRequested: Boolean = false

    // Reference um einen vorgeladenen Zahlvorgang identifizieren zu können
    private var warmedReference: String? = null
    private var warmedCents: Int = 0
    private var warmedIntent: PaymentIntent? = null
    // nur das Client-Secret vorhanden (ohne geladenen Intent)
    private var warmedSecret: String? = null

    // Letzte erfolgreiche Karten-Zahlung (PaymentIntent-ID und Referenz)
    private var lastCardPaymentIntentId: String? = null
    private var lastCardReference: String? = null

    // Löst den echten Zahlvorgang auf dem Terminal aus
    // Es wird ein stripeintent erzeugt welches bezahlt werden muss und dann expected diese Funktion dass die Karte gescannt wird
    private suspend fun processPayment(
        amount: Double,
        title: String,
        reference: String?,
        completion: (CardPaymentOutcome) -> Unit
    ) {
        setState(TapToPayState.Processing)
        isPaymentRunning = true
        chargeStarting = false
        paymentCancelable = null
        setReaderPrompt("Karte oder Wallet an das Gerät halten …")

        // Neuer Zahlvorgang → alte Referenz verwerfen.
        lastCardPaymentIntentId = null
        lastCardReference = null
        // roundToInt instead of toInt, because 19.99 * 100 gives 1998.9999…, which rounds to 1999
        // but would truncate to 1998.
        val cents = (amount * 100).roundToInt()

        try {
            // Zum Abrechnen immer den bestellungsbezogenen Zahlvorgang nutzen
            // nie auf einen warm Up warmen Zahlungsvorgang zurückgreifen wenn nicht Betrag und Referenz matchen
            val useWarm = warmedCents == cents && warmedReference == reference
            val warmIntent = if (useWarm) warmedIntent else null
            val warmSecret = if (useWarm) warmedSecret else null
            // The warm values are read into locals first, so they stay usable whatever this call
            // does to the fields.
            verwirfVorgewaermtenZahlvorgang()

            lateinit var paymentIntent: PaymentIntent
            if (warmIntent != null) {
                paymentIntent = warmIntent
            } else {
                var clientSecret: String? = warmSecret
                if (clientSecret == null) {
                    clientSecret = createRemotePaymentIntent(cents, reference)
                }
                paymentIntent = retrievePaymentIntent(clientSecret)
            }

            // No cancelable exists while the intent is created or loaded, so a cancel requested
            // then is caught here. The throw goes to the catch, which reports Cancelled.
            if (paymentCancelRequested) throw CancellationException("Zahlung abgebrochen.")
            paymentIntent = collectPaymentMethodForPayment(paymentIntent)

            setReaderPrompt("Zahlung wird verarbeitet …")
            val confirmed = confirmPaymentIntent(paymentIntent)
            lastCardPaymentIntentId = confirmed.id
            lastCardReference = reference
            setLastMessage(reference ?: title)
            finish(CardPaymentOutcome.Success, completion)
        } catch (e: Exception) {
            // Every exception, including CancellationException, counts as Cancelled only when the
            // user asked to cancel. Otherwise it is Failed.
            if (paymentCancelRequested) {
                // User hat abgebrochen -> Cancelled
                finish(CardPaymentOutcome.Cancelled, completion)
            } else {
                finish(CardPaymentOutcome.Failed(humanError(e)), completion)
            }
        }

        // Reset after both outcomes, so a stale cancel flag cannot mark the next payment as
        // cancelled.
        paymentCancelable = null
        paymentCancelRequested = false
    }

    private suspend fun collectPaymentMethodForPayment(paymentIntent: PaymentIntent): PaymentIntent {
        return suspendCancellableCoroutine { continuation ->
            paymentCancelable = Terminal.getInstance()
                .collectPaymentMethod(
                    paymentIntent,
                    object : PaymentIntentCallback {
                        override fun onSuccess(paymentIntent: PaymentIntent) {
                            // Callbacks are relaunched on scope (Main.immediate), so state changes
                            // happen on the main thread.
                            scope.launch { collectPaymentMethodOnSuccess(continuation, paymentIntent) }
                        }

                        override fun onFailure(e: TerminalException) {
                            scope.launch { collectPaymentMethodOnFailure(continuation, e) }
                        }
                    }
                )

            // If the coroutine is cancelled, the terminal collection is cancelled too. The field
            // is cleared first so it is cancelled only once, and the result is ignored.
            continuation.invokeOnCancellation {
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
        // A missing or empty ID sends nothing and leaves the buffer untouched.
        if (piId == null || piId.isEmpty()) return
        val ref = lastCardReference
        // The buffer is cleared before the request starts, so each payment is reported at most
        // once through this method.
        lastCardPaymentIntentId = null
        lastCardReference = null
        reportCardReference(orderId, piId, ref)
    }

    // Gibt die letzte Karten-PaymentIntent-ID einmalig zurück und leert den Puffer.
    fun takeLastCardPaymentIntentId(): String? {
        val piId = lastCardPaymentIntentId
        lastCardPaymentIntentId = null
        lastCardReference = null
        // The buffer is cleared even when nothing is returned; an empty ID comes back as null.
        return if (piId.isNullOrEmpty()) null else piId
    }

    // Nimmt eine über das Terminal (BAR) erfasste Kartenzahlung
    // in den Referenz-Puffer auf, damit sie später quittiert wird.
    fun noteTerminalCardPayment(paymentIntentId: String?) {
        if (paymentIntentId.isNullOrEmpty()) return
        lastCardPaymentIntentId = paymentIntentId
        // Overwrites any buffered tap payment with this terminal payment.
        lastCardReference = "Bar-Terminal"
    }

    // Ordnet die PaymentIntent-ID der zugehörigen Bestellung zu.
    fun reportCardReference(orderId: Int, paymentIntentId: String, reference: String? = null) {
        val token = TapToPayContext.shared.token
        // Invalid order IDs or a missing token drop the report silently. The request runs
        // fire-and-forget.
        if (orderId <= 0 || paymentIntentId.isEmpty()) return
        if (token == null || token.isEmpty()) return
        scope.launch {
            reportCardReferenceRequest(token, orderId, paymentIntentId, reference)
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
        if (paymentIntentId.isEmpty() || clientRef.isEmpty()) return
        if (token == null || token.isEmpty()) return
        // Orphan braucht keine txId
        if (!orphan && (txId ?: 0) <= 0) return
        scope.launch {
            reportWalletTopupRequest(token, orphan, txId, clientRef, paymentIntentId)
        }
    }

    internal suspend fun postCardRef(body: String): Pair<Int, JSONObject> =
        postFormRaw("https://shop-backend.example/stripe/card_ref.php", body, 20)
}
