/*
 * Holds the login and session state of the ordering client as Compose snapshot state, and receives
 * messages from an OkHttp WebSocket. Text and binary frames both go through receiveMessage, which
 * parses JSON on a private single-thread dispatcher and then returns to the main-thread scope to
 * hand the object to onMessage. Each socket callback compares its socket with the webSocket field,
 * so events from a replaced or cleared socket are dropped. Failures and server closes clear both
 * socket fields and report through handleConnectionIssue, which updates connectionLostMessage and
 * connectionState together.
 */
package ch.dranera.taporder

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ch.dranera.taporder.core.AppPrefs
import ch.dranera.taporder.core.NetworkMonitor
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

/**
 * Most properties are backed by Compose mutableStateOf, so composables that read them recompose
 * when they change. Properties with a private setter can only be written by code inside this
 * class.
 */
class LoginWebSocketService {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others. Main.immediate
     * runs a launched block at once when the caller is already on the main thread, so every state
     * write made through this scope happens on the main thread.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Eigener Ein-Thread-Dispatcher, damit das Parsen nicht auf dem Main-Thread läuft.
    private val parseDispatcher =
        Executors.newSingleThreadExecutor { r -> Thread(r, "tao-offline-queue") }.asCoroutineDispatcher()

    /**
     * Starts at CheckingInternet. Within this class only handleConnectionIssue changes it, and
     * always to Disconnected carrying the same text as connectionLostMessage.
     */
    var connectionState by mutableStateOf<ConnectionState>(ConnectionState.CheckingInternet); private set
    var scannedUser by mutableStateOf<ScannedUser?>(null)
    var activeUser by mutableStateOf<ActiveUser?>(null)

    /** Wartet auf Namenseingabe: QR-Token eines Mehrfach-Zugangs (Token + Konto). */
    var pendingGroupLogin by mutableStateOf<Pair<String, String>?>(null)

    /** Bestätigungsabfrage für den Gruppennamen; null = keine offen. */
    var pendingGroupNameConfirm by mutableStateOf<String?>(null)

    /** Dialog-Zustand der Abmelde-Bestätigung: null = zu. */
    var logoutConfirm by mutableStateOf<Boolean?>(null)

    /**
     * Read-only from outside; nothing in this class writes it after the initial false.
     */
    var isResolvingToken by mutableStateOf(false); private set
    var menuLoadState by mutableStateOf<MenuLoadState>(MenuLoadState.Idle)
    var menuData by mutableStateOf<MenuData?>(null)
    var eventSettings by mutableStateOf<EventSettings?>(null)
    /** Meldungen-Abschnitt in der Seitenleiste. */
    var sidebarMessagesEnabled by mutableStateOf(true); private set
    /** Support-Chat-Abschnitt. Beide beim Start an. */
    var sidebarSupportEnabled by mutableStateOf(true); private set
    var roleInfoText by mutableStateOf<String?>(null)
    var orders by mutableStateOf<List<Order>>(emptyList())
        private set
    /** Storno-Mitteilungen. */
    var stornoNotices by mutableStateOf<List<WsStornoNotice>>(emptyList())
    var ordersLoadState by mutableStateOf<OrdersLoadState>(OrdersLoadState.Idle)
        private set
    var ordersScope by mutableStateOf("mine")
    var tableGate by mutableStateOf<String?>(null)
    /**
     * This is a plain MutableSet, not snapshot state, so adding or removing ids does not trigger
     * recomposition.
     */
    var expectedNewOrderIds = mutableSetOf<Int>()
    var pickupCheck by mutableStateOf<PickupCheck?>(null)
    var slipNumberStatus by mutableStateOf<SlipStatus?>(null)
    var roomPlanLoadState by mutableStateOf<RoomPlanLoadState>(RoomPlanLoadState.Idle)
        private set
    var roomPlan by mutableStateOf<RoomPlan?>(null)
        private set
    var orderSubmitState by mutableStateOf<OrderSubmitState>(OrderSubmitState.Idle)
    var lastSubmittedItemIds by mutableStateOf<Map<Int, Int>>(emptyMap())
        private set
    var lastStornoOutcome by mutableStateOf<StornoOutcome?>(null)
    var tableBlocked by mutableStateOf<TableBlocked?>(null)
    var insufficientStock by mutableStateOf<List<InsufficientItem>?>(null)
    var itemNotAllowed by mutableStateOf<String?>(null)
    var paymentSession by mutableStateOf<PaymentSession?>(null)
    var paymentSessionOrderId by mutableStateOf(0)
        private set
    var paymentCommandState by mutableStateOf<PaymentCommandState>(PaymentCommandState.Idle)
    var paymentLock by mutableStateOf<String?>(null)
    var takeoverRequestState by mutableStateOf<PaymentCommandState>(PaymentCommandState.Idle)
    var releasedPaymentOrderId by mutableStateOf(0)
    var releasedPaymentBy by mutableStateOf<String?>(null)
    var releasedPaymentRequestedBy by mutableStateOf<String?>(null)
    var takeoverRequestedOrderId by mutableStateOf(0)
        private set
    var dismissedTakeoverOrderId by mutableStateOf(0)
        private set
    var dismissedTakeoverBy by mutableStateOf<String?>(null)
        private set
    var cancelOrderProblem by mutableStateOf<String?>(null)
    var markPaidState by mutableStateOf<MarkPaidState>(MarkPaidState.Idle)
    var markPaidFailureCode by mutableStateOf<String?>(null)
    var lastMarkPaidBonSummary by mutableStateOf<BonSummary?>(null)
    var bonQuoteState by mutableStateOf<BonQuoteState>(BonQuoteState.Idle)
    var depositReturnState by mutableStateOf<DepositCommandState>(DepositCommandState.Idle)
    var depositReturnFailureCode by mutableStateOf<String?>(null)
    var depositReturns by mutableStateOf<List<PendingDepositReturn>>(emptyList())
    /** Pfand-Zusammenfassung. */
    var depositSummary by mutableStateOf<List<DepositSummaryLine>>(emptyList())
        private set
    var depositReturnsLoadState by mutableStateOf<DepositListState>(DepositListState.Idle)
    var depositCancelState by mutableStateOf<PaymentCommandState>(PaymentCommandState.Idle)
    var outputDepositSettings by mutableStateOf<OutputDepositSettings?>(null)
    var depositListTypes by mutableStateOf<List<Int>>(emptyList())

