/*
 * Runs the client's login WebSocket. It connects through OkHttp, treats the link as up only after
 * a welcome message, logs users in by token and keeps every result in Compose state that the UI
 * reads. Frames are parsed on one daemon thread and handed back to the main-thread scope, where
 * handleIncomingMessage routes each message by its type and, for errors, by its for field. A ping
 * loop, a connect timeout and a backoff reconnect job watch the link, and disconnect is the one
 * place that stops them all. Orders made while offline are queued in secure preferences, with
 * photos moved into files, and handleLoginResult flushes them after each successful login.
 */
package ch.dranera.taporder

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ch.dranera.taporder.core.AppPrefs
import ch.dranera.taporder.core.HttpClients
import ch.dranera.taporder.core.JsonHelpers
import ch.dranera.taporder.core.NetworkMonitor
import ch.dranera.taporder.core.anyList
import ch.dranera.taporder.core.array
import ch.dranera.taporder.core.dict
import ch.dranera.taporder.core.dicts
import ch.dranera.taporder.core.jsonArrayOf
import ch.dranera.taporder.core.jsonOf
import ch.dranera.taporder.core.string
import ch.dranera.taporder.core.value
import java.io.File
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

const val LOGIN_WS_TAG = "LoginWebSocketService"

/**
 * A caller may pass its own scope. close cancels whichever scope is in use, including a passed
 * one.
 */
