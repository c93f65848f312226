// Stand-in for the card reader and Stripe's servers (not Stripe, not a reader): Robolectric shadows
// of what the app calls on com.stripe.stripeterminal.Terminal, registered for the tests and the run
// in src/test/resources/robolectric.properties. The real SDK still initialises (Terminal.init) and
// stays in the app; the shadow does the reader's part against the card area of the stand-in backend
// (StandInCard): it fetches a connection token from the app's provider, discovers one Tap to Pay
// reader, connects it at the location the backend returned, retrieves the intents the backend
// created and collects, confirms or verifies the card a guest presents (StandInCard.presentedCard).
// That card is declined unless a test presents an approving one. Results come on a reader thread,
// as the SDK's do.
package ch.dranera.taporder.stubs

import android.Manifest
import android.content.Context
import android.location.LocationManager
import android.nfc.NfcAdapter
import android.content.pm.PackageManager
import android.os.Build
import androidx.test.core.app.ApplicationProvider
import ch.dranera.taporder.StripeTapToPayService
import com.stripe.stripeterminal.Terminal
import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.callable.Cancelable
import com.stripe.stripeterminal.external.callable.ConnectionTokenCallback
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider
import com.stripe.stripeterminal.external.callable.DiscoveryListener
import com.stripe.stripeterminal.external.callable.OfflineListener
import com.stripe.stripeterminal.external.callable.PaymentIntentCallback
import com.stripe.stripeterminal.external.callable.ReaderCallback
import com.stripe.stripeterminal.external.callable.SetupIntentCallback
import com.stripe.stripeterminal.external.callable.TerminalListener
import com.stripe.stripeterminal.external.models.ClearCachedCredentialsResult
import com.stripe.stripeterminal.external.models.CollectPaymentIntentConfiguration
import com.stripe.stripeterminal.external.models.CollectSetupIntentConfiguration
import com.stripe.stripeterminal.external.models.ConfirmPaymentIntentConfiguration
import com.stripe.stripeterminal.external.models.ConnectionConfiguration
import com.stripe.stripeterminal.external.models.ConnectionStatus
import com.stripe.stripeterminal.external.models.ConnectionTokenException
import com.stripe.stripeterminal.external.models.DeviceType
import com.stripe.stripeterminal.external.models.DiscoveryConfiguration
import com.stripe.stripeterminal.external.models.LocaleConfig
import com.stripe.stripeterminal.external.models.Location
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.ReaderSupportResult
import com.stripe.stripeterminal.external.models.SetupIntent
import com.stripe.stripeterminal.external.models.TapUseCase
import com.stripe.stripeterminal.external.models.TerminalErrorCode
import com.stripe.stripeterminal.external.models.TerminalException
import com.stripe.stripeterminal.log.LogLevel
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.cancelChildren
import kotlinx.serialization.json.Json
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/** Makes the emulated device one that takes cards: NFC on, fine location granted and location on, as staff set it up. */
fun giveDeviceTapToPay() {
    val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
    ShadowTerminal.restart()
}

/** Terminal.init: the real SDK initialises; the reader stand-in keeps the app's token provider and listener. */
@Implements(Terminal.Companion::class)
class ShadowTerminalCompanion {
    @RealObject private lateinit var real: Terminal.Companion

    @Implementation
    fun init(
        context: Context, logLevel: LogLevel, tokenProvider: ConnectionTokenProvider, listener: TerminalListener,
        offlineListener: OfflineListener?, localeConfig: LocaleConfig,
    ) {
        ShadowTerminal.tokenProvider = tokenProvider
        ShadowTerminal.listener = listener
        reflector(CompanionReflector::class.java, real).init(context, logLevel, tokenProvider, listener, offlineListener, localeConfig)
    }

    @ForType(Terminal.Companion::class)
    interface CompanionReflector {
        @Direct
        fun init(
            context: Context, logLevel: LogLevel, tokenProvider: ConnectionTokenProvider, listener: TerminalListener,
            offlineListener: OfflineListener?, localeConfig: LocaleConfig,
        )
    }
}