    var lastSubmittedTotals by mutableStateOf<OrderTotals?>(null)
    var walletLookupState by mutableStateOf<WalletLookupState>(WalletLookupState.Idle)
    var walletHistoryState by mutableStateOf<WalletHistoryState>(WalletHistoryState.Idle)
    var walletCreateState by mutableStateOf<WalletCreateState>(WalletCreateState.Idle)
    var walletResendState by mutableStateOf<WalletResendState>(WalletResendState.Idle)
    var walletTopupState by mutableStateOf<WalletTopupState>(WalletTopupState.Idle)
    var walletQuoteState by mutableStateOf<WalletQuoteState>(WalletQuoteState.Idle)
    var lastWalletChange by mutableStateOf<WalletChangeSummary?>(null); private set
    /** Wallet-Änderungen aus dem letzten Zahlen. */
    var lastMarkPaidWalletSummary by mutableStateOf<WalletChangeSummary?>(null)
    /** Wallet-Fehler beim Zahlen. */
    var markPaidWalletFailure by mutableStateOf<String?>(null)
    var lastMarkPaidWasAlreadyPaid by mutableStateOf(false)
        private set
    var pendingWalletTopups by mutableStateOf<List<WalletPendingTopup>>(emptyList())

    // Event-Konfiguration: Wallet-Modus, Login-Wallet-Zugang, Tischtabs.
    var loginWalletMode by mutableStateOf("off")
    var loginWalletTopupAllowed by mutableStateOf(false)
    var loginWalletRedeemAllowed by mutableStateOf(false)
    var loginWalletRequireName by mutableStateOf(false)
    var loginWalletRequireEmail by mutableStateOf(false)
    var loginTableTabsEnabled by mutableStateOf(false)

    // Tisch-Zustand.
    var eventTables by mutableStateOf<List<EventTableEntry>>(emptyList()); private set
    var eventTablesLoadState by mutableStateOf<TableListLoadState>(TableListLoadState.Idle); private set
    var eventTablesServerEnabled by mutableStateOf(false)
    var openTables by mutableStateOf<List<OpenTable>>(emptyList()); private set
    var openTablesLoadState by mutableStateOf<TableListLoadState>(TableListLoadState.Idle); private set
    var tablePaymentClaim by mutableStateOf<TablePaymentClaim?>(null); private set
    var tableClaimState by mutableStateOf<PaymentCommandState>(PaymentCommandState.Idle); private set
    var tablePaymentLock by mutableStateOf<TableLock?>(null); private set
    var tablePaymentState by mutableStateOf<TablePaymentState>(TablePaymentState.Idle)
    var tableChanged by mutableStateOf<Map<String, Long>?>(null); private set
    var lastTablePaymentResult by mutableStateOf<TablePaymentCompleted?>(null); private set
    var orderSubmitFailureCode by mutableStateOf<String?>(null)

