package ch.dranera.taporder

import androidx.compose.runtime.mutableStateOf
import ch.dranera.taporder.core.NetworkMonitor
import ch.dranera.taporder.core.jsonOf
import ch.dranera.taporder.core.string
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import okhttp3.WebSocket
import org.json.JSONObject

class LoginWebSocketService {

    /**
     * Backed by Compose state, so composables that read these properties recompose when they
     * change.
     */
    private val shiftStartShownForSessionState = mutableStateOf(false)


    fun setShiftStartShownForSession(value: Boolean) {
        shiftStartShownForSessionState.value = value
    }

    private val incomingSupportMessageState = mutableStateOf<IncomingSupportMessage?>(null)
    private val pendingSupportTicketIdState = mutableStateOf<Int?>(null)
    private val forceLogoutReasonState = mutableStateOf<String?>(null)
    private val supportTicketsState = mutableStateOf<List<SupportTicketModel>>(emptyList())
    private val supportTicketsLoadStateState = mutableStateOf<SupportLoadState>(SupportLoadState.Idle)
    private val supportMessagesState = mutableStateOf<List<SupportMessageModel>>(emptyList())
    private val supportMessagesLoadStateState = mutableStateOf<SupportLoadState>(SupportLoadState.Idle)
    private val supportActiveTicketIdState = mutableStateOf<Int?>(null)

    var incomingSupportMessage: IncomingSupportMessage?
        get() = incomingSupportMessageState.value
        set(value) { incomingSupportMessageState.value = value }
    var pendingSupportTicketId: Int?
        get() = pendingSupportTicketIdState.value
        set(value) { pendingSupportTicketIdState.value = value }
    var forceLogoutReason: String?
        get() = forceLogoutReasonState.value
        set(value) { forceLogoutReasonState.value = value }
    var supportTickets: List<SupportTicketModel>
        get() = supportTicketsState.value
        set(value) { supportTicketsState.value = value }
    var supportTicketsLoadState: SupportLoadState
        get() = supportTicketsLoadStateState.value
        set(value) { supportTicketsLoadStateState.value = value }
    var supportMessages: List<SupportMessageModel>
        get() = supportMessagesState.value
        set(value) { supportMessagesState.value = value }
    var supportMessagesLoadState: SupportLoadState
        get() = supportMessagesLoadStateState.value
        set(value) { supportMessagesLoadStateState.value = value }
    var supportActiveTicketId: Int?
        get() = supportActiveTicketIdState.value
        set(value) { supportActiveTicketIdState.value = value }

    private val itemPrepStatsState = mutableStateOf<Map<Int, ItemPrepStat>>(emptyMap())
    private val prepStatsSampleSizeState = mutableStateOf(0)
    private val itemPrepDetailStateState = mutableStateOf<ItemPrepDetailState>(ItemPrepDetailState.Idle)
    internal var itemPrepDetailRequestSeq: Int = 0

    var itemPrepStats: Map<Int, ItemPrepStat>
        get() = itemPrepStatsState.value
        set(value) { itemPrepStatsState.value = value }
    var prepStatsSampleSize: Int
        get() = prepStatsSampleSizeState.value
        set(value) { prepStatsSampleSizeState.value = value }
    var itemPrepDetailState: ItemPrepDetailState
        get() = itemPrepDetailStateState.value
        set(value) { itemPrepDetailStateState.value = value }

    private val pendingOfflineCountState = mutableStateOf(0)
    private val offlineSyncReportState = mutableStateOf<List<OfflineSyncItem>>(emptyList())
    internal var flushedRefs = mapOf<String, FlushedRefInfo>()
    private val resumedFromPreviousSessionMessageState = mutableStateOf<String?>(null)

    var pendingOfflineCount: Int
        get() = pendingOfflineCountState.value
        set(value) { pendingOfflineCountState.value = value }
    var offlineSyncReport: List<OfflineSyncItem>
        get() = offlineSyncReportState.value
        set(value) { offlineSyncReportState.value = value }
    var resumedFromPreviousSessionMessage: String?
        get() = resumedFromPreviousSessionMessageState.value
        set(value) { resumedFromPreviousSessionMessageState.value = value }

    internal var pendingOrderRef: String? = null

    internal var wasEverConnected = false
    internal var reconnectTask: Job? = null
    internal var lastMenuMode = "RESTAURANT"
    internal var hasPendingFromPreviousSession = false

    internal val pendingOrdersKey = "dranera.offline.pendingOrders"
    internal val legacyPendingOrdersKey = "dranera.offline.pendingOrder"

    internal val webSocketURL = "wss://${BuildConfig.API_DOMAIN}/ws"

    /**
     * MainScope uses the main dispatcher, so every coroutine launched here runs on the main
     * thread.
     */
    private val scope: CoroutineScope = MainScope()
    internal val monitor = NetworkMonitor()
    internal var socketTask: WebSocket? = null
    internal var didStart = false
    internal var isNetworkAvailable = false
    internal var didReceiveWelcome = false
    internal var timeoutTask: Job? = null
    internal var pingTask: Job? = null
    internal var awaitingPongSince: Long = 0

    private val stornoStateState = mutableStateOf<PaymentCommandState>(PaymentCommandState.Idle)
    var stornoState: PaymentCommandState
        get() = stornoStateState.value
        set(value) { stornoStateState.value = value }
    private val editOrderStateState = mutableStateOf<PaymentCommandState>(PaymentCommandState.Idle)
    var editOrderState: PaymentCommandState
        get() = editOrderStateState.value
        set(value) { editOrderStateState.value = value }
    private val lastStornoedOrderIdState = mutableStateOf(0)
    var lastStornoedOrderId: Int
        get() = lastStornoedOrderIdState.value
        set(value) { lastStornoedOrderIdState.value = value }

