package ch.dranera.taporder

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher

class LoginWebSocketService(scope: CoroutineScope? = null) {
    /**
     * Without a given scope, a SupervisorJob is used so that one failing child coroutine does not
     * cancel the others. Dispatchers.IO runs that work off the main thread.
     */
    internal val scope: CoroutineScope = scope ?: CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Single daemon thread on which incoming messages are parsed.
    internal val parseDispatcher = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "ch.dranera.login.parse").apply { isDaemon = true }
    }.asCoroutineDispatcher()
    /**
     * These plain fields are not Compose state, so changing them does not trigger recomposition.
     */
    internal var lastOrdersQuery: OrdersQuery? = null
    internal var expectedNewOrderIds = emptySet<Int>()
    internal var newOrderRetryTask: Job? = null
    internal var pendingTableGate: String? = null
    internal var pendingOrderTableId: String? = null
    var roomPlanEventId: Int? = null
        internal set
    internal var pendingRoomPlanEventId: Int? = null
    internal var roomPlanRequestToken = 0

    /**
     * The UI-facing fields below are Compose state, so composables that read them recompose when
     * they change. This field and roomPlanEventId have internal setters, so code outside this
     * module can read them but not set them.
     */
    var connectionState by mutableStateOf<ConnectionState>(ConnectionState.Disconnected("Nicht verbunden"))
        internal set
    var scannedUser by mutableStateOf<ScannedLoginUser?>(null)
    var activeUser by mutableStateOf<ScannedLoginUser?>(null)
    var pendingGroupLogin by mutableStateOf<PendingGroupLogin?>(null)
    var pendingGroupNameConfirm by mutableStateOf<GroupLoginNameConfirm?>(null)
    var logoutConfirm by mutableStateOf<LogoutConfirm?>(null)
    var isResolvingToken by mutableStateOf(false)
    var menuLoadState by mutableStateOf<MenuLoadState>(MenuLoadState.Idle)
    var menuData by mutableStateOf<MenuDataModel?>(null)
    var eventSettings by mutableStateOf<EventSettingsModel?>(null)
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
    internal var pendingBonQuoteRef: String? = null
    var depositReturnState by mutableStateOf<DepositCommandState>(DepositCommandState.Idle)
    var depositReturnFailureCode by mutableStateOf<String?>(null)
    var depositReturns by mutableStateOf<List<DepositReturnRecord>>(emptyList())
    var depositSummary by mutableStateOf<List<DepositSummaryEntry>>(emptyList())
    var depositReturnsLoadState by mutableStateOf<DepositListState>(DepositListState.Idle)
    var depositCancelState by mutableStateOf<PaymentCommandState>(PaymentCommandState.Idle)
    var outputDepositSettings by mutableStateOf<EventSettingsModel?>(null)
    var depositListTypes by mutableStateOf<List<DepositTypeModel>>(emptyList())

    /**
     * Deposit settings only win when deposits are enabled there; otherwise the output settings are
     * used, and eventSettings is returned anyway as a last resort even with deposits off. The
     * result is null only when both eventSettings and outputDepositSettings are null.
     */
    fun getDepositSettingsForReturn(): EventSettingsModel? =
        eventSettings?.takeIf { it.depositEnabled }
            ?: outputDepositSettings
            ?: eventSettings

    /**
     * Deposit types come from the first non-empty source: the menu, then the loaded deposit list,
     * then types rebuilt from the deposit summary. If all three are empty, the result is an empty
     * list.
     */
    fun getDepositReturnTypes(): List<DepositTypeModel> {
        val menuTypes = menuData?.depositTypes.orEmpty()
        if (menuTypes.isNotEmpty()) return menuTypes
        if (depositListTypes.isNotEmpty()) return depositListTypes
        return depositSummary.map { DepositTypeModel.fromSummary(it) }
    }

}