    // Stand-Zustand.
    var standItems by mutableStateOf<List<StandItem>>(emptyList()); private set
    var standItemsLoadState by mutableStateOf<StandListLoadState>(StandListLoadState.Idle); private set
    var standRoleLabel by mutableStateOf<String?>(null)
    var standSaveState by mutableStateOf<StandCommandState>(StandCommandState.Idle); private set
    var standStockState by mutableStateOf<StandCommandState>(StandCommandState.Idle); private set
    var standVisibilityState by mutableStateOf<StandCommandState>(StandCommandState.Idle); private set
    /** Gespeichertes Layout + Lade-/Speicher-Zustand. */
    var standLayout by mutableStateOf<StandLayout?>(null)
    var standLayoutState by mutableStateOf<StandListLoadState>(StandListLoadState.Idle); private set
    var standLayoutCommandState by mutableStateOf<StandLayoutCommandState>(StandLayoutCommandState.Idle)
        private set
    var standOutputPoints by mutableStateOf<List<OutputPoint>>(emptyList()); private set

    var stockRevision by mutableStateOf(0); private set
    /**
     * This is a plain map outside Compose state, so the UI does not notice changes to it until
     * some observed property changes as well.
     */
    private val recentStockChanges = mutableMapOf<Int, Long>()

    var insufficientStockItemId by mutableStateOf<Int?>(0)
    private var walletTopupsInFlight = mutableSetOf<String>()

    var connectionLostMessage by mutableStateOf<String?>(null); private set
    var onlineUsers by mutableStateOf<List<OnlineUser>>(emptyList()); private set
    var shiftMembers by mutableStateOf<List<ShiftMember>>(emptyList()); private set
    var chatPartners by mutableStateOf<List<ChatPartner>>(emptyList())
    var chatMessages by mutableStateOf<List<ChatMessage>>(emptyList()); private set
    var activeChatPartner by mutableStateOf<ChatPartner?>(null)
    var incomingMessage by mutableStateOf<IncomingMessage?>(null); private set
    var pendingChatPartnerAccount by mutableStateOf<String?>(null); private set

    var chatRooms by mutableStateOf<List<ChatRoom>>(emptyList()); private set
    var roomMessages by mutableStateOf<Map<Int, List<RoomMessage>>>(emptyMap()); private set
    var roomHasMore by mutableStateOf<Map<Int, Boolean>>(emptyMap()); private set
    var activeChatRoomId by mutableStateOf<Int?>(null)
    var incomingRoomMessage by mutableStateOf<IncomingRoomMessage?>(null); private set
    var pendingChatRoomId by mutableStateOf<Int?>(null); private set
    var roomSendError by mutableStateOf<RoomSendError?>(null)
    var chatRoomsEnabled by mutableStateOf(true); private set
    var unpaidHandoverNotice by mutableStateOf(true); private set
    var appStockRefillAllowed by mutableStateOf(false); private set
    /**
     * These are private plain maps and sets; none of them is observed by Compose.
     */
    private var pendingStockRefills = mutableMapOf<Int, PendingStockRefill>()
    private var pendingPaymentStatusChecks = mutableMapOf<Int, Long>()
    private var knownRoomMessageIds = mutableMapOf<Int, MutableSet<Int>>()
    private var pendingRoomSends = mutableMapOf<String, Int>()

    /** Offline-Queue: Schlüssel der wartenden Sends. */
    private var pendingOrdersKey = "dranera.pending_orders_v2"
    private var legacyPendingOrdersKey = "dranera.pending_orders_v1"   // Altbestand