/** The device's Tap to Pay reader and Stripe's API, as far as the app uses them. */
@Implements(Terminal::class)
class ShadowTerminal {
    /** A running reader operation; cancelling it ends the operation with CANCELED. */
    private class Operation : Cancelable {
        @Volatile var completed = false
        @Volatile var cancelled = false
        override val isCompleted get() = completed
        override fun cancel(callback: Callback) {
            if (!completed) cancelled = true
            reader.execute { callback.onSuccess() }
        }
    }

    /** A running discovery: it ends when its reader is connected or it is cancelled. */
    private class Discovery(val operation: Operation, val callback: Callback)

    @Implementation
    fun getConnectionStatus(): ConnectionStatus =
        if (StandInBackend.current?.area<StandInCard>()?.readerLocation != null) ConnectionStatus.CONNECTED else ConnectionStatus.NOT_CONNECTED

    @Implementation
    fun clearCachedCredentials(): ClearCachedCredentialsResult {
        cachedToken = null
        return ClearCachedCredentialsResult.Success
    }

    @Implementation
    fun supportsReadersOfType(deviceType: DeviceType, config: DiscoveryConfiguration): ReaderSupportResult {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val code = when {
            deviceType != DeviceType.TAP_TO_PAY_DEVICE || config !is DiscoveryConfiguration.TapToPayDiscoveryConfiguration ->
                TerminalErrorCode.INVALID_REQUIRED_PARAMETER
            NfcAdapter.getDefaultAdapter(context) == null -> TerminalErrorCode.TAP_TO_PAY_UNSUPPORTED_DEVICE
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU -> TerminalErrorCode.TAP_TO_PAY_UNSUPPORTED_ANDROID_VERSION
            else -> return ReaderSupportResult.Supported
        }
        return ReaderSupportResult.NotSupported(TerminalException(code, "Tap to Pay is not supported on this device."))
    }

    @Implementation
    fun discoverReaders(config: DiscoveryConfiguration, discoveryListener: DiscoveryListener, callback: Callback): Cancelable {
        val operation = Operation()
        run(operation, callback::onFailure) {
            val tapToPay = config as? DiscoveryConfiguration.TapToPayDiscoveryConfiguration
                ?: throw TerminalException(TerminalErrorCode.INVALID_REQUIRED_PARAMETER, "Only Tap to Pay readers can be discovered here.")
            checkLocation()
            connectionToken()
            discovery = Discovery(operation, callback)
            discoveryListener.onUpdateDiscoveredReaders(listOf(reader(tapToPay.isSimulated, null)))
        }
        return operation
    }

    @Implementation
    fun connectReader(reader: Reader, config: ConnectionConfiguration, callback: ReaderCallback) {
        run(null, callback::onFailure) {
            val location = ((config as? ConnectionConfiguration.TapToPayConnectionConfiguration)?.useCase as? TapUseCase.Pay)?.locationId
                ?: throw TerminalException(TerminalErrorCode.INVALID_REQUIRED_PARAMETER, "A Tap to Pay connection needs a location.")
            connectionToken()
            if (!stripe { it.connectReader(location) }) {
                throw TerminalException(TerminalErrorCode.STRIPE_API_ERROR, "No such location: '$location'")
            }
            val connected = reader(reader.isSimulated, location)
            listener?.onConnectionStatusChange(ConnectionStatus.CONNECTED)
            callback.onSuccess(connected)
            discovery?.let { discovery = null; it.operation.completed = true; it.callback.onSuccess() }
        }
    }

    @Implementation
    fun disconnectReader(callback: Callback) {
        run(null, callback::onFailure) {
            stripe { it.readerLocation = null }
            listener?.onConnectionStatusChange(ConnectionStatus.NOT_CONNECTED)
            callback.onSuccess()
        }
    }

