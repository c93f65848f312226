package ch.dranera.taporder

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class LoginWebSocketService {
    /**
     * False when the deposit settings are missing or their flag is null.
     */
    val offersDepositAtOutput: Boolean get() = depositSettingsForReturn?.depositEnabled == true

    /**
     * These are Compose state, so an assignment recomposes readers. Writers should replace values
     * rather than mutate them in place.
     */
    var lastSubmittedTotals by mutableStateOf<SubmittedOrderTotals?>(null)
    var lastStornoOutcome by mutableStateOf<StornoOutcome?>(null)
    var walletLookupState by mutableStateOf(WalletLookupState())
    var walletHistoryState by mutableStateOf(WalletHistoryState())
    var walletCreateState by mutableStateOf(WalletCreateState())
    var walletResendState by mutableStateOf(WalletResendState())
    var walletTopupState by mutableStateOf(WalletTopupState())
    var walletQuoteState by mutableStateOf(WalletQuoteState())
    var lastWalletChange by mutableStateOf<WalletChangedEvent?>(null)
    var lastMarkPaidWalletSummary by mutableStateOf<WalletMarkPaidSummary?>(null)
    var markPaidWalletFailure by mutableStateOf<WalletFailureInfo?>(null)
    var lastMarkPaidWasAlreadyPaid by mutableStateOf(false)
    var pendingWalletTopups by mutableStateOf<List<WalletPendingTopup>>(emptyList())
        internal set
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
    val walletSidebarAvailable: Boolean
        get() = eventSettings?.canTopupWallet ?: (loginWalletMode == "tao" && loginWalletTopupAllowed)
    /**
     * Nothing from the login applies here: without event settings or with a null flag this is
     * always false.
     */
    val walletRedeemAvailable: Boolean get() = eventSettings?.offersWallet == true

    var loginTableTabsEnabled by mutableStateOf(false)
        internal set
    val tableTabsEnabled: Boolean get() = eventSettings?.tableTabsEnabled ?: loginTableTabsEnabled
    var eventTables by mutableStateOf<List<EventTableModel>>(emptyList())
    var eventTablesLoadState by mutableStateOf(TableListLoadState.IDLE)
    var eventTablesServerEnabled by mutableStateOf(false)
        internal set
    var openTables by mutableStateOf<List<OpenTableModel>>(emptyList())
    var openTablesLoadState by mutableStateOf(TableListLoadState.IDLE)
    var tablePaymentClaim by mutableStateOf<TablePaymentClaim?>(null)
    var tableClaimState by mutableStateOf(PaymentCommandState.IDLE)
    var tablePaymentLock by mutableStateOf<TablePaymentLockInfo?>(null)
    var tablePaymentState by mutableStateOf(TablePaymentState.IDLE)
    var tableChanged by mutableStateOf<TableChangedInfo?>(null)
    var lastTablePaymentResult by mutableStateOf<TablePaymentResult?>(null)
    var orderSubmitFailureCode by mutableStateOf<String?>(null)
    var standItems by mutableStateOf<List<StandItemModel>>(emptyList())
        internal set
    var standItemsLoadState by mutableStateOf(StandListLoadState.IDLE)
        internal set
    var standRoleLabel by mutableStateOf<String?>(null)
        internal set
    var standSaveState by mutableStateOf(StandCommandState.IDLE)
    var standStockState by mutableStateOf(StandCommandState.IDLE)
    var standVisibilityState by mutableStateOf(StandCommandState.IDLE)

    // MARK: Standplatz-Layout
    var standLayout by mutableStateOf<StandLayout?>(null)
        internal set
    /// Lade-/Fehlerzustand des Stand-Layouts.
    var standLayoutState by mutableStateOf(StandListLoadState.IDLE)
        internal set
    var standLayoutCommandState by mutableStateOf(StandLayoutCommandState.IDLE)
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
    internal var activeWalletTopupRef: String? = null
        /**
         * Only this class can set or clear the active top-up reference.
         */
        private set
    internal var pendingWalletCreateRef: String? = null
    internal var pendingWalletQuoteRef: String? = null
    internal var pendingWalletResendRef: String? = null
    /// Clientseitig vorgemerkter Tisch-Zahlungsentwurf.
    var pendingTablePaymentDraft: TablePaymentDraft? = null
        internal set

    /// Ob die freigegebene Bestellung zum aktuellen Tisch-Claim gehört.
    val tableClaimWasReleased: Boolean
        get() {
            val claim = tablePaymentClaim ?: return false
            val released = releasedPaymentOrderId
            // Zero or a negative id means no order was released, so it never matches a claim.
            // Otherwise true only if the released order is one of the claimed orders.
            return released > 0 && claim.orderIds.contains(released)
        }

    fun eventTable(number: String): EventTableModel? {
        // Only the argument is normalized, so stored table numbers must already be normalized to
        // match. On duplicate numbers the first entry wins, and null means no match.
        val key = TableJSON.normalizedTableNumber(number)
        return eventTables.firstOrNull { it.number == key }
    }

    fun openTable(number: String): OpenTableModel? {
        val key = TableJSON.normalizedTableNumber(number)
        return openTables.firstOrNull { it.number == key }
    }

}