    var incomingOrderQuestion by mutableStateOf<IncomingOrderQuestion?>(null); private set
    var answeredOrderQuestion by mutableStateOf<AnsweredOrderQuestion?>(null); private set
    var pendingQuestionsTab by mutableStateOf(false); private set
    /** HinweisId → Sendestatus; fehlt = idle. */
    var orderQuestionSendStates by mutableStateOf<Map<String, String>>(emptyMap()); private set
    var orderQuestionsAnswering by mutableStateOf<Set<String>>(emptySet())
        private set
    var orderQuestionAnswerError by mutableStateOf<String?>(null)
        private set
    private var pendingOrderQuestionSends: MutableMap<String, TypedAnswer?> = mutableMapOf<String, TypedAnswer?>()
    var openSupportTicketId by mutableStateOf(0)
        private set
    var publishOrderFailed by mutableStateOf<String?>(null)
        private set
    var supportActionError by mutableStateOf<String?>(null)
        private set

    /** Serverseitige Konto-ID des eingeloggten Kontos; null bis zur Anmeldung. */
    var serverAccountKey by mutableStateOf<String?>(null)
        private set
    var autoEnterUser by mutableStateOf<String?>(null)
    var pendingAlerts by mutableStateOf<List<CustomerNotice>>(emptyList()); private set
    private var alertAcksInFlight = mutableSetOf<Int>()
    /** id → abgegebene Antwort. */
    private var flushedAlertAnswers = mutableMapOf<Int, String?>()
    var shiftStartHint by mutableStateOf<String?>(null)
        private set
    private var shiftStartShownForSession by mutableStateOf(false)
    var incomingSupportMessage by mutableStateOf<IncomingSupportMessage?>(null)
        private set
    var pendingSupportTicketId by mutableStateOf<Int?>(null)
        private set
    /** Gesetzt = der Kiosk muss abmelden. */
    var forceLogoutReason by mutableStateOf<String?>(null)
        private set
    var supportTickets by mutableStateOf<List<SupportTicket>>(emptyList())
        private set
    var supportTicketsLoadState by mutableStateOf<SupportLoadState>(SupportLoadState.Idle)
        private set
    var supportMessages by mutableStateOf<List<SupportMsg>>(emptyList())
        private set
    var supportMessagesLoadState by mutableStateOf<SupportLoadState>(SupportLoadState.Idle)
        private set
    var supportActiveTicketId by mutableStateOf<Int?>(null)
    var orderQuestionThreads by mutableStateOf<List<OrderThread>>(emptyList())
        private set
    var pendingQuestionThreadOrderId by mutableStateOf<Int?>(null)
    var incomingOrderThreadNotice by mutableStateOf<IncomingOrderThreadNotice?>(null)
        private set
    var orderThreadOutbox by mutableStateOf<List<OrderThreadOutboxEntry>>(emptyList())
        private set
    var knownThreadMessageIds = mutableSetOf<Int>()
        private set
    private val pendingThreadStateChanges = mutableMapOf<Int, String>()

    var orderQuestionsIncoming by mutableStateOf<List<IncomingOrderQuestion>>(emptyList())
        private set
    var orderQuestionsOutgoing by mutableStateOf<List<TypedAnswer?>>(emptyList())
        private set

    var itemPrepStats by mutableStateOf<Map<Int, Int>>(emptyMap())
    var prepStatsSampleSize by mutableStateOf(10); private set
    var itemPrepDetailState by mutableStateOf<ItemPrepDetailState>(ItemPrepDetailState.Idle)
    /** Offene Aufträge in der Offline-Queue. */
    var pendingOfflineCount by mutableStateOf(0); private set
    var offlineSyncReport by mutableStateOf<List<SyncRow>>(emptyList()); private set
    private val flushedRefs = mutableMapOf<String, OfflineReflect>()
    var resumedFromPreviousSessionMessage by mutableStateOf<String?>(null)
        private set
    private var lastMenuMode = "grid"
    private var webSocketURL = "wss://ws.ordering-service.example/auth"
    /**
     * Built with the application context from AppPrefs when the service is constructed.
     */
    private var monitor = NetworkMonitor(AppPrefs.context)
    var stornoState by mutableStateOf<PaymentCommandState>(PaymentCommandState.Idle)
    var editOrderState by mutableStateOf<PaymentCommandState>(PaymentCommandState.Idle)
    var lastStornoedOrderId by mutableStateOf(0)
        private set

