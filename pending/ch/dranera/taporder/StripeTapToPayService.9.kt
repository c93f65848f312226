package ch.dranera.taporder

import ch.dranera.taporder.core.array
import ch.dranera.taporder.core.dicts
import ch.dranera.taporder.core.string
import ch.dranera.taporder.core.value
import com.stripe.stripeterminal.Terminal
import com.stripe.stripeterminal.external.callable.Cancelable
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
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.SetupIntent
import com.stripe.stripeterminal.external.models.TerminalException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class StripeTapToPayService : ConnectionTokenProvider, DiscoveryListener, TapToPayReaderListener, TerminalListener, OfflineListener {
    /**
     * Main.immediate runs the callback hops on the main thread without an extra dispatch when
     * already there. SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var cardLookupCancelable: Cancelable? = null
    private var cardLookupCancelRequested: Boolean = false

    private suspend fun startCardLookup(token: String, forcePayment: Boolean): CardLookupStart {
        // Added only when forcing payment. Otherwise the body carries no force_payment field.
        val forcePaymentParam = if (forcePayment) "&force_payment=1" else ""
        val body = "token=${token.ttpURLEncode()}&action=start&supports_setup=1$forcePaymentParam"
        val response = postCardForm("https://shop.example/stripe/card_lookup.php", body, 30)
        val secret = response.string("client_secret").orEmpty()
        // A missing or blank kind means a payment lookup. Only "setup", in any case, selects the
        // setup path.
        val kind = response.string("kind").orEmpty().lowercase().ifBlank { "payment" }
        val isSetup = kind == "setup"
        val intentId = if (isSetup) {
            response.string("setup_intent_id").orEmpty()
        } else {
            response.string("payment_intent_id").orEmpty()
        }

        // Both the client secret and the id for the chosen kind are required. Either one empty
        // aborts with a network error.
        if (secret.isEmpty() || intentId.isEmpty()) {
            throw TapToPayError.Network("Die Kartensuche konnte nicht gestartet werden.")
        }

        // A missing or unknown value falls back to LIMITED.
        val allowRaw = response.string("allow_redisplay").orEmpty().lowercase().ifBlank { "limited" }
        val allowRedisplay = when (allowRaw) {
            "always" -> AllowRedisplay.ALWAYS
            "unspecified" -> AllowRedisplay.UNSPECIFIED
            else -> AllowRedisplay.LIMITED
        }
        return CardLookupStart(secret, intentId, isSetup, allowRedisplay)
    }

    private suspend fun readCardForLookup(started: CardLookupStart) {
        if (!started.isSetup) {
            val paymentIntent = retrievePaymentIntent(started.clientSecret)
            // Retrieval suspends, so a cancel requested meanwhile is checked here before the
            // reader is asked to collect.
            if (cardLookupCancelRequested) throw cancellationError()
            collectCardForLookup(paymentIntent)
            return
        }

        val setupIntent = retrieveSetupIntent(started.clientSecret)
        // Same check as the payment path: no collection starts once a cancel was requested during
        // retrieval.
        if (cardLookupCancelRequested) throw cancellationError()
        collectCardForLookupSetup(setupIntent, started.allowRedisplay)
    }

    private suspend fun collectCardForLookup(paymentIntent: PaymentIntent) = suspendCancellableCoroutine<Unit> { cont ->
        val config = CollectPaymentIntentConfiguration.Builder()
            .updatePaymentIntent(true)
            .build()
        // Kept so a pending collection can be cancelled from outside this suspend call.
        cardLookupCancelable = Terminal.getInstance().collectPaymentMethod(
            paymentIntent,
            object : PaymentIntentCallback {
                override fun onSuccess(intent: PaymentIntent) {
                    // Terminal callbacks are moved into the scope before the continuation is
                    // resumed by the shared handler.
                    scope.launch {
                        handleCardLookupSuccess(cont)
                    }
                }

                override fun onFailure(e: TerminalException) {
                    scope.launch {
                        handleCardLookupFailure(cont, e)
                    }
                }
            },
            config,
        )
    }

    private suspend fun collectCardForLookupSetup(setupIntent: SetupIntent, allowRedisplay: AllowRedisplay) = suspendCancellableCoroutine<Unit> { cont ->
        val config = CollectSetupIntentConfiguration.Builder()
            .setCollectionReason(CollectSetupIntentConfiguration.CollectionReason.VERIFY)
            .build()
        cardLookupCancelable = Terminal.getInstance().processSetupIntent(
            setupIntent,
            allowRedisplay,
            config,
            object : SetupIntentCallback {
                override fun onSuccess(intent: SetupIntent) {
                    scope.launch {
                        handleCardLookupSuccess(cont)
                    }
                }

                override fun onFailure(e: TerminalException) {
                    scope.launch {
                        handleCardLookupFailure(cont, e)
                    }
                }
            },
        )
    }

    private suspend fun matchCardLookup(token: String, intentId: String, isSetup: Boolean): CardLookupResult {
        val body = buildString {
            append("token=")
            append(token.ttpURLEncode())
            append("&action=match")
            if (isSetup) {
                append("&setup_intent_id=").append(intentId.ttpURLEncode())
            } else {
                append("&payment_intent_id=").append(intentId.ttpURLEncode())
            }
        }
        val response = postCardForm("https://shop.example/stripe/card_lookup.php", body, 12)
        // last4 and brand are passed into every order parse. A blank value becomes null rather
        // than an empty string.
        val last4 = CardLookupParsing.trimmedOrNil(response.value("last4"))
        val brand = CardLookupParsing.trimmedOrNil(response.value("brand"))
        val wallet = CardLookupParsing.trimmedOrNil(response.value("wallet"))
        // Orders that cannot be parsed are skipped.
        val orders = response.array("orders")
            .dicts()
            .mapNotNull { CardLookupOrder.fromJson(it, last4, brand) }
        return CardLookupResult(last4, brand, wallet, orders)
    }
}
