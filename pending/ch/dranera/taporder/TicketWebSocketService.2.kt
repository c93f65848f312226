package ch.dranera.taporder

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ch.dranera.taporder.core.AppPrefs
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.NetworkMonitor
import ch.dranera.taporder.core.jsonOf
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.WebSocket
import org.json.JSONObject

class TicketWebSocketService {

    companion object {
        const val NETWORK_HOLD_ERROR = "Plätze konnten nicht reserviert werden. Bitte Verbindung prüfen und erneut versuchen."
        private val FORM_URLENCODED: MediaType = "application/x-www-form-urlencoded".toMediaType()
    }

    /**
     * SupervisorJob keeps one failing child from cancelling the others. Main.immediate runs
     * without a re-dispatch when already on the main thread.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    var connectionState by mutableStateOf<ConnectionState>(ConnectionState.CheckingInternet)
        private set
    var scannedTicket by mutableStateOf<ScannedTicket?>(null)
    var allTickets by mutableStateOf<List<ScannedTicket>>(emptyList())
    var alertMessage by mutableStateOf<String?>(null)
    var isProcessingScan by mutableStateOf(false)
        private set

    var saleSeatmap by mutableStateOf<SaleSeatmap?>(null)
    var saleSeatmapLoading by mutableStateOf(false)
    var saleSeatmapError by mutableStateOf<String?>(null)

    var recentSales by mutableStateOf<List<RecentSale>>(emptyList())
    var recentSalesLoading by mutableStateOf(false)
    var recentSalesError by mutableStateOf<String?>(null)

    var performances by mutableStateOf<List<Performance>>(emptyList())
    var selectedPerformanceId by mutableStateOf<Int?>(null)

    /**
     * Falls back to the first performance when no id is selected or the id is not in the list.
     */
    val selectedPerformance: Performance?
        get() = selectedPerformanceId?.let { id -> performances.firstOrNull { it.id == id } } ?: performances.firstOrNull()

    /**
     * For example, scanned 12 and sold 40 gives "12/40".
     */
    val counterText: String?
        get() = selectedPerformance?.let { "${it.scanned}/${it.sold}" }

    internal val webSocketURL = "wss://ws.venue-tickets.example/auth"
    internal val monitor = NetworkMonitor(AppPrefs.context)
    internal var socketTask: WebSocket? = null
    internal var timeoutTask: Job? = null
    internal var pingTask: Job? = null
    internal var performancePollTask: Job? = null
    internal var scanTimeoutTask: Job? = null
    internal var didStart = false
    internal var isAuthenticated = false
    internal var eventId: Int = 0
    internal var authenticatedToken: String? = null
    internal var authRequested = false
    internal var authRejected = false
    internal var didReceiveWelcome = false
    internal var isNetworkAvailable = false
    internal var lastPerformancesErrorAt: Date? = null
    internal val outboundQueue = ArrayList<JSONObject>()
    internal var redeemedTokens = mutableSetOf<String>()

    private var parkedSaleHoldToken: String? = null
    private var saleHoldGeneration: Long = 0L
    private var saleHoldRefreshTask: Job? = null
    private var saleHoldReleaseEpoch: Long = 0L
    private var saleHoldSessionRef: String? = null
    private var saleHoldVersion: Long = 0L
    private var saleSeatPollTask: Job? = null
    var saleHoldToken by mutableStateOf<String?>(null)
        private set
    var saleHoldSeats by mutableStateOf<Set<String>>(emptySet())
        private set
    private val saleHoldMutex = Mutex()

    fun start() {
        // A repeated start only re-checks authentication. The network monitor is registered once.
        if (didStart) {
            ensureAuthenticatedWithCurrentLogin()
            return
        }

        didStart = true
        connectionState = ConnectionState.CheckingInternet

        // Availability changes are handed to the main-thread scope so state updates happen there.
        monitor.start { available -> scope.launch { onNetworkAvailabilityChanged(available) } }
    }