class LoginWebSocketService(scope: CoroutineScope? = null) {
    /**
     * Without a given scope, a SupervisorJob is used so that one failing child coroutine does not
     * cancel the others. Main.immediate keeps every state write on the main thread.
     */
    internal val scope: CoroutineScope = scope ?: CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Single daemon thread on which incoming messages are parsed.
    internal val parseDispatcher = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "ch.dranera.login.parse").apply { isDaemon = true }
    }.asCoroutineDispatcher()
    internal var lastOrdersQuery: OrdersQuery? = null
    /**
     * Holds ids from new_order pushes whose order_id is above 0; they are added before
     * reloadOrders runs, and logoutNow clears the set. It is a plain set that Compose does not
     * observe.
     */
    internal var expectedNewOrderIds: MutableSet<Int> = mutableSetOf()
    /**
     * logoutNow cancels this job and sets it to null.
     */
    internal var newOrderRetryTask: Job? = null
    internal var pendingTableGate: String? = null
    internal var pendingOrderTableId: String? = null
    var roomPlanEventId: Int? = null
        internal set
    internal var pendingRoomPlanEventId: Int? = null
    internal var roomPlanRequestToken = 0

    /**
     * Starts as Disconnected, and start moves it to CheckingInternet. CheckingInternet, Connecting
     * and Connected are singleton objects, so the == and != checks used throughout the class
     * compare them reliably.
     */
    var connectionState by mutableStateOf<ConnectionState>(ConnectionState.Disconnected("Nicht verbunden"))
        internal set
    var scannedUser by mutableStateOf<ScannedLoginUser?>(null)
    var activeUser by mutableStateOf<ScannedLoginUser?>(null)
    var pendingGroupLogin by mutableStateOf<PendingGroupLogin?>(null)
    var pendingGroupNameConfirm by mutableStateOf<GroupLoginNameConfirm?>(null)
    var logoutConfirm by mutableStateOf<LogoutConfirm?>(null)
    /**
     * True from the moment scan_token is sent until a login reply, a receive failure, a disconnect
     * or the re-login watchdog resets it. While it is true, submitToken ignores new tokens.
     */
    var isResolvingToken by mutableStateOf(false)
    var menuLoadState by mutableStateOf<MenuLoadState>(MenuLoadState.Idle)
    var menuData by mutableStateOf<MenuDataModel?>(null)
    var eventSettings by mutableStateOf<EventSettingsModel?>(null)
    /**
     * False until the first successful login. From then on the login reply sets it, and a missing
     * flag in the reply counts as true.
     */
    var sidebarMessagesEnabled by mutableStateOf(false)
    var sidebarSupportEnabled by mutableStateOf(false)
    var roleInfoText by mutableStateOf<String?>(null)
    var orders by mutableStateOf<List<ServerOrderModel>>(emptyList())
    var stornoNotices by mutableStateOf<List<StornoNoticeModel>>(emptyList())
    var ordersLoadState by mutableStateOf<OrdersLoadState>(OrdersLoadState.Idle)
    var ordersScope by mutableStateOf("")
    var tableGate by mutableStateOf<TableGateResult?>(null)
    var pickupCheck by mutableStateOf<PickupCheckResult?>(null)
    var slipNumberStatus by mutableStateOf<SlipNumberStatus?>(null)
    var roomPlanLoadState by mutableStateOf<RoomPlanLoadState>(RoomPlanLoadState.Idle)
    var roomPlan by mutableStateOf<RoomPlanModel?>(null)
    var orderSubmitState by mutableStateOf<OrderSubmitState>(OrderSubmitState.Idle)
    var lastSubmittedItemIds by mutableStateOf<Map<Int, Int>>(emptyMap())
    var tableBlocked by mutableStateOf<TableBlockedInfo?>(null)
    var insufficientStock by mutableStateOf<InsufficientStockInfo?>(null)
    var itemNotAllowed by mutableStateOf<ItemNotAllowedInfo?>(null)
    var paymentSession by mutableStateOf<OrderPaymentSession?>(null)
    var paymentSessionOrderId by mutableStateOf(0)
    var paymentCommandState by mutableStateOf<PaymentCommandState>(PaymentCommandState.Idle)
    var paymentLock by mutableStateOf<PaymentLockInfo?>(null)
    var takeoverRequestState by mutableStateOf<PaymentCommandState>(PaymentCommandState.Idle)
    var releasedPaymentOrderId by mutableStateOf(0)
    var releasedPaymentBy by mutableStateOf<String?>(null)
    var releasedPaymentRequestedBy by mutableStateOf<String?>(null)
    var takeoverRequestedOrderId by mutableStateOf(0)
    var dismissedTakeoverOrderId by mutableStateOf(0)
    var dismissedTakeoverBy by mutableStateOf<String?>(null)
    var cancelOrderProblem by mutableStateOf<String?>(null)
    var markPaidState by mutableStateOf<MarkPaidState>(MarkPaidState.Idle)
    var markPaidFailureCode by mutableStateOf<String?>(null)
    var lastMarkPaidBonSummary by mutableStateOf<MarkPaidBonSummary?>(null)
    var bonQuoteState by mutableStateOf<BonQuoteState>(BonQuoteState.Idle)
    /**
     * Cleared when a bon_quote error arrives while a quote is loading.
     */
    internal var pendingBonQuoteRef: String? = null
    var depositReturnState by mutableStateOf<DepositCommandState>(DepositCommandState.Idle)
    var depositReturnFailureCode by mutableStateOf<String?>(null)
    var depositReturns by mutableStateOf<List<DepositReturnRecord>>(emptyList())
    var depositSummary by mutableStateOf<List<DepositSummaryEntry>>(emptyList())
    var depositReturnsLoadState by mutableStateOf<DepositListState>(DepositListState.Idle)
    var depositCancelState by mutableStateOf<PaymentCommandState>(PaymentCommandState.Idle)
    /**
     * Filled from the login reply by parseOutputDepositSettings. getDepositSettingsForReturn uses
     * it as a fallback.
     */
    var outputDepositSettings by mutableStateOf<EventSettingsModel?>(null)
    var depositListTypes by mutableStateOf<List<DepositTypeModel>>(emptyList())

    /**
     * Picks settings in this order: eventSettings when it has deposits enabled, then
     * outputDepositSettings, then eventSettings as it is. For example, event settings with
     * deposits off plus output settings give the output settings. With no output settings, the
     * event settings with deposits off are returned.
     */
    fun getDepositSettingsForReturn(): EventSettingsModel? =
        eventSettings?.takeIf { it.depositEnabled }
            ?: outputDepositSettings
            ?: eventSettings

    /**
     * The first non-empty source wins: menu deposit types, then depositListTypes, then types built
     * from depositSummary. The result is empty when all three are empty.
     */
    fun getDepositReturnTypes(): List<DepositTypeModel> {
        val menuTypes = menuData?.depositTypes.orEmpty()
        if (menuTypes.isNotEmpty()) return menuTypes
        if (depositListTypes.isNotEmpty()) return depositListTypes
        return depositSummary.map { DepositTypeModel.fromSummary(it) }
    }

    /**
     * True only when the chosen settings exist and have deposits enabled; null settings give
     * false.
     */
    val offersDepositAtOutput: Boolean get() = getDepositSettingsForReturn()?.depositEnabled == true

    var lastSubmittedTotals by mutableStateOf<SubmittedOrderTotals?>(null)
    var lastStornoOutcome by mutableStateOf<StornoOutcome?>(null)
    var walletLookupState by mutableStateOf<WalletLookupState>(WalletLookupState.Idle)
    var walletHistoryState by mutableStateOf<WalletHistoryState>(WalletHistoryState.Idle)
    var walletCreateState by mutableStateOf<WalletCreateState>(WalletCreateState.Idle)
    var walletResendState by mutableStateOf<WalletResendState>(WalletResendState.Idle)
    var walletTopupState by mutableStateOf<WalletTopupState>(WalletTopupState.Idle)
    var walletQuoteState by mutableStateOf<WalletQuoteState>(WalletQuoteState.Idle)
    var lastWalletChange by mutableStateOf<WalletChangedEvent?>(null)
    var lastMarkPaidWalletSummary by mutableStateOf<WalletMarkPaidSummary?>(null)
    var markPaidWalletFailure by mutableStateOf<WalletFailureInfo?>(null)
    var lastMarkPaidWasAlreadyPaid by mutableStateOf(false)
    var pendingWalletTopups by mutableStateOf<List<WalletPendingTopup>>(emptyList())
        internal set
    /**
     * Empty until the first login. handleLoginResult then sets it to tao, extern or off, and any
     * other or missing value becomes off.
     */
    var loginWalletMode by mutableStateOf("")
        internal set
    var loginWalletTopupAllowed by mutableStateOf(false)
        internal set
    var loginWalletRedeemAllowed by mutableStateOf(false)
        internal set
    var loginWalletRequireName by mutableStateOf(false)
        internal set
    var loginWalletRequireEmail by mutableStateOf(false)
        internal set

    // Die Event-Einstellungen haben Vorrang vor den Werten aus dem Login.
    val walletRequireName: Boolean get() = eventSettings?.walletRequireName ?: loginWalletRequireName
    val walletRequireEmail: Boolean get() = eventSettings?.walletRequireEmail ?: loginWalletRequireEmail
    /**
     * eventSettings decides when it exists and gives a value. Otherwise the sidebar needs login
     * wallet mode tao together with the top-up permission from the login reply.
     */
    val walletSidebarAvailable: Boolean
        get() = eventSettings?.canTopupWallet ?: (loginWalletMode == "tao" && loginWalletTopupAllowed)
    /**
     * Unlike the other wallet getters this one has no fallback to login values: without
     * eventSettings it is false.
     */
    val walletRedeemAvailable: Boolean get() = eventSettings?.offersWallet == true

    var loginTableTabsEnabled by mutableStateOf(false)
        internal set
    /**
     * eventSettings wins when it gives a value; until then the login reply's table_tabs_enabled
     * flag applies.
     */
    val tableTabsEnabled: Boolean get() = eventSettings?.tableTabsEnabled ?: loginTableTabsEnabled
    var eventTables by mutableStateOf<List<EventTableModel>>(emptyList())
    var eventTablesLoadState by mutableStateOf<TableListLoadState>(TableListLoadState.Idle)
    var eventTablesServerEnabled by mutableStateOf(false)
        internal set
    var openTables by mutableStateOf<List<OpenTableModel>>(emptyList())
    var openTablesLoadState by mutableStateOf<TableListLoadState>(TableListLoadState.Idle)
    var tablePaymentClaim by mutableStateOf<TablePaymentClaim?>(null)
    var tableClaimState by mutableStateOf<PaymentCommandState>(PaymentCommandState.Idle)
    var tablePaymentLock by mutableStateOf<TablePaymentLockInfo?>(null)
    var tablePaymentState by mutableStateOf<TablePaymentState>(TablePaymentState.Idle)
    var tableChanged by mutableStateOf<TableChangedInfo?>(null)
    var lastTablePaymentResult by mutableStateOf<TablePaymentResult?>(null)
    var orderSubmitFailureCode by mutableStateOf<String?>(null)
    var standItems by mutableStateOf<List<StandItemModel>>(emptyList())
        internal set
    var standItemsLoadState by mutableStateOf<StandListLoadState>(StandListLoadState.Idle)
        internal set
    var standRoleLabel by mutableStateOf<String?>(null)
        internal set
    var standSaveState by mutableStateOf<StandCommandState>(StandCommandState.Idle)
    var standStockState by mutableStateOf<StandCommandState>(StandCommandState.Idle)
    var standVisibilityState by mutableStateOf<StandCommandState>(StandCommandState.Idle)

    // MARK: Standplatz-Layout
    var standLayout by mutableStateOf<StandLayout?>(null)
        internal set
    /// Lade-/Fehlerzustand des Stand-Layouts.
    var standLayoutState by mutableStateOf<StandListLoadState>(StandListLoadState.Idle)
        internal set
    var standLayoutCommandState by mutableStateOf<StandLayoutCommandState>(StandLayoutCommandState.Idle)
    /// Generationszähler der Layout-Anfragen.
    internal var standLayoutGeneration: Int = 0
    /// Generation der laufenden Layout-Abfrage, sofern eine läuft.
    internal var standLayoutGetGeneration: Int? = null

    var standOutputPoints by mutableStateOf<List<StandOutputPoint>>(emptyList())
        internal set
    var stockRevision by mutableStateOf(0)
        internal set

    // Letzte Bestandsänderungen je Artikel-ID.
    internal var recentStockChanges: MutableMap<Int, Pair<StockChangeEntry, Long>> = mutableMapOf()

    internal var menuRequestSentAt: Long? = null
    var insufficientStockItemId by mutableStateOf(0)
        internal set
    internal var pendingTableClaimRef: String? = null
    internal var pendingTablePaidRef: String? = null
    internal var pendingWalletLookupRef: String? = null
    internal var pendingWalletHistoryRef: String? = null
    internal var pendingWalletCreateRef: String? = null
    internal var pendingWalletQuoteRef: String? = null
    internal var pendingWalletResendRef: String? = null
    /// Clientseitig vorgemerkter Tisch-Zahlungsentwurf.
    var pendingTablePaymentDraft: TablePaymentDraft? = null
        internal set

    /// Ob die freigegebene Bestellung zum aktuellen Tisch-Claim gehört.
    val tableClaimWasReleased: Boolean
        get() {
            // Without a claim the result is false.
            val claim = tablePaymentClaim ?: return false
            val released = releasedPaymentOrderId
            // Example: claim orderIds [5, 7] with releasedPaymentOrderId 7 gives true. The value
            // 0, meaning nothing has been released, always gives false.
            return released > 0 && claim.orderIds.contains(released)
        }

    /**
     * Only the argument is normalized with TableJSON.normalizedTableNumber; stored numbers are
     * compared as they are. A match therefore needs the stored number to be in the same form, and
     * the first match is returned.
     */
    fun eventTable(number: String): EventTableModel? {
        val key = TableJSON.normalizedTableNumber(number)
        return eventTables.firstOrNull { it.number == key }
    }

    fun openTable(number: String): OpenTableModel? {
        val key = TableJSON.normalizedTableNumber(number)
        return openTables.firstOrNull { it.number == key }
    }


    internal var activeWalletTopupRef: String? = null

    /**
     * LinkedHashSet keeps the refs in insertion order.
     */
    internal val walletTopupsInFlight: MutableSet<String> = LinkedHashSet()

    internal var walletLookupCodeInFlight: String? = null

    internal var markPaidCarriesRedemptions = false

    internal var pendingDepositReturnRef: String? = null

    internal var pendingDepositCancelRef: String? = null

    internal var pendingDepositReturnFingerprint: String? = null

    internal var pendingDepositCancelId: Int? = null

    internal var unansweredDepositReturn: UnansweredDepositRequest? = null

    internal var unansweredDepositCancel: UnansweredDepositRequest? = null

    /**
     * Gives the ref of the recorded unanswered deposit return, or null when none is recorded.
     */
    val unansweredDepositReturnRef: String?
        get() = unansweredDepositReturn?.ref

    // ── Connection & session state ────────────────────────────────────────────────
    var connectionLostMessage: String? by mutableStateOf(null)

    var onlineUsers: List<OnlineUser> by mutableStateOf(emptyList())

    var shiftMembers: List<ShiftMember> by mutableStateOf(emptyList())

    var chatPartners: List<ChatPartnerModel> by mutableStateOf(emptyList())

    var chatMessages: List<ChatMessageModel> by mutableStateOf(emptyList())

    var activeChatPartner: String? by mutableStateOf(null)

    var incomingMessage: IncomingDirectMessage? by mutableStateOf(null)

    var pendingChatPartnerAccount: String? by mutableStateOf(null)

    var chatRooms: List<ChatRoomModel> by mutableStateOf(emptyList())

    var roomMessages: Map<Int, List<RoomMessageModel>> by mutableStateOf(emptyMap())

    var roomHasMore: Map<Int, Boolean> by mutableStateOf(emptyMap())

    var activeChatRoomId: Int? by mutableStateOf(null)

    var incomingRoomMessage: IncomingRoomMessage? by mutableStateOf(null)

    var pendingChatRoomId: Int? by mutableStateOf(null)

    var roomSendError: String? by mutableStateOf(null)

    var chatRoomsEnabled by mutableStateOf(false)

    var unpaidHandoverNotice by mutableStateOf(false)

    var appStockRefillAllowed by mutableStateOf(false)

    /**
     * Each pending refill waits on a CompletableDeferred. handleIncomingMessage fails all of them
     * at once when the server rejects stock_refill or does not know the message type.
     */
    internal val pendingStockRefills: MutableMap<String, CompletableDeferred<StockRefillOutcome>> = LinkedHashMap()

    /**
     * Each pending payment status check waits on a CompletableDeferred. They are failed together
     * on an order_payment_status error or an unknown-type error.
     */
    internal val pendingPaymentStatusChecks: MutableMap<String, CompletableDeferred<Boolean?>> = LinkedHashMap()

    internal var knownRoomMessageIds: MutableMap<Int, MutableSet<Int>> = LinkedHashMap()

    internal var pendingRoomSends: MutableMap<String, String> = LinkedHashMap()

    /**
     * Sum of unread chat messages (partners and enabled rooms) and unread counts of order-question
     * threads.
     */
    val totalUnreadMessages: Int
        get() = unreadChatMessages + openOrderQuestionCount

    // Room unreads only count while chat rooms are enabled.
    val unreadChatMessages: Int
        get() {
            // Negative unread counts are treated as 0. For example, partners with unread -1 and 3
            // add up to 3.
            val partnerUnread = chatPartners.sumOf { maxOf(0, it.unread) }
            // Rooms count only while chatRoomsEnabled is true; listed rooms add nothing when it is
            // false.
            val roomUnread = if (chatRoomsEnabled) chatRooms.sumOf { maxOf(0, it.unread) } else 0
            return partnerUnread + roomUnread
        }

    var orderQuestionsIncoming: List<OrderQuestionModel> by mutableStateOf(emptyList())

    var orderQuestionsOutgoing: List<OrderQuestionModel> by mutableStateOf(emptyList())

    /**
     * Same value as openOrderQuestionCount, which sums unread counts over threads rather than
     * counting orderQuestionsIncoming.
     */
    val openIncomingQuestionCount: Int
        get() = openOrderQuestionCount

    var orderQuestionThreads: List<OrderQuestionThread> by mutableStateOf(emptyList())

    /**
     * Sums each thread's unread count, with negative counts taken as 0.
     */
    val openOrderQuestionCount: Int
        get() = orderQuestionThreads.sumOf { maxOf(0, it.unread) }

    var pendingQuestionThreadOrderId: Int? by mutableStateOf(null)

    var incomingOrderThreadNotice: OrderQuestionThreadNotice? by mutableStateOf(null)

    var orderThreadOutbox: List<OrderThreadOutboxEntry> by mutableStateOf(emptyList())

    /**
     * A plain field, not snapshot state, so changing it does not recompose.
     */
    var activeOrderThreadId: Int? = null

    internal var orderThreadsFromServer = false

    internal var knownThreadMessageIds: MutableSet<Int> = LinkedHashSet()

    internal val pendingThreadStateChanges: MutableMap<Int, PendingThreadStateChange> = LinkedHashMap()

    var incomingOrderQuestion: OrderQuestionModel? by mutableStateOf(null)

    var answeredOrderQuestion: OrderQuestionModel? by mutableStateOf(null)

    var pendingQuestionsTab by mutableStateOf(false)

    var orderQuestionSendStates: Map<String, OrderQuestionSendState> by mutableStateOf(emptyMap())

    var orderQuestionsAnswering: Set<Int> by mutableStateOf(emptySet())

    var orderQuestionAnswerError: String? by mutableStateOf(null)

    internal var pendingOrderQuestionSends: MutableMap<String, PendingOrderQuestionSend> = LinkedHashMap()

    var openSupportTicketId: Int by mutableStateOf(0)

    var publishOrderFailed: String? by mutableStateOf(null)

    var supportActionError: String? by mutableStateOf(null)

    /**
     * Set to the trimmed account_key of each successful login reply, which may be null, and
     * cleared by logoutNow.
     */
    var serverAccountKey: String? by mutableStateOf(null)
        internal set

    // Server-assigned key if present, else derived from the active (or scanned)
    // user's employee id or function entry id.
    val ownAccountKey: String?
        get() {
            // Example: " ab " yields "ab". A blank or missing key falls through to the user-based
            // keys.
            val key = serverAccountKey?.trim()
            if (key != null && key.isNotEmpty()) return key
            // The active user is preferred; scannedUser is used only when no user is active.
            val user = activeUser ?: scannedUser
            // The employee id is checked first. A user with employeeId 42 and functionEntryId 9
            // gives "emp:42", a user with only functionEntryId 9 gives "fn:9", and a user with
            // neither gives null.
            user?.employeeId?.let { return "emp:$it" }
            user?.functionEntryId?.let { return "fn:$it" }
            return null
        }

    var autoEnterUser: ScannedLoginUser? by mutableStateOf(null)

    var pendingAlerts: List<AppAlert> by mutableStateOf(emptyList())
        internal set

    /**
     * Cleared on logout.
     */
    internal var alertAcksInFlight: MutableSet<Int> = LinkedHashSet()

    /**
     * Maps an alert id to the queued ack entry. flushPendingOrders records it just before sending
     * and removes it again if the send fails; logoutNow clears the map.
     */
    internal var flushedAlertAnswers: MutableMap<Int, JSONObject> = LinkedHashMap()

    var shiftStartHint: ShiftStartHint? by mutableStateOf(null)

    /**
     * Reset to false when handleLoginResult starts a new session and on logout.
     */
    var shiftStartShownForSession by mutableStateOf(false)


    /**
     * Backing states for the support properties below. Each public property reads and writes its
     * state's value, which makes it observable just like a delegated mutableStateOf.
     */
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

    /**
     * Backing states for the prep statistics properties. They follow the same pattern as the
     * support states: each public property reads or writes the state's value.
     */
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
    /**
     * Maps a client_ref to the kind, display label and price of each visible entry sent by
     * flushPendingOrders. Entries whose send fails are removed again.
     */
    internal var flushedRefs: MutableMap<String, FlushedRefInfo> = mutableMapOf()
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

    /**
     * Set true by markSocketConnectedIfNeeded. It separates a reconnect, which triggers reloading
     * and a silent re-login, from the first connection.
     */
    internal var wasEverConnected = false
    /**
     * performReloadAfterReauth reloads the menu with this mode.
     */
    internal var lastMenuMode = "RESTAURANT"
    /**
     * True when start found visible queued entries. flushPendingOrders resets it and uses it to
     * report that entries from an earlier run were sent.
     */
    internal var hasPendingFromPreviousSession = false

    /**
     * This queue key lives in AppPrefs.secure. The legacy key is read from AppPrefs.standard and
     * removed by migrateLegacyPendingOrders.
     */
    internal val pendingOrdersKey = "dranera.offline.pendingOrders"
    internal val legacyPendingOrdersKey = "dranera.offline.pendingOrder"

    /**
     * Built from BuildConfig.API_DOMAIN once, when the service is constructed.
     */
    internal val webSocketURL = "wss://${BuildConfig.API_DOMAIN}/ws"

    internal val monitor = NetworkMonitor(AppPrefs.context)
    /**
     * The current OkHttp socket, or null. disconnect clears it before closing, so callbacks that
     * compare with it ignore the old socket.
     */
    internal var socketTask: WebSocket? = null
    /**
     * Makes start run only once per instance.
     */
    internal var didStart = false
    internal var isNetworkAvailable = false
    /**
     * submitToken and reauthenticateIfNeeded need this to be true together with the Connected
     * state.
     */
    internal var didReceiveWelcome = false
    internal var timeoutTask: Job? = null
    internal var pingTask: Job? = null
    /**
     * Epoch milliseconds of the last ping that has no pong yet, or 0 when no ping is outstanding.
     */
    internal var awaitingPongSince: Long = 0

    /**
     * Backing states for stornoState, editOrderState and lastStornoedOrderId, which use the same
     * state-value pattern as the support properties.
     */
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

    /**
     * When true, a successful login fills autoEnterUser instead of scannedUser. It is reset after
     * each successful login and when the name confirmation is dismissed.
     */
    internal var groupLoginWantsDirectEntry = false

    /**
     * Holds the credentials of the token just sent. On success they are copied to
     * sessionCredentials and RecentLoginStore and then cleared. The delayed close in logoutNow
     * checks this field to see whether a new login has begun.
     */
    internal var lastSubmittedCredentials: LoginCredentials? = null

    /**
     * Credentials of the running session. reauthenticateIfNeeded resends them for a silent login,
     * and a failed silent login clears them.
     */
    internal var sessionCredentials: LoginCredentials? = null
    /**
     * While true, a login result shows no user modal, and a failed reply only clears the re-login
     * state without showing an error.
     */
    internal var isSilentReauth: Boolean = false
    internal var reauthInFlight: Boolean = false
    private var reauthWatchdog: Job? = null
    /**
     * Set by handleForceLogout. It blocks silent re-login until a login that is not silent clears
     * it in submitToken.
     */
    internal var wasForceLoggedOut: Boolean = false
    /**
     * Marks that the menu, room plan and already loaded lists must be fetched again once the
     * silent login finishes or times out.
     */
    internal var reloadAfterReauth: Boolean = false
    internal var sessionStartedAt: Date? = null

    /**
     * Runs only once because of didStart. The legacy queue is migrated before counting, so its
     * entries are included, and only visible entries (not alert or hint acks) count toward
     * pendingOfflineCount.
     */
    fun start() {
        if (didStart) return
        didStart = true

        connectionState = ConnectionState.CheckingInternet
        migrateLegacyPendingOrders()
        val pending = visiblePendingCount(loadPendingOrders())
        pendingOfflineCount = pending
        hasPendingFromPreviousSession = pending > 0
        loadPendingWalletTopups()

        // Every monitor callback is relaunched on scope, so handlePathUpdate always runs on the
        // main thread.
        monitor.start { available -> scope.launch { handlePathUpdate(available) } }
        // Also checks the current availability once right away, without waiting for a monitor
        // callback.
        scope.launch { handlePathUpdate(monitor.isAvailable) }
    }

    /**
     * disconnect with its defaults resets the state to CheckingInternet and schedules a reconnect
     * when the network is up. connectWebSocket then tries at once. Without network the call ends
     * in Failed.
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

    /**
     * Takes the open confirmation only once. Choosing an existing account sends that account's
     * key, while a null accountKey asks the server for a new user through force_new_user.
     */
    fun resolveGroupNameConfirm(accountKey: String?, firstName: String, lastName: String) {
        val pending = pendingGroupNameConfirm ?: return
        pendingGroupNameConfirm = null
        // A successful reply then goes to autoEnterUser instead of the scanned-user modal.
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
     * Sends a scan_token message with the trimmed token and the client handshake. A blank token is
     * dropped. A link that is not Connected or has had no welcome ends in Failed. A token that
     * arrives while another is resolving is ignored.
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
        // The group account key and the force flag are added only when given, so a plain scan
        // sends neither key.
        if (!groupAccountKey.isNullOrEmpty()) {
            payload.put("group_account_key", groupAccountKey)
        }
        if (forceNewUser) {
            payload.put("force_new_user", true)
        }
        // Names are trimmed and sent only when non-empty. The stored credentials below read them
        // back from the payload, so they hold the same trimmed values or null.
        firstName?.trim()?.takeIf { it.isNotEmpty() }?.let { payload.put("first_name", it) }
        lastName?.trim()?.takeIf { it.isNotEmpty() }?.let { payload.put("last_name", it) }
        // A silent re-login keeps the forced-logout mark; any other login clears it.
        if (!isSilentReauth) wasForceLoggedOut = false
        lastSubmittedCredentials = LoginCredentials(
            token = safeToken,
            firstName = payload.string("first_name"),
            lastName = payload.string("last_name"),
        )
        // TapToPayContext always gets the token, but gets a login name only when both names are
        // non-empty. For example, a first name without a last name leaves loginName null.
        TapToPayContext.shared.apply {
            this.token = safeToken
            val fn = payload.string("first_name")
            val ln = payload.string("last_name")
            loginName = if (fn != null && ln != null && fn.isNotEmpty() && ln.isNotEmpty())
                TapToPayLoginName(fn, ln) else null
        }
        val body = encode(payload) ?: run {
            connectionState = ConnectionState.Failed("Token konnte nicht verarbeitet werden.")
            return
        }
        // Set before sending so that a second scan during the round trip is ignored. It is reset
        // right here only if sendText reports an error.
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


    /**
     * Text, failure, closing and closed callbacks are each moved onto scope and passed to a
     * handler together with the socket that fired. Binary frames are not overridden, so the base
     * listener's empty method ignores them.
     */
    private val socketListener: okhttp3.WebSocketListener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) { receiveMessage(webSocket, text) }
        // OkHttp calls back on its own threads; scope moves the state changes onto the main thread.
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) {
            this@LoginWebSocketService.scope.launch { handleFailure(this@LoginWebSocketService, webSocket, t) }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            this@LoginWebSocketService.scope.launch { handleClosing(this@LoginWebSocketService, webSocket, code, reason) }
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            this@LoginWebSocketService.scope.launch { handleClosed(this@LoginWebSocketService, webSocket, code, reason) }
        }
    }





    /**
     * Starts a silent login with the saved session credentials. It returns false when none are
     * saved, when the link is not Connected with a welcome, or after a forced logout. It returns
     * true when a silent login is already running or has just been sent. handleIncomingMessage and
     * markSocketConnectedIfNeeded use a true result to postpone reloading until the login result
     * arrives.
     */
    fun reauthenticateIfNeeded(): Boolean {
        val credentials = sessionCredentials ?: return false
        if (connectionState !is ConnectionState.Connected || !didReceiveWelcome) {
            return false
        }
        // This is checked before wasForceLoggedOut, so a silent login that is already running
        // still reports true.
        if (reauthInFlight) {
            return true
        }
        if (wasForceLoggedOut) {
            return false
        }
        reauthInFlight = true
        isSilentReauth = true
        // Cleared first because submitToken drops tokens while isResolvingToken is true.
        isResolvingToken = false
        submitToken(
            credentials.token,
            credentials.firstName,
            credentials.lastName,
        )
        // Releases the re-login lock if the server never answers.
        reauthWatchdog?.cancel()
        reauthWatchdog = scope.launch {
            // After 8 seconds without a login reply the flags are released. If a reload was
            // waiting, it runs anyway.
            delay(8_000)
            if (!reauthInFlight) return@launch
            reauthInFlight = false
            isSilentReauth = false
            isResolvingToken = false
            Log.d("LoginWebSocketService", "stille Neuanmeldung ohne Antwort - Sperre aufgehoben")
            if (reloadAfterReauth) {
                performReloadAfterReauth()
            }
        }
        return true
    }

    /**
     * Clears its flag first, so each request runs once, and needs an active user whose eventId is
     * above 0. The menu and room plan always reload; deposit returns and stand items reload only
     * when they were loaded before, meaning their state is not Idle.
     */
    internal fun performReloadAfterReauth() {
        reloadAfterReauth = false
        val user = activeUser ?: return
        if (user.eventId <= 0) return
        loadMenu(user.eventId, mode = lastMenuMode)
        loadRoomPlan(user.eventId)
        if (depositReturnsLoadState != DepositListState.Idle) {
            loadDepositReturns()
        }
        if (standItemsLoadState != StandListLoadState.Idle) {
            loadStandItems()
        }
    }

    /**
     * Silent ack entries do not count. For example, a queue of two orders and one alert ack asks
     * for confirmation with the count 2. With no visible entries it logs out at once and calls
     * afterLogout.
     */
    fun requestLogout(afterLogout: () -> Unit = {}) {
        val pendingCount = visiblePendingCount(loadPendingOrders())
        if (pendingCount > 0) {
            logoutConfirm = LogoutConfirm(pendingCount, afterLogout)
        } else {
            logoutNow()
            afterLogout()
        }
    }

    /**
     * Acts only while a confirmation is open. The queue is cleared before logoutNow, and the
     * stored afterLogout runs last.
     */
    fun confirmLogoutDiscardingQueue() {
        val confirm = logoutConfirm ?: return
        logoutConfirm = null
        clearPendingOrders()
        logoutNow()
        confirm.afterLogout()
    }

    fun cancelLogout() {
        logoutConfirm = null
    }

    /**
     * Sends logout when a socket exists, then clears the queue (keeping tagged alert acks), the
     * per-session stores, the credentials and the state of every feature. The socket is closed
     * shortly afterwards unless a new login starts on it.
     */
    fun logoutNow() {
        if (socketTask != null) {
            // The send result is ignored; the local logout goes ahead either way.
            encode(jsonOf("type" to "logout"))?.let { sendText(it) }
        }
        clearPendingOrders()
        logoutConfirm = null
        StockHoldStore.shared.sessionEnded()
        RecentLoginStore.markSessionEndedNow()
        lastSubmittedCredentials = null
        sessionCredentials = null
        TapToPayContext.shared.token = null
        TapToPayContext.shared.loginName = null
        SaleIdentityContext.shared.clear()
        StripeTapToPayService.shared.loginContextCleared()
        resetRoomPlanState()
        resetMenuLoadState()
        resetBonQuoteState()
        lastMarkPaidBonSummary = null
        markPaidFailureCode = null
        resetDepositState()
        resetWalletState()
        resetTableTabsState()
        resetStandState()
        resetOrderQuestionState()
        stornoNotices = emptyList()
        expectedNewOrderIds.clear()
        newOrderRetryTask?.cancel()
        newOrderRetryTask = null
        activeUser = null
        scannedUser = null
        serverAccountKey = null
        incomingMessage = null
        incomingSupportMessage = null
        pendingAlerts = emptyList()
        alertAcksInFlight.clear()
        flushedAlertAnswers.clear()
        sessionStartedAt = null
        shiftStartHint = null
        shiftStartShownForSession = false
        pendingSupportTicketId = null
        pendingChatPartnerAccount = null
        resetChatRoomState()
        chatPartners = emptyList()
        pendingGroupNameConfirm = null
        // Closes the socket shortly after, so the logout message can still go out. A login begun
        // on it meanwhile (a code scanned right away, a group name asked for) keeps it open.
        val loggedOutSocket = socketTask
        scope.launch {
            delay(300)
            // Example: a token scanned 100 ms after logout sets lastSubmittedCredentials, so this
            // check returns and the socket stays open.
            if (socketTask !== loggedOutSocket || activeUser != null || lastSubmittedCredentials != null || pendingGroupLogin != null) return@launch
            try {
                // Code 1000 is a normal closure; errors while closing are ignored.
                loggedOutSocket?.close(1000, null)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Returns null instead of throwing when serialization fails; callers treat null as unable to
     * send.
     */
    internal fun encode(payload: JSONObject): String? {
        return try {
            payload.toString()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returns null when OkHttp accepted the frame, and an error text when send returned false or
     * threw. OkHttp returns false when the socket is closing or its outgoing queue is full. With
     * no socket the method returns null and sends nothing.
     */
    internal fun sendText(text: String): String? {
        val task = socketTask ?: return null
        val ok = try {
            task.send(text)
        } catch (_: Exception) {
            false
        }
        if (!ok) {
            return "Socket ist nicht verbunden."
        }
        return null
    }

    /**
     * isNetworkAvailable is written first, so the disconnect on loss does not schedule a reconnect
     * while offline. When the network returns, a socket is opened only if none exists and the
     * state is not Connected, so repeated available reports do not open a second socket.
     */
    internal fun handlePathUpdate(available: Boolean) {
        isNetworkAvailable = available
        if (!available) {
            disconnect()
            connectionState = ConnectionState.Failed("Keine Internetverbindung. Bitte WLAN oder mobile Daten aktivieren.")
            return
        }
        if (socketTask == null && connectionState !is ConnectionState.Connected) {
            connectWebSocket()
        }
    }

    /**
     * Closes any previous socket without resetting state or scheduling a reconnect, because the
     * reconnect loop itself calls this method. The state stays Connecting until a welcome message
     * arrives, and the 20 second timeout starts now.
     */
    internal fun connectWebSocket() {
        disconnect(resetState = false, shouldScheduleReconnect = false)
        connectionState = ConnectionState.Connecting
        didReceiveWelcome = false
        val request = Request.Builder().url(webSocketURL).build()
        socketTask = HttpClients.webSocket.newWebSocket(request, socketListener)
        scheduleConnectionTimeout()
    }

    /**
     * Replaces any earlier timeout. If the state is still not Connected after 20 seconds, it
     * disconnects without resetting state and then shows Failed; that disconnect may schedule a
     * reconnect.
     */
    internal fun scheduleConnectionTimeout() {
        timeoutTask?.cancel()
        timeoutTask = scope.launch {
            delay(20_000)
            if (connectionState !is ConnectionState.Connected && isActive) {
                disconnect(resetState = false)
                connectionState = ConnectionState.Failed("Verbindung zum Server konnte nicht erfolgen.")
            }
        }
    }

    /**
     * Triggered by the welcome message and does nothing once Connected. It cancels the connect
     * timeout and the reconnect loop and starts pinging. On a reconnect with a user bound to an
     * event, it marks a reload and tries a silent login; if none can start, the reload runs at
     * once.
     */
    internal fun markSocketConnectedIfNeeded() {
        if (connectionState is ConnectionState.Connected) return
        // Read before wasEverConnected is set below, so the very first connection never triggers
        // the reload.
        val wasPreviouslyConnected = wasEverConnected
        didReceiveWelcome = true
        timeoutTask?.cancel()
        connectionState = ConnectionState.Connected
        wasEverConnected = true
        connectionLostMessage = null
        reconnectTask?.cancel()
        reconnectTask = null
        startPingLoop()
        val user = activeUser
        if (wasPreviouslyConnected && user != null && user.eventId > 0) {
            reloadAfterReauth = true
            if (!reauthenticateIfNeeded()) {
                performReloadAfterReauth()
            }
        }
    }

    internal fun getSocketListener(): okhttp3.WebSocketListener = socketListener

    /**
     * Ignored for any socket other than the current one. It resets token resolution and tears the
     * link down without resetting state, which schedules a reconnect when the network is up. It
     * then shows Failed with a text chosen by network availability.
     */
    internal fun handleReceiveFailure(webSocket: WebSocket, description: String) {
        if (webSocket !== socketTask) return
        isResolvingToken = false
        disconnect(resetState = false)
        connectionState = if (isNetworkAvailable) {
            ConnectionState.Failed("Verbindung zum Server konnte nicht erfolgen.")
        } else {
            ConnectionState.Failed("Keine Internetverbindung. Bitte WLAN oder mobile Daten aktivieren.")
        }
        Log.w("LoginWebSocketService", "WebSocket receive error: $description")
    }

    /**
     * The parse executor has a single thread, so frames are processed one after another in arrival
     * order.
     */
    internal fun receiveMessage(webSocket: WebSocket, text: String) {
        scope.launch(parseDispatcher) {
            processReceivedMessage(this@LoginWebSocketService, webSocket, text)
        }
    }

    /**
     * Routes one parsed message on the main thread, and the order of checks matters. welcome comes
     * first, then detection of a lost login for every type except login_result, then error replies
     * by their for field, then errors from a server that does not know the message type, and
     * finally the switch on type. Types the switch does not list are ignored.
     */
    internal fun handleIncomingMessage(json: JSONObject?) {
        if (json == null) return
        val type = json.string("type") ?: return
        if (type == "welcome") {
            markSocketConnectedIfNeeded()
            return
        }
        if (type != "login_result") {
            // Example: error "Nicht angemeldet" with no message gives "Nicht angemeldet " (with a
            // trailing space), which contains the marker.
            val sessionError = json.string("error").orEmpty() + " " + json.string("message").orEmpty()
            if (json.string("code") == "NOT_AUTHENTICATED" || sessionError.contains("Kein angemeldeter") || sessionError.contains("Nicht angemeldet")) {
                // A silent login is tried for every not-authenticated message, not only for menu
                // and room plan errors. Other message types continue to the checks below after the
                // attempt.
                val canReauth = reauthenticateIfNeeded()
                if (type == "error" && json.string("for").orEmpty() == "load_menu") {
                    // While a silent login runs, the error is hidden and the menu reloads after
                    // it. Otherwise Failed is shown only while the menu is loading or when no menu
                    // exists yet, so a menu already on screen stays.
                    if (canReauth) { reloadAfterReauth = true; return }
                    if (menuLoadState == MenuLoadState.Loading || menuData == null) menuLoadState = MenuLoadState.Failed("Nicht angemeldet - Speisekarte konnte nicht geladen werden.")
                    return
                }
                if (type == "error" && json.string("for").orEmpty() == "load_room_plan") {
                    if (canReauth) { reloadAfterReauth = true; return }
                    if (roomPlanLoadState == RoomPlanLoadState.Loading || roomPlan == null) roomPlanLoadState = RoomPlanLoadState.Failed("Nicht angemeldet - Raumplan konnte nicht geladen werden.")
                    return
                }
            }
        }
        if (type == "login_result") { handleLoginResult(json); return }
        // Only a quote that is still loading is turned into Failed; a late error for a finished
        // quote is dropped. The text falls back from message to error to a default.
        if (type == "error" && json.string("for") == "bon_quote") {
            if (bonQuoteState is BonQuoteState.Loading) {
                val code = BonJSON.trimmedOrNil(json.value("code"))
                val message = BonJSON.trimmedOrNil(json.value("message")) ?: BonJSON.trimmedOrNil(json.value("error"))
                pendingBonQuoteRef = null
                bonQuoteState = BonQuoteState.Failed(code = code, message = message ?: "Bon-Prüfung wurde vom Server abgewiesen.")
            }
            return
        }
        if (type == "error" && json.string("for").orEmpty().let { it == "deposit_return" || it == "deposit_return_cancel" || it == "list_deposit_returns" }) {
            handleDepositRequestError(json, json.string("for").orEmpty())
            return
        }
        // Fehler der Wallet-Anfragen.
        if (type == "error" && json.string("for").orEmpty().startsWith("wallet_")) {
            handleWalletRequestError(json, json.string("for").orEmpty())
            return
        }
        if (type == "error" && json.string("for").orEmpty().let { it == "mark_paid_table" || it == "payment_claim_table" || it == "load_event_tables" || it == "list_open_tables" }) {
            handleTableRequestError(json, json.string("for").orEmpty())
            return
        }
        if (type == "error" && json.string("for").orEmpty().startsWith("stand_")) {
            handleStandRequestError(json, json.string("for").orEmpty())
            return
        }
        if (type == "error" && json.string("for").orEmpty().let { it == "send_order_question" || it == "answer_order_question" || it == "list_order_questions" || it == "mark_order_questions_read" || it == "close_order_thread" || it == "reopen_order_thread" || it == "send_order_thread_message" }) {
            handleOrderQuestionRequestError(json, json.string("for").orEmpty())
            return
        }
        // Ein Server, der den Nachrichtentyp nicht kennt, antwortet mit einem Fehler ohne "for".
        val isLegacyError = type == "error" && json.value("for") == null &&
            (json.string("error").orEmpty()).startsWith("Unbekannter Nachrichtentyp")
        // An error like this cannot be matched to one request, so all pending payment status
        // checks fail together.
        if (pendingPaymentStatusChecks.isNotEmpty() &&
            (isLegacyError || (type == "error" && json.string("for") == "order_payment_status"))
        ) {
            failPendingPaymentStatusChecks()
        }
        if (pendingStockRefills.isNotEmpty() && (isLegacyError || (type == "error" && json.string("for") == "stock_refill"))) {
            failPendingStockRefills(
                if (isLegacyError) "Der Server kennt das Auffüllen noch nicht."
                else json.string("error") ?: json.string("message") ?: "Auffüllen nicht möglich.",
            )
        }
        // The three fallbacks are tried in order, and the first one that handles the error ends
        // processing. If none does, processing continues.
        if (isLegacyError && fallbackOrderThreadMessageToLegacy()) return
        if (isLegacyError && fallbackOrderThreadStateChangeToLegacy()) return
        if (isLegacyError && fallbackOrderQuestionToDirectMessage()) return
        // This branch does not return. The switch below then sees type error, which it does not
        // list, so nothing more happens.
        if (isLegacyError && itemPrepDetailState is ItemPrepDetailState.Loading) {
            itemPrepDetailState = ItemPrepDetailState.Failed(
                itemId = (itemPrepDetailState as ItemPrepDetailState.Loading).itemId,
                message = "Details sind mit diesem Server noch nicht verfügbar.",
            )
        }
        // Detail-Fehler bilden den Loading-Zustand auf einen klaren Fehler-Zustand ab.
        if (type == "error" && json.string("for") == "load_item_prep_detail") {
            val loading = itemPrepDetailState as? ItemPrepDetailState.Loading
            if (loading != null) {
                val message = BonJSON.trimmedOrNil(json.value("message"))
                    ?: "Details sind mit diesem Server noch nicht verfügbar."
                itemPrepDetailState = ItemPrepDetailState.Failed(itemId = loading.itemId, message = message)
            }
            return
        }
        if (type == "error" && json.string("for").orEmpty().let { it == "list_chat_rooms" || it == "list_room_messages" || it == "send_room_message" || it == "mark_room_read" }) {
            handleChatRoomRequestError(json, json.string("for").orEmpty())
            return
        }
        when (type) {
            "force_logout" -> handleForceLogout(json)
            "login_requires_name" -> handleLoginRequiresName(json)
            "login_requires_name_confirm" -> handleLoginRequiresNameConfirm(json)
            "orders_list" -> handleOrdersList(json)
            "order_result" -> handleOrderResult(json)
            "cancel_order_result" -> handleCancelOrderResult(json)
            "storno_order_result" -> handleStornoOrderResult(json)
            "update_order_items_result" -> handleUpdateOrderItemsResult(json)
            "order_updated" -> reloadOrders()
            "mark_paid_result" -> handleMarkPaidResult(json)
            "pickup_number_result" -> handlePickupNumberResult(json)
            "payment_claim_result" -> handlePaymentClaimResult(json)
            "payment_claim_table_result" -> handlePaymentClaimTableResult(json)
            "payment_claim_released" -> handlePaymentClaimReleased(json)
            "order_payment_status_result" -> handleOrderPaymentStatusResult(json)
            "new_order" -> {
                // Ids above 0 are remembered before the reload; a missing order_id still triggers
                // the reload.
                val orderId = BonJSON.intVal(json.value("order_id"))
                if (orderId > 0) expectedNewOrderIds.add(orderId)
                reloadOrders()
            }
            "bons_changed" -> handleBonsChanged(json)
            "bon_quote_result" -> handleBonQuoteResult(json)
            "settings_changed" -> handleSettingsChanged(json)
            "menu_changed" -> {
                // A reason of settings ends handling without any reload.
                val reason = json.string("reason")?.trim()?.lowercase()
                if (reason == "settings") return
                // The active user's event wins over the scanned user's; with neither, the menu is
                // not refreshed.
                val eventId = activeUser?.eventId ?: scannedUser?.eventId ?: 0
                if (eventId > 0) refreshMenuInBackground(eventId)
                // Reason stand also refreshes stand items and the stand layout, but only those
                // loaded before, and the layout only when no layout command is running.
                if (json.string("reason")?.trim()?.lowercase() == "stand" && standItemsLoadState != StandListLoadState.Idle) loadStandItems()
                if (json.string("reason")?.trim()?.lowercase() == "stand" && standLayoutState != StandListLoadState.Idle && !standLayoutCommandState.isWorking) loadStandLayout()
            }
            "menu_data" -> handleMenuData(json)
            "item_prep_detail" -> handleItemPrepDetail(json)
            "item_status_changed" -> handleItemStatusChanged(json)
            "stand_items" -> handleStandItems(json)
            "stand_layout" -> handleStandLayout(json)
            "stand_page_save_result" -> handleStandLayoutResult(json, StandLayoutAction.pageSave)
            "stand_page_delete_result" -> handleStandLayoutResult(json, StandLayoutAction.pageDelete)
            "stand_pages_reorder_result" -> handleStandLayoutResult(json, StandLayoutAction.pagesReorder)
            "stand_item_place_result" -> handleStandLayoutResult(json, StandLayoutAction.itemPlace)
            "stand_item_unplace_result" -> handleStandLayoutResult(json, StandLayoutAction.itemUnplace)
            "stand_item_save_result" -> handleStandCommandResult(json, StandCommandKind.save)
            "stand_item_visibility_result" -> handleStandCommandResult(json, StandCommandKind.visibility)
            "stand_item_stock_result" -> handleStandCommandResult(json, StandCommandKind.stock)
            "stock_changed" -> handleStockChanged(json)
            "stock_refill_result" -> handleStockRefillResult(json)
            "stock_holds" -> {
                // The store's service reference is set on every stock_holds message. The store
                // then handles the payload with the current event id, or 0 when no user exists.
                StockHoldStore.shared.service = this
                val shared = StockHoldStore.shared
                shared.handle(json, activeUser?.eventId ?: scannedUser?.eventId ?: 0)
            }
            "room_plan_data" -> handleRoomPlanData(json)
            "order_created" -> handleOrderCreatedBroadcast(json)
            "order_stornoed" -> handleOrderStornoed(json)
            "order_cancelled" -> handleOrderCancelled(json)
            "order_paid" -> handleOrderPaidBroadcast(json)
            "payment_session_changed" -> json.dict("session")?.let { applyPaymentSessionBroadcast(it) }
            "item_prep_stats" -> handleItemPrepStats(json)
            "online_users" -> handleOnlineUsers(json)
            "open_tables" -> handleOpenTables(json)
            "open_tables_changed" -> handleOpenTablesChanged(json)
            "payment_progress_result" -> handlePaymentProgressResult(json)
            "payment_takeover_result" -> handlePaymentTakeoverResult(json)
            "payment_takeover_dismissed" -> handlePaymentTakeoverDismissed(json)
            "mark_paid_table_result" -> handleMarkPaidTableResult(json)
            "event_tables_data" -> handleEventTablesData(json)
            "shift_members" -> handleShiftMembers(json)
            "chat_partners" -> handleChatPartners(json)
            "chat_messages" -> handleChatMessages(json)
            "direct_message" -> handleDirectMessage(json)
            "support_message_sent" -> handleSupportMessageSent(json)
            "support_messages" -> handleSupportMessages(json)
            "chat_rooms" -> handleChatRooms(json)
            "room_messages" -> handleRoomMessages(json)
            "room_message" -> handleRoomMessage(json)
            "send_room_message_result" -> handleSendRoomMessageResult(json)
            "room_message_deleted" -> handleRoomMessageDeleted(json)
            "mark_room_read_result", "mark_order_questions_read_result", "ack_app_hint_result" -> Unit
            "chat_rooms_changed" -> loadChatRooms()
            "order_question" -> handleOrderQuestionPush(json)
            "order_question_answered" -> handleOrderQuestionAnswered(json)
            "send_order_question_result" -> handleSendOrderQuestionResult(json)
            "answer_order_question_result" -> handleAnswerOrderQuestionResult(json)
            "order_questions" -> handleOrderQuestionsList(json)
            "order_thread_changed" -> handleOrderThreadChangedPush(json)
            "order_thread_message" -> handleOrderThreadMessagePush(json)
            "send_order_thread_message_result" -> handleSendOrderThreadMessageResult(json)
            "close_order_thread_result" -> handleOrderThreadStateResult(json, close = true)
            "reopen_order_thread_result" -> handleOrderThreadStateResult(json, close = false)
            "publish_order_result" -> handlePublishOrderResult(json)
            "ack_app_alert_result" -> handleAckAlertResult(json)
            "support_tickets" -> handleSupportTickets(json)
            "support_ticket_created" -> handleSupportTicketCreated(json)
            "support_message_new" -> handleSupportMessageNew(json)
            "close_support_ticket_result" -> handleCloseSupportTicketResult(json)
            "wallet_lookup_result" -> handleWalletLookupResult(json)
            "wallet_quote_result" -> handleWalletQuoteResult(json)
            // Wallet-Resultate
            "wallet_topup_result" -> handleWalletTopupResult(json)
            "wallet_create_result" -> handleWalletCreateResult(json)
            "wallet_resend_result" -> handleWalletResendResult(json)
            "wallet_history_result" -> handleWalletHistoryResult(json)
            "wallet_changed" -> handleWalletChanged(json)
            "slip_number_status_result" -> handleSlipNumberStatusResult(json)
            "deposit_return_result" -> handleDepositReturnResult(json)
            "deposit_returns_list" -> handleDepositReturnsList(json)
            "deposit_return_cancel_result" -> handleDepositReturnCancelResult(json)
            "deposit_changed" -> handleDepositChanged(json)
            "app_alert" -> handleAppAlert(json)
            "payment_release_result" -> handlePaymentReleaseResult(json)
            "pong" -> awaitingPongSince = 0L
        }
    }








    /**
     * Applies a login reply. On success it builds the user from the reply, updates session,
     * identity, wallet and feature flags, then flushes queued orders and wallet top-ups and starts
     * the loads that need a session. On failure it either ends a silent re-login quietly or shows
     * the server's error.
     */
    internal fun handleLoginResult(json: JSONObject) {
        isResolvingToken = false
        if (value(json, "ok") as? Boolean == true) {
            if (isDebugBuild) {
                Log.d("LoginWebSocketService", "[ShiftDebug] login_result raw: " + json)
            }

            // A missing user_name becomes Unbekannt and a missing role becomes an empty string;
            // both are trimmed.
            val effectiveUserName = ((string(json, "user_name")?.trim() ?: "Unbekannt"))
            val effectiveRole = (string(json, "role")?.trim() ?: "")
            val userDict = dict(json, "user")
            // Shift details come from the top level of the reply first, and from the nested user
            // object only when the top level has none.
            val userShift = extractShiftInfo(json) ?: userDict?.let(::extractShiftInfo)
            // loggedOut holds event_id, or 0 when it is missing, and loggedIn holds employee_id.
            // function_entry_id falls back to the user object.
            val loggedOut = ((numberInt(value(json, "event_id")) ?: 0))
            val loggedIn = numberInt(value(json, "employee_id"))
            val loggedInAttendanceId = numberInt(value(json, "function_entry_id"))
                ?: userDict?.let { numberInt(value(it, "function_entry_id")) }
            val displayRoleLabel = string(json, "role_label")?.takeIf { it.isNotEmpty() }
            val confirmedStartTime = userShift?.name
            val shiftFrom = userShift?.from
            val shiftTo = userShift?.to
            val waiterAvatarPath = string(json, "owner_avatar")?.trim()

            val waiterKasseEnabled = ((numberBool(value(json, "kasse_enabled")) ?: false))
            val eventServesTogether = ((numberBool(value(json, "serve_orders_together")) ?: false))

            // App-/Protokoll-Versionsstand aus dem Handshake.
            val minAppBuild = ((handshakeInt(value(json, "min_app_build"))))
            val updateRequired = ((handshakeBool(value(json, "update_required"))))
            val updateHard = ((handshakeBool(value(json, "update_hard"))))
            val serverProtocol = ((handshakeInt(value(json, "server_protocol"))))

            val context = ScannedLoginUser(effectiveUserName,
                    effectiveRole,
                    displayRoleLabel,
                    confirmedStartTime,
                    shiftFrom,
                    shiftTo,
                    loggedOut,
                    loggedIn,
                    loggedInAttendanceId,
                    waiterAvatarPath,
                    waiterKasseEnabled,
                    eventServesTogether,
                    minAppBuild,
                    updateRequired,
                    updateHard,
                    serverProtocol)
            // A silent re-login shows nothing. Otherwise a group login with direct entry fills
            // autoEnterUser, and any other login opens the scanned-user modal.
            if (!isSilentReauth) {
                if (groupLoginWantsDirectEntry) {
                    autoEnterUser = context
                } else {
                    scannedUser = context
                }
            }

            // A silent re-login keeps the session start unless none is set. Any other login starts
            // a new session and allows the shift-start hint to show again.
            if (!isSilentReauth || sessionStartedAt == null) {
                sessionStartedAt = Date()
                shiftStartShownForSession = false
            }

            shiftStartHint = ShiftStartHint.parse(value(json, "shift_start_hint"))

            // Neu laden nur nach einer stillen Neuanmeldung, die das angefordert hat.
            val shouldReloadAfterThisReauth = (isSilentReauth && reloadAfterReauth)
            reloadAfterReauth = false
            groupLoginWantsDirectEntry = false

            isSilentReauth = false
            reauthInFlight = false
            // Cached event settings are dropped when the event or the role changes, so the new
            // user never sees settings of the previous event or role.
            if (activeUser != null && (activeUser!!.eventId != loggedOut
                            || activeUser!!.role != effectiveRole)) {
                eventSettings = null
            }
            activeUser = context
            pendingGroupLogin = null
            // Bestandsabsicherung: die Synchronisationsrunde ist auf die neue Veranstaltung bezogen.
            StockHoldStore.shared.service = this
            StockHoldStore.shared.sessionStarted(loggedOut)
            val ok = string(json, "account_key")?.trim()
            // Trimmed, and may be null; in that case ownAccountKey is derived from the employee id
            // or the function entry id.
            serverAccountKey = ok
            SaleIdentityContext.shared.update(ownAccountKey,
                    effectiveUserName, effectiveRole)
            // During a silent re-login lastSubmittedCredentials holds the same values as
            // sessionCredentials, so the session credentials stay unchanged.
            lastSubmittedCredentials?.let { sessionCredentials = it }
            // Zuletzt eingegebene Zugangsdaten werden gemerkt und danach verworfen.
            lastSubmittedCredentials?.let { creds ->
                RecentLoginStore.save(token = creds.token,
                        displayName = effectiveUserName,
                        role = context.displayRole,
                        firstName = creds.firstName,
                        lastName = creds.lastName)
                lastSubmittedCredentials = null
            }

            // Missing or non-numeric flags default to true for the sidebar, chat rooms and
            // handover notice, while appStockRefillAllowed defaults to false.
            sidebarMessagesEnabled = ((numberBool(value(json, "sidebar_messages_enabled"))) ?: true)
            sidebarSupportEnabled = ((numberBool(value(json, "sidebar_support_enabled"))) ?: true)
            // Informationstext zur Login-Rolle: leerer String wird als null normiert.
            roleInfoText = string(json, "role_info_text")?.trim()?.takeIf { it.isNotEmpty() }
            chatRoomsEnabled = ((numberBool(value(json, "chat_rooms_enabled"))) ?: true)
            unpaidHandoverNotice = ((numberBool(value(json, "unpaid_handover_notice"))) ?: true)
            appStockRefillAllowed = ((handshakeBool(value(json, "app_stock_refill_allowed"))))
            // Walletmodus aus dem Login: auf einen bekannten Wert normiert, Fallback "off".
            run {
                val raw = (((value(json, "wallet_mode") as? String)?.trim()?.lowercase()))
                // Example: " TAO " becomes tao, and internal becomes off.
                val normalized = raw.takeIf { it in listOf("tao", "extern", "off") } ?: "off"
                loginWalletMode = normalized
            }
            // Each wallet permission is true only in mode tao and only when its own flag is set.
            loginWalletTopupAllowed = ((loginWalletMode == "tao")
                    && ((handshakeBool(value(json, "wallet_topup_allowed")))))
            loginWalletRedeemAllowed = ((loginWalletMode == "tao")
                    && ((handshakeBool(value(json, "wallet_redeem_allowed")))))
            loginWalletRequireName = ((loginWalletMode == "tao")
                    && ((handshakeBool(value(json, "wallet_require_name")))))
            loginWalletRequireEmail = ((loginWalletMode == "tao")
                    && ((handshakeBool(value(json, "wallet_require_email")))))

            loginTableTabsEnabled = ((handshakeBool(value(json, "table_tabs_enabled"))))
            outputDepositSettings = parseOutputDepositSettings(json)
            // Shift members are loaded when the reply has no shift name, or a name with neither
            // time, and the event id is above 0.
            if ((userShift?.name == null || (userShift!!.from == null && userShift!!.to == null))
                && loggedOut > 0) {
                loadShiftMembers(loggedOut)
            }

            if (shouldReloadAfterThisReauth) {
                performReloadAfterReauth()
            }

            // Queued work is sent only after the user and account key are set, because
            // flushPendingOrders matches queued alert acks against ownAccountKey and the active
            // event.
            flushPendingOrders()
            flushPendingWalletTopups(true)
            loadChatPartners()
            loadChatRooms()
            activeChatRoomId?.let { loadRoomMessages(it, null) }
            loadOrderQuestions()

            // Uses the combined getter, so when eventSettings was just cleared above, the login
            // flag decides.
            if (tableTabsEnabled) {
                loadEventTables()
                loadOpenTables()
            }
        } else {
            val message = (string(json, "error")?.trim())
            // Eine fehlgeschlagene stille Neuanmeldung zeigt keinen Fehler an; nur eine
            // direkte Anmeldung setzt den Fehlerzustand.
            if (this.isSilentReauth) {
                this.isSilentReauth = false
                this.reloadAfterReauth = false
                // Dropping the session credentials means later not-authenticated messages do not
                // start another silent login.
                this.sessionCredentials = null
                this.reauthInFlight = false
                Log.d("LoginWebSocketService", "stille Neuanmeldung fehlgeschlagen: " + (message ?: "unbekannt"))
                return
            }
            // A blank error falls back to a default text.
            connectionState = ConnectionState.Failed(message.takeIf { m -> !m.isNullOrEmpty() } ?: "Token konnte nicht geprüft werden.")
        }
    }

    /**
     * Builds a name confirmation from the reply's candidates and skips any candidate without a
     * non-empty account_key. Without a token or a usable candidate nothing is shown, though token
     * resolution still ends.
     */
    internal fun handleLoginRequiresNameConfirm(json: JSONObject) {
        isResolvingToken = false
        val moduloKey = string(json, "token") ?: ""
        val role = string(json, "role") ?: ""
        val eventId = numberInt(value(json, "event_id")) ?: 0
        val similarity = ((string(json, "entered_name") ?: ""))
        val candidates = dicts(array(json, "candidates"))
            .mapNotNull { dict ->
                val key = string(dict, "account_key") ?: return@mapNotNull null
                if (key.isEmpty()) return@mapNotNull null
                val display = string(dict, "display_name") ?: key
                GroupLoginNameConfirm.Candidate(
                    id = key,
                    displayName = display,
                    lastLoginAt = parseIsoDate(value(dict, "last_login_at")))
            }
        if (moduloKey.isEmpty() || candidates.isEmpty()) {
            return
        }
        val roleLabelForConfirm = (string(json, "role_label")?.takeIf { it.isNotEmpty() })
        pendingGroupNameConfirm = GroupLoginNameConfirm(
            token = moduloKey,
            role = role,
            roleLabel = roleLabelForConfirm,
            eventId = eventId,
            enteredName = similarity,
            candidates = candidates)
    }

    /**
     * A reply that is not ok shows the server's error or a default text and stops there.
     */
    internal fun handleLoginRequiresName(json: JSONObject) {
        isResolvingToken = false
        val isOk = value(json, "ok") as? Boolean == true
        if (!isOk) {
            val message = string(json, "error")?.trim()
            connectionState = ConnectionState.Failed(message?.takeIf { it.isNotEmpty() } ?: "Gruppen-Login konnte nicht vorbereitet werden.")
            return
        }

        val moduloKey = string(json, "token")?.trim() ?: ""
        val role = string(json, "role")?.trim() ?: ""
        val eventId = numberInt(value(json, "event_id")) ?: 0
        val eventTitle = string(json, "title")?.trim()
        val eventDate = string(json, "start_time")?.trim()
        val eventEndTime = string(json, "end_time")?.trim()
        val roleLabelForGroup = string(json, "role_label")?.trim()?.takeIf { it.isNotEmpty() }

        // A token is required and the event id must be above 0; otherwise the login ends in
        // Failed.
        if (moduloKey.isEmpty() || eventId <= 0) {
            connectionState = ConnectionState.Failed("Gruppen-Login ist unvollständig.")
            return
        }

        // Empty strings become null, so the group login shows only the details the server actually
        // sent.
        val normalizedTitle = eventTitle.takeIf { !it.isNullOrEmpty() }
        val normalizedDate = eventDate.takeIf { !it.isNullOrEmpty() }
        val normalizedEndTime = eventEndTime.takeIf { !it.isNullOrEmpty() }

        pendingGroupLogin = PendingGroupLogin(
            token = moduloKey,
            role = role,
            roleLabel = roleLabelForGroup,
            eventId = eventId,
            shiftTitle = normalizedTitle,
            shiftStart = normalizedDate,
            shiftEnd = normalizedEndTime)
    }

    /**
     * Clears saved and session credentials and marks the forced logout, so no silent re-login
     * happens until a user logs in again. Unlike logoutNow, it clears only the two users and
     * leaves the rest of the state in place.
     */
    internal fun handleForceLogout(json: JSONObject) {
        // Der Server hat diese Sitzung abgemeldet; ohne Grund gilt der Standardtext.
        val reason = (string(json, "reason"))
        forceLogoutReason = (reason ?: "Dieser Account wurde auf einem anderen Geraet angemeldet.")

        // Gemerkte Zugangsdaten verwerfen.
        RecentLoginStore.clear()
        lastSubmittedCredentials = null
        sessionCredentials = null
        wasForceLoggedOut = true

        // Angemeldeten Nutzer entfernen.
        activeUser = null
        scannedUser = null
    }


    /**
     * Looks for a shift name, start and end across many key spellings. Top-level keys win, then
     * the shift object, then the event_shift object, and each of the three parts is filled on its
     * own. Returns null when all three stay missing.
     */
    internal fun extractShiftInfo(payload: JSONObject): ShiftInfo? {
        val shift = dict(payload, "shift")
        val eventShift = dict(payload, "event_shift")
        val nameCandidates = listOf(value(payload, "title"), value(payload, "shift_title"), value(payload, "event_shift_title"), value(payload, "label"), value(payload, "event_shift_label"), value(payload, "event_shift_name"), eventShift)
        val fromCandidates = listOf(value(payload, "shift_from"), value(payload, "shift_start"), value(payload, "start_time"), value(payload, "from_time"), value(payload, "from"), value(payload, "beginn"), value(payload, "start"), value(payload, "event_shift_from"), value(payload, "event_shift_start"), value(payload, "event_shift_start_time"))
        val toCandidates = listOf(value(payload, "shift_to"), value(payload, "shift_end"), value(payload, "end_time"), value(payload, "to_time"), value(payload, "to"), value(payload, "ende"), value(payload, "end"), value(payload, "event_shift_to"), value(payload, "event_shift_end"), value(payload, "event_shift_end_time"))
        // A top-level candidate that is an object, which here is event_shift, is searched for
        // name, label, title and value. Because normalizeShiftName rejects numeric-only text, the
        // search moves on to the next candidate in that case.
        var name: String? = nameCandidates.firstNotNullOfOrNull { candidate -> normalizeShiftName(candidate) ?: ((candidate as? JSONObject)?.let { jsonObject -> listOf(value(jsonObject, "name"), value(jsonObject, "label"), value(jsonObject, "title"), value(jsonObject, "value")) }?.firstNotNullOfOrNull { nestedCandidate -> normalizeShiftName(nestedCandidate) }) }
        // Example: shift_from "25:00" is rejected, and start_time "8:30" then gives "08:30".
        var from: String? = fromCandidates.firstNotNullOfOrNull({ candidate -> normalizeTimeValue(candidate) })
        var to: String? = toCandidates.firstNotNullOfOrNull({ candidate -> normalizeTimeValue(candidate) })
        if (shift != null) {
            if (name == null) {
                name = normalizeShiftName(value(shift, "name")) ?: normalizeShiftName(value(shift, "label")) ?: normalizeShiftName(value(shift, "title"))
            }
            if (from == null) {
                from = normalizeTimeValue(value(shift, "from")) ?: normalizeTimeValue(value(shift, "start")) ?: normalizeTimeValue(value(shift, "start_time"))
            }
            if (to == null) {
                to = normalizeTimeValue(value(shift, "to")) ?: normalizeTimeValue(value(shift, "end")) ?: normalizeTimeValue(value(shift, "end_time"))
            }
        }
        if (eventShift != null) {
            if (name == null) {
                name = normalizeShiftName(value(eventShift, "title")) ?: normalizeShiftName(value(eventShift, "label")) ?: normalizeShiftName(value(eventShift, "name"))
            }
            if (from == null) {
                from = normalizeTimeValue(value(eventShift, "from")) ?: normalizeTimeValue(value(eventShift, "start")) ?: normalizeTimeValue(value(eventShift, "start_time"))
            }
            if (to == null) {
                to = normalizeTimeValue(value(eventShift, "to")) ?: normalizeTimeValue(value(eventShift, "end")) ?: normalizeTimeValue(value(eventShift, "end_time"))
            }
        }
        if (name != null || from != null || to != null) {
            return ShiftInfo(name, from, to)
        }
        return null
    }

    /**
     * Examples: "#12" and "7" give null, " Früh " gives "Früh", and "#A" stays "#A".
     */
    internal fun normalizeShiftName(raw: Any?): String? {
        val value = raw as? String ?: return null
        val trimmed = value.trim()
        if (trimmed.isEmpty()) {
            return null
        }
        // Purely numeric names (optionally prefixed with '#') are not treated as shift names
        val normalized = if (trimmed.startsWith("#")) trimmed.drop(1) else trimmed
        if (normalized.matches(Regex("^[0-9]+$"))) {
            return null
        }
        return trimmed
    }

    /**
     * Returns HH:mm or null. It accepts H:mm or H:mm:ss with hours 0 to 23 and minutes 0 to 59,
     * where seconds are neither checked nor kept. It also accepts an ISO date-time, or yyyy-MM-dd
     * HH:mm:ss parsed strictly to the end. Non-strings give null. Examples: "9:05" gives "09:05",
     * "24:00" gives null, and "14:30:59" gives "14:30".
     */
    internal fun normalizeTimeValue(raw: Any?): String? {
        if (raw == null) {
            return null
        }
        var result: String? = try {
            if (raw is String) {
                val dateString = raw.trim()
                if (dateString.isEmpty()) {
                    null
                } else if (dateString.matches(Regex("^[0-9]{1,2}:[0-9]{2}$")))
                {
                    dateString.split(":")
                        .takeIf { it.size == 2 }
                        ?.let {
                            val hour = it[0].toIntOrNull()
                            val minute = it[1].toIntOrNull()
                            if (hour == null || minute == null || hour !in 0..<24 || minute !in 0..<60) {
                                null
                            } else {
                                String.format(
                                    Locale.US,
                                    "%02d:%02d",
                                    hour,
                                    minute
                                )
                            }
                        }
                } else if (dateString.matches(Regex("^[0-9]{1,2}:[0-9]{2}:[0-9]{2}$")))
                {
                    dateString.split(":")
                        .takeIf { it.size == 3 }
                        ?.let {
                            val hour = it[0].toIntOrNull()
                            val minute = it[1].toIntOrNull()
                            if (hour == null || minute == null ||
                                hour !in 0..<24 ||
                                minute !in 0..<60
                            ) {
                                null
                            } else {
                                String.format(
                                    Locale.US,
                                    "%02d:%02d",
                                    hour,
                                    minute
                                )
                            }
                        }
                } else {
                    // ISO values are formatted in the formatter's time zone, so the hour shown can
                    // differ from the offset written in the text.
                    parseIsoString(dateString)
                        ?.let { parsed ->
                            shortTimeFormatter.format(parsed)
                        } ?: run {
                        // Strict parsing plus the end-position check reject input with anything
                        // after the seconds.
                        val dateFormatterWithSeconds = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.forLanguageTag("de-CH"))
                        dateFormatterWithSeconds.isLenient = false
                        val position = ParsePosition(0)
                        val parsedDate = dateFormatterWithSeconds.parse(dateString, position)
                        val remainingCharacters = position.index
                        if (parsedDate != null && remainingCharacters == dateString.length) {
                            shortTimeFormatter.format(parsedDate)
                        } else {
                            null
                        }
                    }
                }
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
        return result
    }

    /**
     * Copies a user only when something differs, so an unchanged shift causes no state write.
     */
    internal fun applyShiftInfoToCurrentUser(shiftInfo: ShiftInfo) {
        activeUser?.let { current ->
            if (current.shift != shiftInfo.name || current.shiftFrom != shiftInfo.from || current.shiftTo != shiftInfo.to) {
                activeUser = current.copy(shift = shiftInfo.name, shiftFrom = shiftInfo.from, shiftTo = shiftInfo.to)
            }
        }
        scannedUser?.let { current ->
            if (current.shift != shiftInfo.name || current.shiftFrom != shiftInfo.from || current.shiftTo != shiftInfo.to) {
                scannedUser = current.copy(shift = shiftInfo.name, shiftFrom = shiftInfo.from, shiftTo = shiftInfo.to)
            }
        }
    }

    /**
     * Non-strings and empty strings give null.
     */
    internal fun parseIsoDate(raw: Any?): Date? {
        val value = raw as? String ?: return null
        if (value.isEmpty()) {
            return null
        }
        return parseIsoString(value)
    }

    internal fun parseISODate(raw: Any?): Date? {
        return parseIsoDate(raw)
    }

    /**
     * Tries OffsetDateTime first and then Instant; returns null when neither parses.
     */
    internal fun parseIsoString(s: String): Date? {
        try {
            return Date.from(OffsetDateTime.parse(s).toInstant())
        } catch (_: Exception) {
        }
        try {
            return Date.from(Instant.parse(s))
        } catch (_: Exception) {
        }
        return null
    }

    /**
     * Runs every 12 seconds while Connected. If the previous ping is still unanswered, it tears
     * the link down and shows Failed; otherwise it sends a ping and notes the time. A pong clears
     * the mark in handleIncomingMessage, so a dead link is noticed about 12 to 24 seconds after it
     * stops answering.
     */
    internal fun startPingLoop() {
        pingTask?.cancel()
        awaitingPongSince = 0L
        pingTask = scope.launch {
            while (isActive) {
                delay(12000)
                if (connectionState == ConnectionState.Connected) {
                    // With no socket this tick is skipped, but the loop keeps running.
                    val s = socketTask ?: continue
                    if (awaitingPongSince != 0L) {
                        val elapsed = (System.currentTimeMillis() - awaitingPongSince) / 1000L
                        awaitingPongSince = 0L

                        // disconnect cancels pingTask, which is this coroutine, so the loop
                        // condition fails on the next check and the loop ends.
                        disconnect(resetState = false)
                        connectionState = ConnectionState.Failed(
                            "Verbindung zum Server konnte nicht erfolgen."
                        )

                        Log.w(
                            "LoginWebSocketService",
                            "WebSocket ping error: kein Pong seit ${elapsed}s"
                        )
                        continue
                    }

                    val sent = try {
                        s.send("""{"type":"ping"}""")
                    } catch (_: Exception) {
                        false
                    }

                    if (!sent) {
                        disconnect(resetState = false)
                        connectionState = ConnectionState.Failed(
                            "Verbindung zum Server konnte nicht erfolgen."
                        )

                        Log.w(
                            "LoginWebSocketService",
                            "WebSocket ping error: Senden fehlgeschlagen"
                        )
                    } else {
                        awaitingPongSince = System.currentTimeMillis()
                    }
                }
            }
        }
    }

    /**
     * Central teardown for reconnects, timeouts, failures and network loss. It stops the timeout
     * and ping jobs, drops the socket reference before closing the socket, and fails requests that
     * can no longer be answered. Depending on its arguments it also resets the state and schedules
     * a reconnect.
     */
    internal fun disconnect(resetState: Boolean = true, shouldScheduleReconnect: Boolean = true) {
        timeoutTask?.cancel()
        timeoutTask = null

        pingTask?.cancel()
        pingTask = null
        awaitingPongSince = 0L

        val previousSocket = socketTask
        // Cleared before closing, so callbacks of the old socket that compare with socketTask no
        // longer match.
        socketTask = null

        previousSocket?.let { wsTask ->
            try {
                // Sends close code 1001, going away; errors while closing are ignored.
                wsTask.close(1001, null)
            } catch (_: Exception) {
            }

            scope.launch {
                closeOldSocket(wsTask)
            }
        }

        // Read before any state change below, so it tells whether a live connection is being lost.
        val shouldAttemptReconnect = connectionState == ConnectionState.Connected

        didReceiveWelcome = false
        isResolvingToken = false

        failUnansweredDepositRequests()

        failUnansweredWalletRequests()

        failUnansweredStandRequests()

        // When resetState is false, the caller sets its own state afterwards, for example Failed.
        if (resetState) {
            connectionState = ConnectionState.CheckingInternet
        }

        // The lost-connection text appears only when a Connected link drops in a session that had
        // connected before.
        if (shouldAttemptReconnect && wasEverConnected) {
            connectionLostMessage =
                "Verbindung zum Server verloren. Es wird automatisch neu verbunden."
        }

        // Only with network; if a reconnect job is already scheduled, scheduleReconnect keeps it.
        if (shouldScheduleReconnect && isNetworkAvailable) {
            scheduleReconnect()
        }
    }

    // This part of the class LoginWebSocketService holds the code that stores,
    // loads and flushes the orders queued while the connection is down, the reconnect
    // loop and the cleanup. Members declared in other parts that this code uses:
    //   val connectionState: ConnectionState
    //   val activeUser: ScannedLoginUser?
    //   val ownAccountKey: String
    //   var pendingOfflineCount: Int
    //   var offlineSyncReport: List<OfflineSyncItem>
    //   var resumedFromPreviousSessionMessage: String
    //   internal var isNetworkAvailable: Boolean
    //   internal fun encode(payload: JSONObject): String?
    //   internal fun sendText(text: String): String?
    //   internal fun connectWebSocket()
    //   companion object (visiblePendingCount, isSilentQueueEntry, tableNumber)
    //   sealed class ConnectionState






    /**
     * Reconnect-Backoff-Task. Stellt sicher dass max. EIN Reconnect pro
     * Backoff-Fenster gleichzeitig läuft.
     */
    internal var reconnectTask: Job? = null


    /**
     * Schedule a reconnect attempt with exponential backoff (3s, 6s, 12s, 24s, then 30s).
     * Stoppt sobald connectionState == Connected, kein Netz da ist oder der Scope
     * beendet wurde.
     *
     * Idempotent: wird ein zweiter Aufruf gemacht, während schon ein
     * Reconnect-Job läuft, returnt sofort. Sonst stapeln sich parallele
     * Reconnect-Coroutines.
     */
    internal fun scheduleReconnect() {
        // Example: with the network up and no welcome arriving, attempts start about 3, 9, 21, 45
        // and 75 seconds after scheduling, then every 30 seconds. The job clears reconnectTask
        // itself when it stops because the link is Connected or the network is gone.
        if (reconnectTask != null) return // bereits geplant
        reconnectTask = scope.launch {
            var delaySec = 3L
            while (isActive) {
                delay(delaySec * 1000)
                if (!isActive) return@launch
                if (connectionState == ConnectionState.Connected || !isNetworkAvailable) {
                    reconnectTask = null
                    return@launch
                }
                // connectWebSocket never schedules a reconnect itself. When its 20 second timeout
                // later calls disconnect, scheduleReconnect finds reconnectTask set and starts no
                // second loop.
                connectWebSocket()
                delaySec = minOf(30L, delaySec * 2)
            }
        }
    }

    // MARK: - Persistence (SharedPreferences)

    /** Verzeichnis für externalisierte Offline-Fotos (im filesDir der App). */
    internal fun getOfflinePhotoDir(): File {
        // Errors from mkdirs are ignored; the directory is returned either way.
        val dir = File(AppPrefs.context.filesDir, "offline_photos")
        try { dir.mkdirs() } catch (_: Exception) {}
        return dir
    }

    /**
     * Moves entries from the old plain-preferences key into the secure queue. The old key is
     * removed before parsing, so unreadable data is dropped once instead of being retried on every
     * start.
     */
    internal fun migrateLegacyPendingOrders() {
        val raw = try { AppPrefs.standard.getString(legacyPendingOrdersKey, null) } catch (_: Exception) { null } ?: return
        try { AppPrefs.standard.edit().remove(legacyPendingOrdersKey).apply() } catch (_: Exception) {}
        if (raw.isEmpty()) return
        val legacy = try { JSONArray(raw) } catch (_: Exception) { return }
        val orders = legacy.dicts()
        if (orders.isNotEmpty()) {
            val secure = loadPendingOrders().toMutableList()
            secure.addAll(orders)
            savePendingOrders(secure)
        }
    }

    /**
     * Any read or parse error gives an empty list.
     */
    internal fun loadPendingOrders(): List<JSONObject> {
        val raw = try { AppPrefs.secure.getString(pendingOrdersKey, null) } catch (_: Exception) { null } ?: return emptyList()
        if (raw.isEmpty()) return emptyList()
        val arr = try { JSONArray(raw) } catch (_: Exception) { return emptyList() }
        // externalisierte Fotos (photo_file) → base64 wieder inline zurück,
        // damit flushPendingOrders das Payload 1:1 senden kann.
        return arr.dicts().map { inlineOfflinePhotos(it) }
    }

    /**
     * Writes the queue, then deletes every photo file that no saved entry references, so saving an
     * empty list removes all photo files. pendingOfflineCount follows the given list even when the
     * write failed.
     */
    internal fun savePendingOrders(orders: List<JSONObject>) {
        val out = JSONArray()
        val keptFiles = HashSet<String>()
        for (o in orders) out.put(externalizeOfflinePhotos(o, keptFiles))
        try {
            AppPrefs.secure.edit().putString(pendingOrdersKey, out.toString()).apply()
        } catch (_: Exception) {
            // Persistieren der Queue fehlgeschlagen — trotzdem Count nachziehen.
        }
        // Waise Foto-Dateien aufräumen (z.B. nach Flush oder verworfener Zahlung).
        try {
            getOfflinePhotoDir().listFiles()?.forEach { f ->
                if (f.name !in keptFiles) f.delete()
            }
        } catch (_: Exception) {}
        pendingOfflineCount = visiblePendingCount(orders)
    }

    /**
     * Verwirft die Offline-Warteschlange (pending_orders + externalisierte
     * Fotos). Gequeuete Lese-Bestätigungen (ack_app_alert mit _queued_for)
     * bleiben erhalten.
     */
    internal fun clearPendingOrders() {
        // Only alert acks tagged with _queued_for survive, and they are saved back after the key
        // has been removed.
        val queued = loadPendingOrders()
        val keptAcks = queued.filter {
            it.string("type") == "ack_app_alert" && it.string("_queued_for") != null
        }
        try { AppPrefs.secure.edit().remove(pendingOrdersKey).apply() } catch (_: Exception) {}
        try { getOfflinePhotoDir().listFiles()?.forEach { it.delete() } } catch (_: Exception) {}
        if (keptAcks.isNotEmpty()) savePendingOrders(keptAcks)
        pendingOfflineCount = 0
        hasPendingFromPreviousSession = false
    }

    /**
     * Ersetzt base64-Fotos im Queue-Payload durch On-Disk-Dateien, damit
     * die Queue klein bleibt. Payloads ohne payment_photos werden
     * unverändert zurückgegeben. keptFiles sammelt die weiterhin
     * benötigten Dateinamen für das Aufräumen.
     */
    internal fun externalizeOfflinePhotos(
        payload: JSONObject,
        keptFiles: MutableSet<String>
    ): JSONObject {
        // Works on a copy, so the caller's object keeps its base64 data.
        val photos = payload.array("payment_photos") ?: return payload
        val copy = JSONObject(payload.toString())
        val newPhotos = JSONArray()
        // Files are named from client_ref and the photo index. Without a client_ref a random UUID
        // is used, so such entries get a new file name on every save.
        val baseRef = payload.string("client_ref") ?: UUID.randomUUID().toString()
        photos.dicts().forEachIndexed { i, photo ->
            val p = JSONObject(photo.toString())
            val b64 = p.string("data_base64")
            if (b64 != null) {
                val nameRaw = "${baseRef}_$i.b64"
                // Example: client_ref "a/b" with index 0 gives "a_b_0.b64".
                val fileName = nameRaw.replace(Regex("[^A-Za-z0-9_.-]"), "_")
                try {
                    File(getOfflinePhotoDir(), fileName).writeText(b64, Charsets.UTF_8)
                    p.remove("data_base64")
                    p.put("photo_file", fileName)
                } catch (_: Exception) {
                    // Disk-Write gescheitert -> Foto wird verworfen,
                    // damit die Queue nicht aufquillt.
                    p.remove("data_base64")
                }
            }
            // Photos already stored as files keep their name in keptFiles, so savePendingOrders
            // does not delete them.
            p.string("photo_file")?.let { keptFiles.add(it) }
            newPhotos.put(p)
        }
        copy.put("payment_photos", newPhotos)
        return copy
    }

    /**
     * Rekonstruiert base64-Fotos aus On-Disk-Dateien (Gegenstück zu externalizeOfflinePhotos).
     * Fotos, deren Datei fehlt oder leer ist, werden weggelassen.
     */
    internal fun inlineOfflinePhotos(payload: JSONObject): JSONObject {
        val photos = payload.array("payment_photos") ?: return payload
        val copy = JSONObject(payload.toString())
        val newPhotos = JSONArray()
        photos.dicts().forEach { photo ->
            val p = JSONObject(photo.toString())
            val fileName = p.string("photo_file")
            if (fileName != null) {
                val b64 = try { File(getOfflinePhotoDir(), fileName).readText(Charsets.UTF_8) } catch (_: Exception) { null }
                p.remove("photo_file")
                // A missing or empty file drops that photo from the payload; the entry itself
                // stays.
                if (b64 == null || b64.isEmpty()) return@forEach
                p.put("data_base64", b64)
            }
            newPhotos.put(p)
        }
        copy.put("payment_photos", newPhotos)
        return copy
    }

    /**
     * Appends through a full load-and-save round trip, which inlines and then re-externalizes
     * every photo in the queue.
     */
    internal fun persistOrder(payload: JSONObject) {
        val list = loadPendingOrders().toMutableList()
        list.add(payload)
        savePendingOrders(list)
    }

    /**
     * Sends the whole queue once the link is Connected. The stored queue is emptied first and
     * entries that cannot go now are added back one by one, so afterwards it holds only those
     * entries. Bookkeeping for alert answers and client refs is recorded before each send and
     * undone if the send fails.
     */
    internal fun flushPendingOrders() {
        val list = loadPendingOrders()
        if (list.isEmpty() || socketTask == null || connectionState != ConnectionState.Connected) return

        val sessionCount = visiblePendingCount(list)
        val wasFromPreviousSession = hasPendingFromPreviousSession
        hasPendingFromPreviousSession = false
        // Emptying the queue also deletes all photo files, but the loaded entries still hold
        // inline base64, and persistOrder writes fresh files for any entry put back.
        savePendingOrders(emptyList())

        val now = System.currentTimeMillis()
        // 48 hours is 172,800,000 ms. Alert acks older than that are dropped without sending.
        val expiryMillis = 48L * 60 * 60 * 1000 // 48 hours
        for (entry in list) {
            val sendEntry: JSONObject = if (entry.string("type") == "ack_app_alert") {
                // An ack without _queued_at counts as queued now and never expires.
                val queuedAt = (entry.value("_queued_at") as? Number)?.toLong() ?: now
                if (now - queuedAt > expiryMillis) continue
                val queuedFor = entry.string("_queued_for")
                val queuedEvent = (entry.value("_queued_event") as? Number)?.toInt()
                // An ack queued for another account or event is kept for later. An ack with
                // neither tag is sent for whoever is logged in.
                if ((queuedFor != null && queuedFor != ownAccountKey) ||
                    (queuedEvent != null && queuedEvent != activeUser?.eventId)) {
                    persistOrder(entry)
                    continue
                }
                val alertId = (entry.value("alert_id") as? Number)?.toInt() ?: 0
                if (alertId > 0) flushedAlertAnswers[alertId] = entry
                // The _queued_ fields are local metadata and are removed from the copy that is
                // sent. The stored entry keeps them in case it has to be queued again.
                val clean = JSONObject(entry.toString())
                clean.remove("_queued_for")
                clean.remove("_queued_event")
                clean.remove("_queued_at")
                clean
            } else entry

            val encoded = encode(sendEntry) ?: continue
            val clientRef = sendEntry.string("client_ref")
            // Silent entries, meaning alert and hint acks, get no sync-report record.
            if (clientRef != null && !isSilentQueueEntry(sendEntry)) {
                val isPayment = sendEntry.string("type") == "mark_paid"
                val tableId = sendEntry.string("table_id") ?: ""
                val number = tableNumber(tableId)
                // Example: table_id "Zone|12" without a pickup label shows "12", "9999" shows
                // "Theke", and an empty id shows "?".
                val display = PickupNumber.label(tableId) ?: when {
                    number == "9999" -> "Theke"
                    number.isEmpty() -> "?"
                    else -> number
                }
                flushedRefs[clientRef] = FlushedRefInfo(
                    if (isPayment) OfflineSyncItem.Kind.payment else OfflineSyncItem.Kind.order,
                    display,
                    (sendEntry.value("price") as? Number)?.toDouble() ?: 0.0
                )
            }
            val sendError = sendText(encoded)
            if (sendError != null) {
                if (clientRef != null) flushedRefs.remove(clientRef)
                val alertId = (sendEntry.value("alert_id") as? Number)?.toInt()
                if (alertId != null) flushedAlertAnswers.remove(alertId)
                // The original entry, metadata included, goes back into the queue.
                persistOrder(entry)
                Log.w("LoginWebSocketService", "Flush queued order failed → re-queued: $sendError")
            }
        }
        // sessionCount counts the visible entries loaded at the start, including any that went
        // back into the queue after a failed send.
        if (wasFromPreviousSession && sessionCount > 0) {
            resumedFromPreviousSessionMessage =
                "$sessionCount offene ${if (sessionCount == 1) "Bestellung" else "Bestellungen"} aus der vorherigen Sitzung wurden gesendet."
        }

        // Gesendete Alert-Antworten im Hintergrund nachbearbeiten.
        val flushedIds = flushedAlertAnswers.keys.toList()
        if (flushedIds.isNotEmpty()) {
            scope.launch { persistFlushedAlerts(this@LoginWebSocketService, flushedIds) }
        }

        // client_refs aller geflushten Einträge im Hintergrund abgleichen.
        val flushedRefList = list.mapNotNull { it.string("client_ref") }
        if (flushedRefList.isNotEmpty()) {
            scope.launch { markUnconfirmedRefs(this@LoginWebSocketService, flushedRefList) }
        }
    }

    fun clearOfflineSyncReport() {
        offlineSyncReport = emptyList()
        resumedFromPreviousSessionMessage = null
    }

    // MARK: - Cleanup

    fun close() {
        try { monitor.stop() } catch (_: Exception) {}
        try { socketTask?.close(1001, null) } catch (_: Exception) {}
        socketTask = null
        scope.cancel()
        try { parseDispatcher.close() } catch (_: Exception) {}
    }

    /**
     * Derived from the app's FLAG_DEBUGGABLE, with any error giving false; it gates the raw
     * login_result log.
     */
    private val isDebugBuild: Boolean by lazy {
        try {
            (AppPrefs.context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Formats HH:mm with the de-CH locale in the default time zone, and is created on first use.
     */
    private val shortTimeFormatter by lazy {
        SimpleDateFormat("HH:mm", Locale.forLanguageTag("de-CH"))
    }
    /**
     * Failed and Disconnected carry a message. The other three are singletons, which is why the
     * code compares them with ==.
     */
    sealed class ConnectionState {
        object CheckingInternet : ConnectionState()
        object Connecting : ConnectionState()
        object Connected : ConnectionState()
        data class Failed(val message: String) : ConnectionState()
        data class Disconnected(val message: String) : ConnectionState()
    }

    /**
     * Every field has a default and can be changed, so an instance can be filled in step by step.
     */
    data class ParsedMenuMessage(
        var menu: MenuDataModel? = null,
        var error: String? = null,
        var hasEventSettings: Boolean = false,
        var eventSettings: EventSettingsModel? = null,
    )

    /**
     * Records the ref and fingerprint of a deposit request together with when it was recorded;
     * unansweredDepositReturnRef reads ref from it.
     */
    data class UnansweredDepositRequest(
        val ref: String,
        val fingerprint: String,
        val at: Date,
    )

    companion object {
        internal val isDebugBuild: Boolean by lazy { BuildConfig.DEBUG }

        /**
         * Empty as declared, so no table number is exempt.
         */
        val gateExemptTableNumbers: Set<String> = emptySet()

        internal val shortTimeFormatter: SimpleDateFormat by lazy {
            SimpleDateFormat("HH:mm", Locale.getDefault())
        }

        /**
         * Empty as declared, so settingsKeysAffectMenu returns false for every input.
         */
        internal val menuAffectingSettingsKeys: Set<String> = emptySet()

        // Last non-empty "|"-separated segment, e.g. "Zone|12" -> "12".
        fun tableNumber(from: String): String {
            val trimmed = from.trim()
            // Edge case: "|" has no non-empty segment and comes back unchanged as "|".
            val last = trimmed.split("|").filter { it.isNotEmpty() }.lastOrNull() ?: return trimmed
            return last.trim()
        }

        /**
         * Exclusions are checked first: roles naming bar, drinks or service, and roles starting
         * with kasse, are never ausgabe. Examples: "Ausgabe 2" is true, "Bar Ausgabe" is false,
         * and "" is false.
         */
        fun isAusgabeRole(role: String?): Boolean {
            val normalized = (role ?: "").trim().lowercase(Locale.ROOT)
            if (normalized.isEmpty()) return false
            if (normalized.contains("bar") || normalized.contains("getränk") || normalized.contains("getraenk")) {
                return false
            }
            if (normalized.startsWith("kasse")) return false
            if (normalized.contains("service") || normalized.contains("bedienung")) return false
            return normalized.contains("ausgabe")
        }

        // Digits of an "ausgabe" role as a positive order point number.
        fun orderPoint(from: String?): Int? {
            val normalized = from?.lowercase(Locale.ROOT) ?: return null
            if (!normalized.contains("ausgabe")) return null
            // Example: "Ausgabe 2" gives 2, while "Ausgabe" and "Ausgabe 0" give null. All digits
            // are joined, so "Ausgabe 1 Halle 2" gives 12.
            return normalized.filter { it.isDigit() }.toIntOrNull()?.takeIf { it > 0 }
        }

        /**
         * Closes the current phase and starts the next one. The time in the current phase is
         * phaseSeconds plus the seconds since phaseAnchor (never negative), and it replaces that
         * phase's counter. The new phase continues from its own stored counter, and the anchor
         * moves to now. Example: an open item with phaseSeconds 30 and its anchor 20 seconds ago,
         * moved to preparing, gets openSeconds 50, prepStartedAt now, and phaseSeconds equal to
         * its earlier preparingSeconds.
         */
        internal fun transitionItem(item: ServerOrderItem, to: PrepStatus, orderCreatedAt: Date?): ServerOrderItem {
            val now = Date()
            val elapsed = item.phaseSeconds + maxOf(0, ((now.time - item.phaseAnchor.time) / 1000L).toInt())
            var openSeconds = item.openSeconds
            var preparingSeconds = item.preparingSeconds
            var readySeconds = item.readySeconds
            // Book the time spent in the current phase onto its counter.
            when (item.prepStatus.rawValue) {
                "open" -> openSeconds = elapsed
                "preparing" -> preparingSeconds = elapsed
                "ready" -> readySeconds = elapsed
            }
            // Any status other than open, preparing or ready starts from 0 and sets servedAt.
            val phaseSeconds = when (to.rawValue) {
                "open" -> openSeconds
                "preparing" -> preparingSeconds
                "ready" -> readySeconds
                else -> 0
            }
            var prepStartedAt = item.prepStartedAt
            var readyAt = item.readyAt
            var servedAt = item.servedAt
            when (to.rawValue) {
                "open" -> Unit
                "preparing" -> prepStartedAt = now
                "ready" -> readyAt = now
                else -> servedAt = now
            }
            return item.copy(
                prepStatus = to,
                prepStartedAt = prepStartedAt,
                readyAt = readyAt,
                servedAt = servedAt,
                openSeconds = openSeconds,
                preparingSeconds = preparingSeconds,
                readySeconds = readySeconds,
                phaseSeconds = phaseSeconds,
                phaseAnchor = now,
            )
        }

        internal fun numberInt(any: Any?): Int? {
            return JsonHelpers.intValue(any)
        }

        /**
         * Only booleans and numbers count. Examples: 2 gives true and 0 gives false, while "1" and
         * JSON null give null, so the caller's default applies.
         */
        internal fun numberBool(any: Any?): Boolean? {
            if (any == null || any == JSONObject.NULL) return null
            return when (any) {
                is Boolean -> any
                is Number -> any.toInt() != 0
                else -> null
            }
        }

        internal fun isSilentQueueEntry(payload: JSONObject): Boolean {
            val type = payload.string("type")
            return type == "ack_app_hint" || type == "ack_app_alert"
        }

        /**
         * Counts only entries that are neither alert acks nor hint acks.
         */
        internal fun visiblePendingCount(entries: List<JSONObject>): Int {
            return entries.count { !isSilentQueueEntry(it) }
        }

        /**
         * Sent as the client field of every scan_token message.
         */
        fun clientHandshakePayload(): JSONObject {
            return jsonOf(
                "platform" to "android",
                "app_version" to "1.2.17".trim(),
                "app_build" to 37,
                "protocol" to 3,
                "caps" to jsonArrayOf(
                    listOf(
                        "deposit",
                        "wallet",
                        "chat",
                        "questions",
                        "question_threads",
                        "table_tabs",
                        "stand",
                        "stock_holds",
                        "alert_text",
                    )
                ),
            )
        }

        /**
         * Examples: " 42 " gives 42, 3.9 gives 3, an object {android: 37} gives 37, and anything
         * else gives 0.
         */
        internal fun handshakeInt(raw: Any?): Int {
            return when (raw) {
                is Int -> raw
                is Number -> raw.toInt()
                is String -> raw.trim().toIntOrNull() ?: 0
                is JSONObject -> handshakeInt(raw.value("android"))
                else -> 0
            }
        }

        internal fun settingsKeysAffectMenu(raw: Any?): Boolean {
            val array = raw as? JSONArray ?: return false
            return array.anyList()
                .mapNotNull { it as? String }
                .any { menuAffectingSettingsKeys.contains(it.trim().lowercase(Locale.ROOT)) }
        }

        /**
         * A reason of tables returns true without looking at the keys. Otherwise any of
         * event_tables, tables or table_tabs_enabled, compared trimmed and lowercased, returns
         * true.
         */
        internal fun settingsKeysAffectTables(raw: Any?, reason: Any? = null): Boolean {
            val normalizedReason = (reason as? String)?.trim()?.lowercase(Locale.ROOT)
            if (normalizedReason == "tables") return true
            val array = raw as? JSONArray ?: return false
            return array.anyList()
                .mapNotNull { it as? String }
                .any {
                    val key = it.trim().lowercase(Locale.ROOT)
                    key == "event_tables" || key == "tables" || key == "table_tabs_enabled"
                }
        }

        /**
         * Examples: "Yes " gives true, "on" gives false, and 0.5 gives false because it truncates
         * to 0.
         */
        internal fun handshakeBool(raw: Any?): Boolean {
            return when (raw) {
                is Boolean -> raw
                is Number -> raw.toInt() != 0
                is String -> listOf("1", "true", "yes").contains(raw.trim().lowercase(Locale.ROOT))
                else -> false
            }
        }
    }

}