    /**
     * Holds the socket whose callbacks currently count. receiveMessage, onFailure and onClosed
     * compare against it by reference, not by equality.
     */
    private var webSocket: WebSocket? = null
    /**
     * Always cleared together with webSocket in onFailure and onClosed.
     */
    private var webSocketTask: WebSocket? = null
    /**
     * onFailure calls onLoggedOut only while this is false.
     */
    private var isAuthenticated = false
    /**
     * Invoked on the main thread from onFailure when the current socket fails while
     * isAuthenticated is false.
     */
    var onLoggedOut: (() -> Unit)? = null
    /** Bekommt jede Nachricht des aktuellen Sockets als JSON, auf dem Main-Thread. */
    var onMessage: ((JSONObject) -> Unit)? = null

    /**
     * Parses on parseDispatcher so that large payloads do not block the main thread, then launches
     * back on scope to deliver the result. The socket argument is carried along so that the
     * delivery step can check whether it is still the current socket.
     */
    private fun receiveMessage(webSocket: WebSocket, text: String) {
        scope.launch(parseDispatcher) {
            // Text that is not a JSON object is dropped without an error and without any callback.
            val json = try { JSONObject(text) } catch (_: Exception) { return@launch }
            // The reference is checked at delivery time, not at receipt. If the socket was
            // replaced or cleared while the text was being parsed, the message is discarded even
            // though it parsed.
            scope.launch { if (this@LoginWebSocketService.webSocket === webSocket) onMessage?.invoke(json) }
        }
    }

    /**
     * Both fields are written together, so the banner text and the Disconnected state always carry
     * the same message.
     */
    private fun handleConnectionIssue(message: String) {
        connectionLostMessage = message
        connectionState = ConnectionState.Disconnected(message)
    }

    /**
     * OkHttp calls these methods on its own threads. Every handler that touches state launches
     * onto scope first.
     */
    private val socketListener = object : WebSocketListener() {
        // Opening does not change connectionState; nothing in this listener marks a socket as
        // connected.
        override fun onOpen(webSocket: WebSocket, response: Response) {}
        override fun onMessage(webSocket: WebSocket, text: String) { receiveMessage(webSocket, text) }
        // Binary frames are decoded as UTF-8 and then handled exactly like text frames.
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) { receiveMessage(webSocket, bytes.utf8()) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            scope.launch {
                // A failure reported for an old socket is ignored, so a late callback cannot tear
                // down a newer connection.
                if (this@LoginWebSocketService.webSocket !== webSocket) return@launch
                // Both references are cleared at once. Any message still being parsed for this
                // socket is then dropped by the check in receiveMessage.
                this@LoginWebSocketService.webSocket = null; this@LoginWebSocketService.webSocketTask = null
                // onLoggedOut is called before the state update and only while isAuthenticated is
                // false. For example, a failure during login first fires onLoggedOut and then
                // shows the retry text.
                if (!isAuthenticated) onLoggedOut?.invoke()
                handleConnectionIssue("Verbindung fehlgeschlagen. Erneuter Verbindungsversuch …")
            }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answering the peer's close with its code (normal closure if it sent none) and reason
            // completes the close handshake, so onClosed follows and performs the cleanup.
            scope.launch { webSocket.close(if (code == 1005) 1000 else code, reason) }
        }
        // Runs once the close handshake has finished, whether the peer or this side started it.
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            scope.launch {
                // This is the same staleness check as in onFailure: a close of a socket that is no
                // longer current changes nothing.
                if (this@LoginWebSocketService.webSocket !== webSocket) return@launch
                this@LoginWebSocketService.webSocket = null; this@LoginWebSocketService.webSocketTask = null
                // A blank close reason falls back to a generic text; otherwise the server's reason
                // is shown as sent. Unlike onFailure, this path never calls onLoggedOut.
                handleConnectionIssue(if (reason.isBlank()) "Verbindung unterbrochen." else reason)
            }
        }
    }
}

/**
 * Small internal record with a name, an optional quantity and a reason. The service keeps these in
 * a map keyed by Int.
 */
internal data class PendingStockRefill(val name: String, val quantity: Int?, val reason: String)

/**
 * Immutable snapshot of one wallet change. It holds the change and the resulting balance as Int
 * amounts, the top-up transaction id, an optional payment transaction id, a display id and how the
 * wallet is shown.
 */
data class WalletChangeSummary(
    val walletId: Int,
    val walletName: String?,
    val deltaCents: Int,
    val balanceCents: Int,
    val displayId: String,
    val topupTransactionId: Int,
    val paymentTransactionId: Int?,
    val visualArt: BonWalletVisualArt,
)