    internal var groupLoginWantsDirectEntry = false

    internal var lastSubmittedCredentials: LoginCredentials? = null

    internal var sessionCredentials: LoginCredentials? = null
    internal var isSilentReauth: Boolean = false
    internal var reauthInFlight: Boolean = false
    internal var wasForceLoggedOut: Boolean = false
    internal var reloadAfterReauth: Boolean = false
    internal var sessionStartedAt: Date? = null

    /**
     * Runs once per instance; later calls return at once because didStart stays true.
     */
    fun start() {
        if (didStart) return
        didStart = true

        connectionState = ConnectionState.CheckingInternet
        // Migration runs before the pending orders are loaded and counted below.
        migrateLegacyPendingOrders()
        val pending = loadPendingOrders().visiblePendingCount()
        pendingOfflineCount = pending
        // True only when at least one visible pending order survived from an earlier run.
        hasPendingFromPreviousSession = pending > 0
        loadPendingWalletTopups()

        // Monitor callbacks are moved onto the main scope, so handlePathUpdate always runs on the
        // main dispatcher.
        monitor.start { available -> scope.launch { handlePathUpdate(available) } }
        // Handles the availability known at start, without waiting for the monitor's first
        // callback.
        scope.launch { handlePathUpdate(monitor.isAvailable) }
    }

    /**
     * Tears down the current socket first; with no network nothing is reconnected and the state
     * goes straight to Failed.
     */
    fun retryConnection() {
        disconnect()
        if (isNetworkAvailable) connectWebSocket() else {
            connectionState = ConnectionState.Failed("Keine Internetverbindung. Bitte WLAN oder mobile Daten aktivieren.")
        }
    }

    fun submitToken(token: String) {
        submitToken(token, null, null)
    }

    fun resolveGroupNameConfirm(accountKey: String?, firstName: String, lastName: String) {
        // Cleared before submitting, so a second call for the same prompt returns early.
        val pending = pendingGroupNameConfirm ?: return
        pendingGroupNameConfirm = null
        groupLoginWantsDirectEntry = true
        submitToken(
            pending.token,
            firstName,
            lastName,
            accountKey,
            forceNewUser = accountKey == null,
        )
    }

    fun dismissGroupNameConfirm() {
        pendingGroupNameConfirm = null
        groupLoginWantsDirectEntry = false
    }

    fun submitGroupLogin(token: String, firstName: String, lastName: String) {
        groupLoginWantsDirectEntry = true
        submitToken(token, firstName, lastName)
    }

    /**
     * Sends nothing unless the trimmed token is non-empty, the socket is Connected, the welcome
     * was received and no token is already being resolved.
     */
    internal fun submitToken(
        token: String,
        firstName: String?,
        lastName: String?,
        groupAccountKey: String? = null,
        forceNewUser: Boolean = false,
    ) {
        val safeToken = token.trim()
        if (safeToken.isEmpty()) return
        if (connectionState != ConnectionState.Connected || !didReceiveWelcome) {
            connectionState = ConnectionState.Failed("Verbindung zum Login-Server ist nicht bereit.")
            return
        }
        if (isResolvingToken) return

        val payload = jsonOf(
            "type" to "scan_token",
            "token" to safeToken,
            "client" to clientHandshakePayload(),
        )
        // A null or empty account key is left out of the payload.
        if (!groupAccountKey.isNullOrEmpty()) {
            payload.put("group_account_key", groupAccountKey)
        }
        if (forceNewUser) {
            payload.put("force_new_user", true)
        }
        // Blank names are left out, so the payload holds only trimmed, non-empty names.
        firstName?.trim()?.takeIf { it.isNotEmpty() }?.let { payload.put("first_name", it) }
        lastName?.trim()?.takeIf { it.isNotEmpty() }?.let { payload.put("last_name", it) }
        // Only a user-started submission clears the forced-logout flag; a silent reauth keeps it.
        if (!isSilentReauth) wasForceLoggedOut = false
        // Names are read back from the payload, so they are trimmed and non-empty, or null.
        lastSubmittedCredentials = LoginCredentials(
            token = safeToken,
            firstName = payload.string("first_name"),
            lastName = payload.string("last_name"),
        )
        TapToPayContext.shared.apply {
            this.token = safeToken
            val fn = payload.string("first_name")
            val ln = payload.string("last_name")
            // A login name is set only when both first and last name are present; one name alone
            // gives null.
            loginName = if (fn != null && ln != null && fn.isNotEmpty() && ln.isNotEmpty())
                TapToPayLoginName(fn, ln) else null
        }
        val body = encode(payload) ?: run {
            connectionState = ConnectionState.Failed("Token konnte nicht verarbeitet werden.")
            return
        }
        // Set before sending so a second submit is blocked; a returned send error resets it so the
        // user can retry.
        isResolvingToken = true
        sendText(body)?.let {
            isResolvingToken = false
            connectionState = ConnectionState.Failed("Senden an den Server fehlgeschlagen: $it")
        }
    }

    fun dismissUserModal() { scannedUser = null }
    fun dismissPendingGroupLogin() { pendingGroupLogin = null }

    fun showScannedUser(user: ScannedLoginUser) {
        scannedUser = user
    }
}
