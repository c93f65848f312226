package ch.dranera.taporder

import android.content.pm.ApplicationInfo
import android.os.Build
import android.util.Log
import ch.dranera.taporder.core.AppPrefs
import com.stripe.stripeterminal.external.callable.Cancelable
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider
import com.stripe.stripeterminal.external.callable.DiscoveryListener
import com.stripe.stripeterminal.external.callable.OfflineListener
import com.stripe.stripeterminal.external.callable.TapToPayReaderListener
import com.stripe.stripeterminal.external.callable.TerminalListener
import com.stripe.stripeterminal.external.models.AllowRedisplay
import com.stripe.stripeterminal.external.models.DisconnectReason
import com.stripe.stripeterminal.external.models.OfflineStatus
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.PaymentStatus
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.TerminalErrorCode
import com.stripe.stripeterminal.external.models.TerminalException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Handles Stripe Terminal's Tap to Pay on Android.
 */
class StripeTapToPayService private constructor() :
    ConnectionTokenProvider, DiscoveryListener, TapToPayReaderListener, TerminalListener, OfflineListener {

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others in this scope.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var discoveryTask: Cancelable? = null
    /**
     * Volatile because this flag can be read from threads other than main.
     */
    @Volatile private var connectionStarted = false
    private var isCardLookupRunning = false

    data class CardContext(
        val locationId: String,
        val ready: Boolean,
        val termsAccepted: Boolean,
        val testMode: Boolean,
        val contextId: String
    )

    private data class CardLookupStart(
        val clientSecret: String,
        val intentId: String,
        val isSetup: Boolean,
        val allowRedisplay: AllowRedisplay
    )

    companion object {
        fun walletTopupReference(clientRef: String): String = "wallet_topup:$clientRef"

        /**
         * Must use the same prefix that walletTopupReference builds; a null reference counts as
         * empty and gives false.
         */
        fun isWalletTopupReference(reference: String?): Boolean =
            reference.orEmpty().startsWith("wallet_topup:")

        val shared: StripeTapToPayService = StripeTapToPayService()

        /**
         * TIRAMISU is API level 33.
         */
        val isOsSupported: Boolean
            get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU // Android 13
        val isDebuggable: Boolean
            get() = (AppPrefs.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

        /**
         * Counts both coroutine cancellation and the Terminal's CANCELED error code as a
         * cancellation.
         */
        private fun isCancellationError(error: Throwable): Boolean {
            if (error is CancellationException) return true
            val t = error as? TerminalException ?: return false
            return t.errorCode == TerminalErrorCode.CANCELED
        }

        private fun cancellationError(): CancellationException =
            CancellationException("Der Verbindungsaufbau wurde abgebrochen.")
    }

    // ===== TerminalListener =====

    override fun onPaymentStatusChange(status: PaymentStatus) {
        // Terminal callbacks are handled through the main-thread scope so the reads of
        // isCardLookupRunning and state and the setState calls stay on one thread; Main.immediate
        // runs at once when already on main.
        scope.launch {
            // While a card lookup runs, reader status changes are ignored so they cannot overwrite
            // the lookup's state.
            if (isCardLookupRunning) return@launch
            when (status) {
                PaymentStatus.READY -> {
                    // READY promotes only a Connecting state; any other state stays as it is.
                    if (state is TapToPayState.Connecting) {
                        setState(TapToPayState.Ready)
                    }
                }
                PaymentStatus.PROCESSING -> {
                    setState(TapToPayState.Processing)
                }
                PaymentStatus.WAITING_FOR_INPUT -> Unit
                PaymentStatus.NOT_READY -> {
                    // NOT_READY resets only a Processing state to Idle.
                    if (state is TapToPayState.Processing) {
                        setState(TapToPayState.Idle)
                    }
                }
            }
        }
    }

    override fun onPaymentIntentForwarded(paymentIntent: PaymentIntent, e: TerminalException?) {
        if (e != null) {
            Log.w("StripeTerminal", "Offline forwarding error for intent ${paymentIntent.id ?: "unknown"}: ${e.errorMessage}")
        }
    }

    override fun onForwardingFailure(e: TerminalException) {
        Log.w("StripeTerminal", "Offline forwarding general error: ${e.errorMessage}")
    }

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
}