    fun stop() {
        // The sale hold is released and seat polling stopped before the socket is closed with the
        // normal-closure code 1000.
        releaseSaleHold()
        stopSaleSeatmapPolling()
        didStart = false
        timeoutTask?.cancel()
        pingTask?.cancel()
        performancePollTask?.cancel()
        socketTask?.close(1000, null)
    }

    fun submitTicket(ticketCode: String) {
        // Wertkarten-Payload: rein lokal parsen, kein Server-Roundtrip
        if (WalletPayload.looksLikeWalletCode(ticketCode)) {
            // Wallet codes are parsed locally, so they are accepted without a server connection
            // but still respect the one-scan-at-a-time guard.
            if (isProcessingScan || scannedTicket != null) return
            val card = WalletPayload.parse(ticketCode)
            if (card == null) {
                alertMessage = "Ungültiger Wertkarten-Code."
                return
            }
            Haptics.light()
            scannedTicket = ScannedTicket.walletCard(card.code)
            return
        }

        // The connection check comes before the busy check, so an offline scan always raises an
        // alert even while a modal is open.
        if (connectionState != ConnectionState.Connected) {
            alertMessage = "Keine Verbindung zum Ticket-Server. Bitte Verbindung prüfen und erneut versuchen."
            return
        }
        if (isProcessingScan || scannedTicket != null) return

        isProcessingScan = true
        Haptics.light()
        scheduleScanTimeout()

        sendWebSocketMessage(jsonOf(
            "type" to "ticket_scan",
            "ticket" to ticketCode
        ))
    }

    internal fun finishProcessingScan() {
        scanTimeoutTask?.cancel()
        scanTimeoutTask = null
        if (isProcessingScan) isProcessingScan = false
    }

    internal fun scheduleScanTimeout() {
        scanTimeoutTask?.cancel()
        scanTimeoutTask = scope.launch {
            delay(12_000)
            // The timeout only fires if no response has ended processing first.
            // finishProcessingScan cancels this job.
            if (!isActive) return@launch
            if (isProcessingScan) {
                isProcessingScan = false
                scanTimeoutTask = null
                alertMessage = "Zeitüberschreitung beim Prüfen des Tickets. Bitte erneut scannen."
            }
        }
    }

    fun dismissTicketModal() {
        scannedTicket = null
    }

    fun configureEvent(newEventId: Int) {
        // Non-positive ids are ignored and leave the current event unchanged.
        if (newEventId <= 0) return

        // Switching events drops all per-event state. Clearing the outbound queue keeps messages
        // built for the old event from being sent after the switch.
        if (newEventId != eventId) {
            releaseSaleHold()
            // Cleared after the release so a hold token from the previous event is never reused.
            parkedSaleHoldToken = null
            stopSaleSeatmapPolling()
            eventId = newEventId
            performances = emptyList()
            selectedPerformanceId = null
            saleSeatmap = null
            saleSeatmapError = null
            scannedTicket = null
            allTickets = emptyList()
            outboundQueue.clear()
        }

        ensureAuthenticatedWithCurrentLogin()
        if (connectionState == ConnectionState.Connected) {
            requestPerformances()
        }
    }

    fun ensureAuthenticatedWithCurrentLogin() {
        if (!didStart || socketTask == null) return

        // A missing login token counts as empty, so logging out while authenticated also differs
        // from the stored token and forces a reconnect.
        val currentToken = TapToPayContext.shared.token ?: ""
        val authenticated = authenticatedToken
        if (authenticated != null) {
            if (authenticated != currentToken) {
                // Op-Token hat gewechselt → Socket neu aufbauen
                retryConnection()
            }
            return
        }
        // Noch nicht authentifiziert: Token senden, sobald es vorhanden und die Verbindung aufgebaut ist.
        if (currentToken.isNotEmpty() && connectionState == ConnectionState.Connected) {
            sendAuthTokenIfNeeded()
        }
    }

    fun requestPerformances() {
        // Needs both a configured event and a live connection; otherwise nothing is sent.
        if (eventId <= 0 || connectionState != ConnectionState.Connected) return
        sendWebSocketMessage(jsonOf(
            "type" to "list_performances",
            "event_id" to eventId
        ))
    }

}
