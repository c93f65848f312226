package ch.dranera.taporder

import com.stripe.stripeterminal.Terminal
import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.callable.Cancelable
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider
import com.stripe.stripeterminal.external.callable.DiscoveryListener
import com.stripe.stripeterminal.external.callable.OfflineListener
import com.stripe.stripeterminal.external.callable.TapToPayReaderListener
import com.stripe.stripeterminal.external.callable.TerminalListener
import com.stripe.stripeterminal.external.models.ConnectionStatus
import com.stripe.stripeterminal.external.models.DeviceType
import com.stripe.stripeterminal.external.models.DiscoveryConfiguration
import com.stripe.stripeterminal.external.models.TerminalException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Tap&Order Stripe Terminal (Tap to Pay) manager.
 *
 * Owns the Terminal-SDK connection and exposes a small state machine
 * that the UI observes.
 */
class StripeTapToPayService : ConnectionTokenProvider, DiscoveryListener, TapToPayReaderListener, TerminalListener, OfflineListener {

    /**
     * The main-thread dispatcher keeps every field here on one thread without locks. SupervisorJob
     * stops one failed connect task from cancelling the scope for later ones.
     */
    internal val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** In-flight connect task, shared by concurrent callers. */
    private var connectTask: Deferred<Unit>? = null
    private var connectTaskGeneration: Int = 0
    private var connectTaskLoginToken: String? = null
    private var currentTestMode: Boolean = false

    /** Context id of the SDK-level credentials. */
    @Volatile private var sdkCredentialContextId: String? = null

    /** Context of the currently connected reader. */
    private var connectedContextId: String? = null
    private var connectedLoginToken: String? = null
    private var connectedSimulatedReader: Boolean? = null

    // Discover/connect bookkeeping.
    internal var connectionContinuation: CancellableContinuation<in Unit>? = null
    internal var discoverCancelable: Cancelable? = null
    internal var pendingContextId: String? = null
    internal var pendingLoginToken: String? = null
    internal var pendingSimulatedReader: Boolean? = null

    /**
     * Connect once, and let one caller own the connect task. Concurrent callers
     * await the same task instead of spawning parallel discovery/connect work.
     */
    @Throws(TapToPayError.Network::class, TapToPayError.OsVersionNotSupported::class)
    internal suspend fun ensureConnected() {
        configureTerminalIfNeeded()
        if (!Terminal.isInitialized()) {
            if (!isOsSupported()) {
                throw TapToPayError.OsVersionNotSupported
            }
            throw TapToPayError.Network("Stripe Terminal konnte nicht initialisiert werden.")
        }

        // An existing reader may only be reused within the login that connected it.
        if (isConnectedForCurrentLogin() && locationId.trim().isNotEmpty()) {
            connectedReaderName = "Tap to Pay"
            if (state != TapToPayState.Processing) state = TapToPayState.Ready
            return
        }

        // Reuse a connect task only inside the same login. A leftover task from
        // an old login is awaited first and then replaced by a fresh one.
        connectTask?.let { task ->
            if (connectTaskLoginToken == TapToPayContext.shared.token) {
                // Same login: every caller shares this one result, including its failure.
                task.await()
                return
            }
            try { task.await() } catch (_: Exception) { /* stale task — will be replaced */ }
            // While this caller was suspended, another caller may already have installed a task
            // for the current login. Join that task instead of starting a third.
            if (connectTask != null && connectTaskLoginToken == TapToPayContext.shared.token) {
                connectTask?.await()
                return
            }
            // The stale task may have left a reader connected for the current login, which needs
            // no new task.
            if (isConnectedForCurrentLogin() && locationId.trim().isNotEmpty()) {
                connectedReaderName = "Tap to Pay"
                if (state != TapToPayState.Processing) state = TapToPayState.Ready
                return
            }
        }

        // The generation is bumped before the task exists. An older task's finally block and its
        // generation checks then see that a newer task has taken over.
        val generation = connectTaskGeneration + 1
        connectTaskGeneration = generation
        // The task clears itself when it ends, unless a newer task has replaced it.
        val task = scope.async(start = CoroutineStart.LAZY) {
            try {
                performConnect(generation)
            } finally {
                if (connectTaskGeneration == generation) {
                    connectTask = null
                    connectTaskLoginToken = null
                }
            }
        }
        connectTask = task
        connectTaskLoginToken = TapToPayContext.shared.token
        task.await()
    }