    @Implementation
    fun retrievePaymentIntent(clientSecret: String, callback: PaymentIntentCallback) {
        run(null, callback::onFailure) {
            connectionToken()
            callback.onSuccess(paymentIntent(stripe { intent(it, clientSecret, setup = false) }))
        }
    }

    @Implementation
    fun retrieveSetupIntent(clientSecret: String, callback: SetupIntentCallback) {
        run(null, callback::onFailure) {
            connectionToken()
            callback.onSuccess(setupIntent(stripe { intent(it, clientSecret, setup = true) }))
        }
    }

    /** The guest presents [StandInCard.presentedCard]; the reader reads it into the intent. */
    @Implementation
    fun collectPaymentMethod(paymentIntent: PaymentIntent, callback: PaymentIntentCallback, config: CollectPaymentIntentConfiguration): Cancelable {
        val operation = Operation()
        run(operation, callback::onFailure) {
            checkConnected()
            callback.onSuccess(paymentIntent(stripe { card -> intent(card, paymentIntent.clientSecret, setup = false).also { card.collect(it) } }))
        }
        return operation
    }

    /** Stripe charges the card read into the intent; its issuer declines unless the card approves. */
    @Implementation
    fun confirmPaymentIntent(paymentIntent: PaymentIntent, callback: PaymentIntentCallback, config: ConfirmPaymentIntentConfiguration): Cancelable {
        val operation = Operation()
        run(operation, callback::onFailure) {
            checkConnected()
            val confirmed = stripe { card -> intent(card, paymentIntent.clientSecret, setup = false).takeIf { card.confirm(it) } }
                ?: throw TerminalException(TerminalErrorCode.DECLINED_BY_STRIPE_API, "Your card was declined.")
            callback.onSuccess(paymentIntent(confirmed))
        }
        return operation
    }

    /** Reads the presented card into the setup intent and verifies it with its issuer. */
    @Implementation
    fun processSetupIntent(setupIntent: SetupIntent, config: CollectSetupIntentConfiguration, callback: SetupIntentCallback): Cancelable {
        val operation = Operation()
        run(operation, callback::onFailure) {
            checkConnected()
            val verified = stripe { card -> intent(card, setupIntent.clientSecret.orEmpty(), setup = true).takeIf { card.collect(it); card.confirm(it) } }
                ?: throw TerminalException(TerminalErrorCode.DECLINED_BY_STRIPE_API, "Your card was declined.")
            callback.onSuccess(setupIntent(verified))
        }
        return operation
    }

