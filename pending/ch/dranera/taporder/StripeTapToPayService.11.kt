package ch.dranera.taporder

import ch.dranera.taporder.core.string
import com.stripe.stripeterminal.Terminal
import com.stripe.stripeterminal.external.callable.Cancelable
import com.stripe.stripeterminal.external.callable.ConnectionTokenCallback
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider
import com.stripe.stripeterminal.external.callable.DiscoveryListener
import com.stripe.stripeterminal.external.callable.OfflineListener
import com.stripe.stripeterminal.external.callable.TapToPayReaderListener
import com.stripe.stripeterminal.external.callable.TerminalListener
import com.stripe.stripeterminal.external.models.ConnectionConfiguration
import com.stripe.stripeterminal.external.models.ConnectionStatus
import com.stripe.stripeterminal.external.models.ConnectionTokenException
import com.stripe.stripeterminal.external.models.DisconnectReason
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.TerminalErrorCode
import com.stripe.stripeterminal.external.models.TerminalException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

class StripeTapToPayService : ConnectionTokenProvider, DiscoveryListener, TapToPayReaderListener,
    TerminalListener, OfflineListener {
    private var connectedContextId: String? = null
    private var connectedLoginToken: String? = null

    @Volatile
    private var sdkCredentialContextId: String? = null

    /**
     * The waiting continuation is taken and cleared first, so no callback can resume it while the
     * reset is running. It is only failed at the end, after state is back to Idle.
     */
    private suspend fun resetAfterCancellingDiscovery() {
        val pending = connectionContinuation
        connectionContinuation = null
        pendingContextId = null
        pendingLoginToken = null
        pendingSimulatedReader = null
        // Without an initialized Terminal there is no discovery or reader to stop, so only the
        // local fields are cleared and no SDK call is made.
        if (!Terminal.isInitialized()) {
            discoverCancelable = null
            connectedReaderName = null
            lastMessage = null
            state = TapToPayState.Idle
            resumeAbandonedConnection(pending)
            return
        }
        // Waits for the discovery cancel to finish before checking the connection, so the
        // disconnect below sees the status after discovery has stopped.
        discoverCancelable?.let { cancelable ->
            suspendCancellableCoroutine { cont ->
                cancelable.cancel(ResetDiscoveryCancelCallback(cont))
            }
        }
        if (Terminal.getInstance().connectionStatus == ConnectionStatus.CONNECTED) {
            suspendCancellableCoroutine { cont ->
                Terminal.getInstance().disconnectReader(ResetDisconnectCallback(cont))
            }
        }
        // Den gemerkten Verbindungskontext nur verwerfen, wenn der Reader wirklich getrennt ist.
        if (Terminal.getInstance().connectionStatus != ConnectionStatus.CONNECTED) {
            connectedContextId = null
            connectedLoginToken = null
            connectedSimulatedReader = null
        }
        discoverCancelable = null
        connectionContinuation = null
        connectedReaderName = null
        lastMessage = null
        state = TapToPayState.Idle
        resumeAbandonedConnection(pending)
    }

    /**
     * A null continuation is ignored. One that is no longer active, because it was already resumed
     * or cancelled, is also skipped, since resuming it again would throw.
     */
    private fun resumeAbandonedConnection(
        continuation: kotlinx.coroutines.CancellableContinuation<Unit>?,
    ) {
        if (continuation != null && continuation.isActive) {
            continuation.resumeWithException(cancellationError())
        }
    }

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
                    // Codes not listed above are matched by name, so any code whose name contains
                    // ATTESTATION gets the attestation message.
                    if (name.contains("ATTESTATION", ignoreCase = true)) {
                        return "Die Sicherheitsprüfung des Geräts (Attestation) ist fehlgeschlagen. Tap to Pay braucht ein unverändertes Gerät mit Google-Play-Diensten."
                    }
                }
            }
        }
        // Falls back from message to errorMessage to empty, then trims, so blank text ends in the
        // generic message at the end.
        val rawMessage = (error.message ?: (error as? TerminalException)?.errorMessage ?: "").trim()
        val lower = rawMessage.lowercase()
        // && binds tighter than ||, so each line is one alternative. The check is case-insensitive
        // because the text is lowercased.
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
        return rawMessage.ifEmpty { "Stripe Tap to Pay fehlgeschlagen." }
    }

    override fun fetchConnectionToken(callback: ConnectionTokenCallback) {
        requestConnectionTokenPayload { result: Result<JSONObject> ->
            result.fold(
                onSuccess = { payload ->
                    val secret = payload.string("secret")
                    if (!secret.isNullOrEmpty()) {
                        // Set before onSuccess, so the context id matches the secret the SDK is
                        // about to use. A missing context_id is stored as an empty string, not
                        // null.
                        sdkCredentialContextId = payload.string("context_id").orEmpty()
                        callback.onSuccess(secret)
                    } else {
                        // A reply without a secret fails with code 1004 and uses the server's
                        // message if it sent one.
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
        // SDK callbacks are moved onto scope, so the connection fields are only read and written
        // on the main dispatcher.
        scope.launch {
            // Discovery updates that arrive when no connect call is waiting are ignored.
            val pending = connectionContinuation ?: return@launch
            // Only the first discovered reader is used. An empty list ends the waiting connection
            // with NoReaderDiscovered.
            val reader = readers.firstOrNull()
            if (reader == null) {
                failConnection(TapToPayError.NoReaderDiscovered)
                return@launch
            }
            try {
                val config = ConnectionConfiguration.TapToPayConnectionConfiguration(
                    locationId,
                    true,
                    this@StripeTapToPayService,
                )
                Terminal.getInstance().connectReader(reader, config, ReaderConnectionCallback(this@StripeTapToPayService, pending))
            } catch (error: Exception) {
                failConnection(error)
            }
        }
    }

    override fun onDisconnect(reason: DisconnectReason) {
        scope.launch {
            // A disconnect during a connect attempt or a payment does not override the state.
            // Those flows set their own end state.
            if (connectionContinuation == null && connectTask == null && state !is TapToPayState.Processing) {
                state = TapToPayState.Idle
            }
        }
    }

    override fun onConnectionStatusChange(status: ConnectionStatus) {
        scope.launch { connectionStatusChange(status, this@StripeTapToPayService) }
    }

    private var pendingContextId: String? = null
    private var pendingLoginToken: String? = null
    private var pendingSimulatedReader: Boolean? = null
    private var connectedSimulatedReader: Boolean? = null

    private var connectTask: Deferred<Unit>? = null

    private var discoverCancelable: Cancelable? = null
    private var connectionContinuation: kotlinx.coroutines.CancellableContinuation<Unit>? = null

    /**
     * SupervisorJob keeps one failed launch from cancelling the other launches. Main.immediate
     * runs the block at once when already on the main thread.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
}