    /** Connect/reconnect the Tap to Pay reader for the current context. */
    private suspend fun performConnect(generation: Int) {
        // The token is captured before any suspension. The reader is then tied to the login that
        // started this connect, even if the login changes meanwhile.
        val tokenAtStart = TapToPayContext.shared.token
        // Refresh the context first, then forget the reader if the context
        // changed before reconnecting.
        val context = fetchCardContext()
        // fetchCardContext suspends, so a newer ensureConnected may have replaced this task by
        // now. Abandon this one.
        if (connectTaskGeneration != generation) throw cancellationError()

        currentTestMode = context.testMode
        // A null credential context means no credentials have been set yet, which does not count
        // as a change.
        val contextChanged = sdkCredentialContextId != null && sdkCredentialContextId != context.contextId
        val readerContextChanged = Terminal.getInstance().connectionStatus == ConnectionStatus.CONNECTED &&
            (connectedContextId != context.contextId ||
                (connectedSimulatedReader != null && connectedSimulatedReader != useSimulatedReader))
        if (contextChanged || readerContextChanged) {
            // Refuse to destroy a live reader mid-charge.
            if (state == TapToPayState.Processing) throw TapToPayError.Network("Zahlung läuft noch.")
            resetForContextChange()
        }

        // Throws CardNotReady when the context is not ready.
        check(context.ready) { throw TapToPayError.CardNotReady }

        this.locationId = context.locationId
        ensureLocationIdLoaded()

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
        resetAfterCancellingDiscovery()
        // Only the latest generation may go on to reader discovery.
        if (connectTaskGeneration != generation) throw cancellationError()

        check(isOsSupported()) { throw TapToPayError.OsVersionNotSupported }

        // Discover a simulated reader when configured to.
        val useSim = useSimulatedReader
        val config = DiscoveryConfiguration.TapToPayDiscoveryConfiguration(isSimulated = useSim)
        val support = Terminal.getInstance().supportsReadersOfType(
            DeviceType.TAP_TO_PAY_DEVICE,
            config,
        )
        check(support.isSupported) {
            // Falls back to NoReaderDiscovered when the SDK gives no error of its own.
            throw support.error ?: TapToPayError.NoReaderDiscovered
        }
        if (!TapToPayLocation.shared.isAuthorized()) {
            throw TapToPayError.Network(
                "Für Tap to Pay wird die Standortfreigabe benötigt. Bitte den Standortzugriff erlauben (Einstellungen › Apps › Tap&Order › Berechtigungen)."
            )
        }
        if (!TapToPayLocation.shared.isLocationServicesEnabled()) {
            throw TapToPayError.Network(
                "Für Tap to Pay müssen die Standortdienste eingeschaltet sein (Einstellungen › Standort)."
            )
        }

        // Recorded before discovery so the result can be attributed to this context, login and
        // reader mode.
        pendingContextId = context.contextId
        pendingLoginToken = tokenAtStart
        pendingSimulatedReader = useSim
        state = TapToPayState.Connecting

        // Suspends until the stored continuation is resumed or this coroutine is cancelled.
        suspendCancellableCoroutine<Unit> { cont ->
            connectionContinuation = cont
            try {
                // Discovery gets its own configuration instance.
                val discoveryConfig = DiscoveryConfiguration.TapToPayDiscoveryConfiguration(isSimulated = useSim)
                discoverCancelable = Terminal.getInstance().discoverReaders(
                    discoveryConfig,
                    this,
                    object : Callback {
                        override fun onSuccess() {
                            // SDK callbacks are moved onto scope so the state changes run on the
                            // main thread.
                            scope.launch { onConnectSuccess() }
                        }

                        override fun onFailure(e: TerminalException) {
                            scope.launch { onConnectFailure(cont, e) }
                        }
                    },
                )
            } catch (e: Exception) {
                // discoverReaders threw synchronously. The isActive guard prevents resuming a
                // continuation that was already resumed or cancelled.
                connectionContinuation = null
                if (cont.isActive) cont.resumeWithException(e)
            }
        }
    }

}