    companion object {
        /** The app's token provider and terminal listener, as Terminal.init got them. */
        @Volatile var tokenProvider: ConnectionTokenProvider? = null
        @Volatile var listener: TerminalListener? = null
        @Volatile private var cachedToken: Pair<StandInBackend, String>? = null
        @Volatile private var discovery: Discovery? = null
        @Volatile private var reader = newReader()
        private fun newReader() = Executors.newSingleThreadExecutor { Thread(it, "stand-in-reader").apply { isDaemon = true } }

        /**
         * A new device start: the reader and its credentials are gone. The app's Tap to Pay service
         * outlives a test in this JVM, and work the last test began (a background connect) may wait
         * for a main-looper message Robolectric dropped: it is ended and the service reset, as a new
         * start of the app would have it. The last device's reader may still wait for a token from a
         * backend that is gone: the new device gets its own reader, and the old one's answers are dropped.
         */
        fun restart() {
            cachedToken = null
            discovery = null
            reader.shutdown()
            reader = newReader()
            StripeTapToPayService.shared.scope.coroutineContext.cancelChildren()
            StripeTapToPayService.shared.reset()
        }

        /** Runs [work] on the reader thread and hands its failure (or a cancel of [operation]) to [onFailure], unless the device restarted meanwhile. */
        private fun run(operation: Operation?, onFailure: (TerminalException) -> Unit, work: () -> Unit) {
            val device = reader
            device.execute {
                try {
                    if (operation?.cancelled == true) throw TerminalException(TerminalErrorCode.CANCELED, "The command was canceled.")
                    work()
                    operation?.completed = true
                } catch (e: Exception) {
                    operation?.completed = true
                    if (device === reader) onFailure(e as? TerminalException ?: TerminalException(TerminalErrorCode.STRIPE_API_ERROR, e.message ?: e.toString(), e))
                }
            }
        }

        /** Stripe's side: the card area of the running stand-in, under its lock. */
        private fun <T> stripe(block: (StandInCard) -> T): T {
            val backend = StandInBackend.current
                ?: throw TerminalException(TerminalErrorCode.STRIPE_API_CONNECTION_ERROR, "Could not connect to Stripe.")
            return backend.read { block(backend.area<StandInCard>()) }
        }

        private fun intent(card: StandInCard, secret: String?, setup: Boolean): StandInCard.Intent =
            card.intentBySecret(secret.orEmpty())?.takeIf { it.setup == setup && it.status != "canceled" }
                ?: throw TerminalException(TerminalErrorCode.INVALID_CLIENT_SECRET, "No such ${if (setup) "setup" else "payment"} intent.")

        /** The SDK authenticates with a connection token from the app's provider, kept until the credentials are cleared. */
        private fun connectionToken() {
            val backend = StandInBackend.current
            cachedToken?.takeIf { it.first === backend }?.let { return }
            val provider = tokenProvider ?: throw TerminalException(TerminalErrorCode.CONNECTION_TOKEN_PROVIDER_ERROR, "Terminal is not initialized.")
            val result = CompletableFuture<String>()
            provider.fetchConnectionToken(object : ConnectionTokenCallback {
                override fun onSuccess(token: String) { result.complete(token) }
                override fun onFailure(e: ConnectionTokenException) { result.completeExceptionally(e) }
            })
            val token = try { result.get(20, TimeUnit.SECONDS) } catch (e: Exception) {
                throw TerminalException(TerminalErrorCode.CONNECTION_TOKEN_PROVIDER_ERROR, "Connection token: ${e.cause?.message ?: e.message}")
            }
            if (backend !== StandInBackend.current) throw TerminalException(TerminalErrorCode.CANCELED, "The device was restarted.")
            if (!stripe { token in it.connectionTokens }) {
                throw TerminalException(TerminalErrorCode.STRIPE_API_ERROR, "Invalid connection token.")
            }
            cachedToken = backend!! to token
        }

        private fun checkLocation() {
            val context = ApplicationProvider.getApplicationContext<Context>()
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                context.getSystemService(LocationManager::class.java)?.isLocationEnabled != true
            ) {
                throw TerminalException(TerminalErrorCode.LOCATION_SERVICES_DISABLED, "Location services are disabled.")
            }
        }

        private fun checkConnected() {
            if (stripe { it.readerLocation } == null) throw TerminalException(TerminalErrorCode.NOT_CONNECTED_TO_READER, "No reader is connected.")
        }

        private fun reader(simulated: Boolean, location: String?) = Reader(
            deviceType = DeviceType.TAP_TO_PAY_DEVICE, id = "tmr_standin", isSimulated = simulated,
            serialNumber = "STAND-IN-TTP", label = "Tap to Pay", location = location?.let { Location(id = it) },
        )

        /** Stripe's API answers with JSON; the SDK decodes it into its models with its own serializers. */
        private val api = Json { ignoreUnknownKeys = true; explicitNulls = false }

        private fun intentJson(i: StandInCard.Intent) = JSONObject().put("id", i.id).put("clientSecret", i.secret).put("status", i.status)
            .put("created", i.created).put("livemode", false)

        private fun paymentIntent(i: StandInCard.Intent): PaymentIntent =
            api.decodeFromString(PaymentIntent.serializer(), intentJson(i).put("amount", i.amount).put("currency", "chf").toString())

        private fun setupIntent(i: StandInCard.Intent): SetupIntent = api.decodeFromString(SetupIntent.serializer(), intentJson(i).toString())
    }
}
