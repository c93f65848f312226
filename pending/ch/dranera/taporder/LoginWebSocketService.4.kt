package ch.dranera.taporder

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONObject

/**
 * One process-wide instance; fields backed by mutableStateOf trigger recomposition when
 * reassigned.
 */
object LoginWebSocketService {

    internal var activeWalletTopupRef: String? = null

    internal val walletTopupsInFlight: MutableSet<String> = LinkedHashSet()

    internal var walletLookupCodeInFlight: String? = null

    internal var markPaidCarriesRedemptions = false

    internal var pendingDepositReturnRef: String? = null

    internal var pendingDepositCancelRef: String? = null

    internal var pendingDepositReturnFingerprint: String? = null

    internal var pendingDepositCancelId: Int? = null

    internal var unansweredDepositReturn: UnansweredDepositRequest? = null

    internal var unansweredDepositCancel: UnansweredDepositRequest? = null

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

    internal val pendingStockRefills: MutableMap<String, CompletableDeferred<StockRefillOutcome>> = LinkedHashMap()

    internal val pendingPaymentStatusChecks: MutableMap<String, CompletableDeferred<Boolean>> = LinkedHashMap()

    internal var knownRoomMessageIds: MutableMap<Int, MutableSet<Int>> = LinkedHashMap()

    internal var pendingRoomSends: MutableMap<String, String> = LinkedHashMap()

    /**
     * Combines direct and room chat unreads with order-question thread unreads.
     */
    val totalUnreadMessages: Int
        get() = unreadChatMessages + openOrderQuestionCount

    // Room unreads only count while chat rooms are enabled.
    val unreadChatMessages: Int
        get() {
            // Negative unread values are clamped to zero so they cannot cancel out other counts.
            val partnerUnread = chatPartners.sumOf { maxOf(0, it.unread) }
            // With rooms disabled, room unreads count as zero even if chatRooms still holds
            // entries.
            val roomUnread = if (chatRoomsEnabled) chatRooms.sumOf { maxOf(0, it.unread) } else 0
            return partnerUnread + roomUnread
        }

    var orderQuestionsIncoming: List<OrderQuestionModel> by mutableStateOf(emptyList())

    var orderQuestionsOutgoing: List<OrderQuestionModel> by mutableStateOf(emptyList())

    /**
     * Same value as openOrderQuestionCount.
     */
    val openIncomingQuestionCount: Int
        get() = openOrderQuestionCount

    var orderQuestionThreads: List<OrderQuestionThread> by mutableStateOf(emptyList())

    /**
     * Sums unread messages across threads, not the number of open threads; negatives are clamped
     * to zero.
     */
    val openOrderQuestionCount: Int
        get() = orderQuestionThreads.sumOf { maxOf(0, it.unread) }

    var pendingQuestionThreadOrderId: Int? by mutableStateOf(null)

    var incomingOrderThreadNotice: OrderQuestionThreadNotice? by mutableStateOf(null)

    var orderThreadOutbox: List<OrderThreadOutboxEntry> by mutableStateOf(emptyList())

    /**
     * A plain field, not Compose state, so changing it does not trigger recomposition.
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

    var serverAccountKey: String? by mutableStateOf(null)
        /**
         * Readable anywhere, but writable only from within this module.
         */
        internal set

    // Server-assigned key if present, else derived from the active (or scanned)
    // user's employee id or function entry id.
    val ownAccountKey: String?
        get() {
            // A blank or whitespace-only server key is ignored so the fallbacks apply; a non-blank
            // key is returned trimmed.
            val key = serverAccountKey?.trim()
            if (key != null && key.isNotEmpty()) return key
            // The active user wins over the scanned one, and employee id wins over function entry
            // id; for example employee id 42 yields "emp:42". Null only when neither user has
            // either id.
            val user = activeUser ?: scannedUser
            user?.employeeId?.let { return "emp:$it" }
            user?.functionEntryId?.let { return "fn:$it" }
            return null
        }

    var autoEnterUser: ScannedLoginUser? by mutableStateOf(null)

    var pendingAlerts: List<AppAlert> by mutableStateOf(emptyList())
        internal set

    internal var alertAcksInFlight: MutableSet<Int> = LinkedHashSet()

    internal var flushedAlertAnswers: MutableMap<Int, JSONObject> = LinkedHashMap()

    var shiftStartHint: ShiftStartHint? by mutableStateOf(null)

    var shiftStartShownForSession by mutableStateOf(false)
}
