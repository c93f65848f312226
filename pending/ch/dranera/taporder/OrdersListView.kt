package ch.dranera.taporder

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import ch.dranera.taporder.core.AlertButton
import ch.dranera.taporder.core.AppAlertDialog
import ch.dranera.taporder.core.AppAnimations
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.FullScreenCover
import ch.dranera.taporder.core.FullScreenCoverItem
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.LocalLoginService
import ch.dranera.taporder.core.OnChange
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.bold
import ch.dranera.taporder.core.iosBackdropBlur
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.placeholderText
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.secondarySystemBackground
import ch.dranera.taporder.core.systemBackground
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Matches one or more Unicode combining diacritical marks in a row. After a canonical
 * decomposition, removing these runs leaves the base letters.
 */
private val kombinierendeZeichen = Regex("\\p{InCombiningDiacriticalMarks}+")

@Composable
fun OrdersListView(
    eventId: Int,
    includeAllByDefault: Boolean = false,
    fixedTableId: String? = null,
    pickupOnly: Boolean = false,
    standMode: Boolean = false,
    focusOrderId: Int? = null,
    focusOrderTable: String? = null,
    onClose: () -> Unit,
    onResumePayment: ((ServerOrderModel) -> Unit)? = null,
    onEditOrder: ((ServerOrderModel) -> Unit)? = null,
    showsHeader: Boolean = true,
    resumeButtonTitle: String? = null,
    relay: BarRelaySocket? = null,
    externalFilter: String? = null,
    groupsByPayment: Boolean = false,
) {
    val scope = LocalLoginService.current
    val focusManager = LocalFocusManager.current
    val coroutineScope = rememberCoroutineScope()
    var searchText by remember { mutableStateOf("") }
    var showsEventOverview by remember { mutableStateOf(false) }
    var showsSupport by remember { mutableStateOf(false) }
    var stornoOrder by remember { mutableStateOf<ServerOrderModel?>(null) }
    var receiptTarget by remember { mutableStateOf<ReceiptTarget?>(null) }
    var terminalReceiptOrderId by remember { mutableStateOf<Int?>(null) }
    var showsTerminalStatus by remember { mutableStateOf(false) }
    var receiptMessage by remember { mutableStateOf<String?>(null) }
    var detailOrder by remember { mutableStateOf<ServerOrderModel?>(null) }
    var showCardLookup by remember { mutableStateOf(false) }
    var highlightedOrderId by remember { mutableStateOf<Int?>(null) }
    var pendingFocusOrderId by remember { mutableStateOf<Int?>(null) }
    var pendingCardOrderId by remember { mutableStateOf<Int?>(null) }
    var cardLookupMissMessage by remember { mutableStateOf<String?>(null) }
    var singlePaymentBlockedMessage by remember { mutableStateOf<String?>(null) }
    var cardSearchText by remember { mutableStateOf("") }
    // Kept as the state object, not a delegate, so the content can both read and write the open
    // row key.
    val openSwipeRowKey = remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()

    val ordersScope = scope.ordersScope
    // Kasse, Stand und fester Tisch filtern lokal statt über die Tischsuche.
    val usesLocalFilter = fixedTableId != null || pickupOnly || standMode
    // An external filter beats both fields. Otherwise the local field is used in cash desk, stand
    // or fixed-table mode, and the table search field in all other cases. After trimming,
    // whitespace-only text counts as no query, so every order is shown.
    val query = (externalFilter ?: if (usesLocalFilter) cardSearchText else searchText)
        .trim()
    // Filtering happens in memory on every recomposition. The table search field therefore narrows
    // the list while typing, and the server is only asked again on search().
    val filteredOrders = if (query.isNotEmpty()) {
        scope.orders.filter { order -> matches(order, query) }
    } else {
        scope.orders
    }

    // Remembered without keys, so device support is read once for the lifetime of this
    // composition.
    val tapToPayReady = remember { TapToPayDeviceSupport.status == TapToPayDeviceSupport.Status.supported }
    // The payment method is compared case-insensitively. Missing settings or methods count as no
    // card support.
    val cardLookupAvailable = tapToPayReady &&
        scope.eventSettings?.paymentMethods?.any { it.lowercase() == "card" } == true

    val scopeTitle = when {
        // A scope such as "table:12" shows as table "12". Every "table:" in the string is removed,
        // not only the prefix.
        ordersScope.startsWith("table:") ->
            "Bestellungen an Tisch ${ordersScope.replace("table:", "")} (alle Mitarbeitenden)"
        ordersScope == "all" -> "Alle Bestellungen im Event"
        else -> "Meine Bestellungen"
    }

    // A highlight is cleared only when no card lookup is pending. The card handler sets its own
    // highlight once loading finishes, and that must not be wiped before it can apply.
    fun reload(animate: Boolean = false) {
        if (pendingCardOrderId == null) highlightedOrderId = null
        scope.loadOrders(
            eventId = eventId,
            tableId = fixedTableId ?: searchText.trim().ifEmpty { null },
            includeAll = includeAllByDefault,
            pickupOnly = pickupOnly,
            standMode = standMode,
            animated = animate,
        )
    }

    // Clearing focus first hides the keyboard. This field only appears without a fixed table and
    // outside cash desk mode, so neither is passed here.
    fun search() {
        focusManager.clearFocus()
        scope.loadOrders(
            eventId = eventId,
            tableId = searchText.trim().ifEmpty { null },
            includeAll = includeAllByDefault,
        )
    }

    // With no resume callback, tapping an order only opens its detail. With one, a blocked order
    // shows the reason instead of resuming. The detail cover is closed before resume(), so it does
    // not stay over the payment flow.
    fun openOrder(order: ServerOrderModel) {
        val resume = onResumePayment
        if (resume == null) {
            detailOrder = order
            return
        }
        val blockedReason = scope.singlePaymentBlockReason(order)
        if (blockedReason != null) {
            singlePaymentBlockedMessage = blockedReason
        } else {
            detailOrder = null
            resume(order)
        }
    }

    // Back closes the list only when it shows its own header. When embedded without one, back
    // stays with the host.
    BackHandler(enabled = showsHeader) { onClose() }

    Box(modifier = Modifier.fillMaxSize()) {
        // Blurred while the storno confirmation is open, because that cover has a transparent
        // background and the list shows through it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .iosBackdropBlur(stornoOrder != null)
                .background(Color.systemBackground),
        ) {
            if (showsHeader) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.appPanelBackground)
                        .statusBarsPadding(),
                ) {
                    SidebarPageHeader(
                        title = when {
                            standMode -> "Stand-Bestellungen"
                            pickupOnly -> "Kassen-Bestellungen"
                            fixedTableId != null -> "Bar-Bestellungen"
                            else -> "Bestellungen"
                        },
                        onClose = { onClose() },
                        onReload = { reload() },
                    )
                    if (cardLookupAvailable) {
                        cardLookupBar {
                            Haptics.light()
                            showCardLookup = true
                        }
                    }
                }
            }

            // The local field only filters in memory. Its search key just closes the keyboard and
            // never reloads.
            if (usesLocalFilter && externalFilter == null) {
                Row(
                    modifier = Modifier
                        .padding(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 2.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.secondarySystemBackground)
                        .border(0.7.dp, Color.label.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    SymbolIcon("magnifyingglass", size = 17.dp, tint = Color.secondaryLabel)
                    val placeholder = if (pickupOnly) "Nummer, Artikel, Betrag …" else "Bestellung, Artikel, Betrag …"
                    BasicTextField(
                        value = cardSearchText,
                        onValueChange = { cardSearchText = it },
                        modifier = Modifier.weight(1f),
                        textStyle = AppFont.body.copy(color = Color.label),
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.None,
                            autoCorrectEnabled = false,
                            keyboardType = KeyboardType.Text,
                            imeAction = ImeAction.Search,
                        ),
                        keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() }),
                        singleLine = true,
                        cursorBrush = SolidColor(Color.accentColor),
                        decorationBox = { innerTextField ->
                            Box(contentAlignment = Alignment.CenterStart) {
                                if (cardSearchText.isEmpty()) {
                                    Text(placeholder, color = Color.placeholderText, style = AppFont.body)
                                }
                                innerTextField()
                            }
                        },
                    )
                    if (cardSearchText.isNotEmpty()) {
                        Box(
                            modifier = Modifier.clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                            ) {
                                cardSearchText = ""
                                Haptics.light()
                            },
                        ) {
                            SymbolIcon("xmark.circle.fill", size = 17.dp, tint = Color.secondaryLabel)
                        }
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    SymbolIcon("list.bullet", size = 17.dp, tint = Color.secondaryLabel)
                    val trimmedFilter = cardSearchText.trim()
                    Text(
                        text = if (trimmedFilter.isEmpty()) "Alle Bestellungen" else "Treffer für „$trimmedFilter“",
                        modifier = Modifier.weight(1f),
                        color = Color.secondaryLabel,
                        style = AppFont.caption,
                    )
                    // One order gives "Bestellung", while zero or two give "Bestellungen".
                    Text(
                        "${filteredOrders.size} Bestellung${if (filteredOrders.size == 1) "" else "en"}",
                        color = Color.secondaryLabel,
                        style = AppFont.caption,
                    )
                }
            }

            if (fixedTableId == null && !pickupOnly) {
                Row(
                    modifier = Modifier
                        .padding(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 2.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.secondarySystemBackground)
                        .border(0.7.dp, Color.label.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    SymbolIcon("magnifyingglass", size = 17.dp, tint = Color.secondaryLabel)
                    BasicTextField(
                        value = searchText,
                        onValueChange = { searchText = it },
                        modifier = Modifier.weight(1f),
                        textStyle = AppFont.body.copy(color = Color.label),
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.None,
                            autoCorrectEnabled = false,
                            keyboardType = KeyboardType.Text,
                            imeAction = ImeAction.Search,
                        ),
                        keyboardActions = KeyboardActions(onSearch = { search() }),
                        singleLine = true,
                        cursorBrush = SolidColor(Color.accentColor),
                        decorationBox = { innerTextField ->
                            Box(contentAlignment = Alignment.CenterStart) {
                                if (searchText.isEmpty()) {
                                    Text(
                                        "Tisch, Name, Artikel, Zustand …",
                                        color = Color.placeholderText,
                                        style = AppFont.body,
                                    )
                                }
                                innerTextField()
                            }
                        },
                    )
                    if (searchText.isNotEmpty()) {
                        Box(
                            modifier = Modifier.clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                            ) {
                                searchText = ""
                                Haptics.light()
                                // Clearing the field also reloads without a table, so the list no
                                // longer holds only that table's orders.
                                scope.loadOrders(eventId = eventId, tableId = null, includeAll = includeAllByDefault)
                            },
                        ) {
                            SymbolIcon("xmark.circle.fill", size = 17.dp, tint = Color.secondaryLabel)
                        }
                    }
                    // The button is dimmed to 0.4 and disabled for blank text, so an empty table
                    // search is never sent.
                    val searchDisabled = searchText.trim().isEmpty()
                    Box(
                        modifier = Modifier
                            .alpha(if (searchDisabled) 0.4f else 1f)
                            .clip(CircleShape)
                            .background(Color.accentColor)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                enabled = !searchDisabled,
                            ) { search() }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                    ) {
                        Text("Suchen", color = Color.White, style = AppFont.subheadline.bold())
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    SymbolIcon(
                        if (ordersScope.startsWith("table:")) "tablecells" else "person.fill",
                        size = 17.dp,
                        tint = Color.secondaryLabel,
                    )
                    Text(
                        text = if (query.isEmpty()) scopeTitle else "Treffer für „$query“ · $scopeTitle",
                        modifier = Modifier.weight(1f),
                        color = Color.secondaryLabel,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = AppFont.caption,
                    )
                    Text(
                        "${filteredOrders.size} Bestellung${if (filteredOrders.size == 1) "" else "en"}",
                        color = Color.secondaryLabel,
                        style = AppFont.caption,
                    )
                }
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .navigationBarsPadding(),
            ) {
                // Arguments are positional, and the callbacks must stay in this order: reload,
                // open, detail, storno.
                content(
                    scope,
                    filteredOrders,
                    query,
                    listState,
                    highlightedOrderId,
                    onResumePayment,
                    onEditOrder,
                    openSwipeRowKey,
                    { reload() },
                    { order: ServerOrderModel -> openOrder(order) },
                    { order: ServerOrderModel ->
                        Haptics.light()
                        detailOrder = order
                    },
                    { order: ServerOrderModel -> stornoOrder = order },
                    resumeButtonTitle,
                    standMode,
                    groupsByPayment,
                )
            }
        }

        // Terminal-Hinweis verschwindet nach drei Minuten von selbst.
        LaunchedEffect(terminalReceiptOrderId) {
            // Keyed on the order id, so a new id restarts the 180000 ms wait. Setting it to null
            // cancels the timer.
            if (terminalReceiptOrderId == null) return@LaunchedEffect
            delay(180_000)
            terminalReceiptOrderId = null
        }

        // Reads the state at dispose time. A terminal receipt still pending when the screen leaves
        // is cancelled on the relay. Nothing is sent when no receipt is pending or relay is null.
        DisposableEffect(Unit) {
            onDispose {
                if (terminalReceiptOrderId != null) relay?.cancelTerminalReceipt()
            }
        }

        // Keyed on Unit, so this runs once when the screen first composes, not on every
        // recomposition.
        LaunchedEffect(Unit) {
            // The table text is copied into the search field before reload(), because reload()
            // takes its table id from that field. The focus id is also stored first, so the Loaded
            // handler can highlight it.
            val table = focusOrderTable?.trim()
            if (!table.isNullOrEmpty() && fixedTableId == null && !pickupOnly) {
                searchText = table
            }
            if (focusOrderId != null) pendingFocusOrderId = focusOrderId
            reload(animate = true)
        }

        FullScreenCover(showsEventOverview) {
            EventOverviewView(eventId = eventId, onClose = { showsEventOverview = false })
        }

        FullScreenCover(showsSupport) {
            BackHandler { showsSupport = false }
            SupportView { showsSupport = false }
        }

        FullScreenCoverItem(detailOrder) { order ->
            OrderDetailView(
                order = order,
                relay = relay,
                onClose = { detailOrder = null },
                onResumePayment = onResumePayment?.let { { o: ServerOrderModel -> openOrder(o) } },
                onEditOrder = onEditOrder?.let { edit ->
                    { o: ServerOrderModel ->
                        detailOrder = null
                        edit(o)
                    }
                },
                onStorno = { o -> stornoOrder = o },
                onReceipt = { target -> receiptTarget = target },
                onTerminalReceipt = { id ->
                    showsTerminalStatus = true
                    terminalReceiptOrderId = id
                },
                onReceiptMessage = { message -> receiptMessage = message },
            )
        }

        // zIndex 11 keeps the receipt above the detail cover it was opened from.
        FullScreenCoverItem(receiptTarget, zIndex = 11f) { target ->
            ReceiptView(target = target, relay = relay, onClose = { receiptTarget = null })
        }

        AnimatedVisibility(
            visible = showsTerminalStatus || terminalReceiptOrderId != null,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .zIndex(if (detailOrder != null) 12f else 0f)
                .navigationBarsPadding(),
            enter = slideInVertically(AppAnimations.appStandardIntOffset) { it } + fadeIn(),
            exit = slideOutVertically(AppAnimations.appStandardIntOffset) { it } + fadeOut(),
        ) {
            TerminalReceiptBanner(
                relay = relay,
                orderId = terminalReceiptOrderId,
                onDismiss = {
                    showsTerminalStatus = false
                    terminalReceiptOrderId = null
                },
            )
        }

        // Storno uses a transparent background, so the blurred list stays visible behind the
        // confirmation.
        FullScreenCoverItem(stornoOrder, background = Color.Transparent) { order ->
            StornoConfirmView(
                order.id,
                order.tableId?.let { tableText(it) } ?: "",
                if (order.paidAt != null) order.price else 0.0,
                order.paymentMethod,
                reasonRequired = scope.eventSettings?.appHints?.cancelReason?.isConfirm ?: false,
                depositAmount = order.depositAmount,
                depositReturnedAmount = order.depositReturnedAmount,
                walletAmount = order.walletAmount,
                onCancel = { stornoOrder = null },
                onConfirm = { reason ->
                    stornoOrder = null
                    scope.storno(order, reason)
                },
            )
        }

        FullScreenCover(showCardLookup) {
            CardLookupView(
                { orderId: Int ->
                    showCardLookup = false
                    // This clears whichever text field drives the query, so the reloaded list is
                    // not filtered in memory and still contains the order.
                    if (externalFilter == null && usesLocalFilter) cardSearchText = "" else searchText = ""
                    cardLookupMissMessage = null
                    detailOrder = null
                    // This must be set before the reload below. reload() then keeps the highlight,
                    // and the Loaded handler finds the id waiting.
                    pendingCardOrderId = orderId
                    coroutineScope.launch { reload() }
                },
                { showCardLookup = false },
            )
        }
    }

    val stornoState = scope.stornoState
    AppAlertDialog(
        stornoState is PaymentCommandState.Failed,
        "Storno fehlgeschlagen",
        (stornoState as? PaymentCommandState.Failed)?.message,
        listOf(AlertButton("OK", AlertButton.Role.Cancel) { scope.stornoState = PaymentCommandState.Idle }),
        { scope.stornoState = PaymentCommandState.Idle },
    )
    // A successful storno returns to Idle at once. Only a failure leaves a state that keeps the
    // dialog open.
    OnChange(scope.stornoState) { state ->
        if (state is PaymentCommandState.Ok) scope.stornoState = PaymentCommandState.Idle
    }

    AppAlertDialog(
        receiptMessage != null,
        "Quittung",
        receiptMessage,
        listOf(AlertButton("OK", AlertButton.Role.Cancel) { receiptMessage = null }),
        { receiptMessage = null },
    )
    AppAlertDialog(
        cardLookupMissMessage != null,
        "Bestellung nicht in dieser Liste",
        cardLookupMissMessage,
        listOf(AlertButton("OK", AlertButton.Role.Cancel) { cardLookupMissMessage = null }),
        { cardLookupMissMessage = null },
    )
    AppAlertDialog(
        singlePaymentBlockedMessage != null,
        "Einzeln bezahlen nicht möglich",
        singlePaymentBlockedMessage,
        listOf(AlertButton("OK", AlertButton.Role.Cancel) { singlePaymentBlockedMessage = null }),
        { singlePaymentBlockedMessage = null },
    )

    // Nach dem Laden die angefragte Bestellung kurz hervorheben.
    OnChange(scope.ordersLoadState) { state ->
        if (state != OrdersLoadState.Loaded) return@OnChange
        val focusId = pendingFocusOrderId ?: return@OnChange
        pendingFocusOrderId = null
        // The pending id is consumed once, even when the order is missing. An id not in the loaded
        // list is dropped without a highlight.
        if (scope.orders.any { it.id == focusId }) {
            // Resetting to null and waiting one frame before setting the id again makes a repeated
            // request for the same order count as a change. Without it, the highlight would not
            // replay.
            highlightedOrderId = null
            withFrameNanos { }
            highlightedOrderId = focusId
        }
    }

    // Karten-Lookup: gefundene Bestellung öffnen oder einen Hinweis zeigen.
    OnChange(scope.ordersLoadState) { state ->
        val cardOrderId = pendingCardOrderId ?: return@OnChange
        when (state) {
            OrdersLoadState.Loaded -> {
                pendingCardOrderId = null
                val order = scope.orders.firstOrNull { it.id == cardOrderId }
                if (order != null) {
                    highlightedOrderId = null
                    // The same null, wait one frame, set sequence as the focus handler, so a
                    // second lookup of the same card still highlights the row.
                    withFrameNanos { }
                    highlightedOrderId = cardOrderId
                    detailOrder = order
                } else {
                    cardLookupMissMessage = "Bestellung #$cardOrderId gehört zu dieser Karte, ist aber in dieser Liste nicht enthalten. Bitte über die Tischnummer suchen."
                }
            }
            is OrdersLoadState.Failed -> {
                pendingCardOrderId = null
                cardLookupMissMessage = state.message
            }
            OrdersLoadState.Idle, OrdersLoadState.Loading -> Unit
        }
    }
}
