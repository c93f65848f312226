/*
 * Shows the orders of an event, with a search field, a card lookup, overlays for detail, receipt
 * and cancellation, and swipe actions on each row. OrdersListView keeps all screen state in
 * remembered variables, asks scope.loadOrders for orders, and filters scope.orders in memory with
 * matches, which joins each order's fields and status words into one lowercase text without
 * accents. Load results come back through scope.ordersLoadState, and two OnChange blocks watch it
 * to highlight a focused order or to open the order found by a card lookup. content draws the list
 * according to the load state. Each row is an OrdersSwipeActionRow, and all rows share one
 * MutableState key so that only one row stays open.
 */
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
import kotlinx.coroutines.CoroutineScope
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.text.font.FontWeight
import ch.dranera.taporder.core.pressable
import ch.dranera.taporder.core.weight
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import ch.dranera.taporder.core.fmt2
import ch.dranera.taporder.core.fmtChf
import ch.dranera.taporder.core.formatTimeShort
import ch.dranera.taporder.core.monospacedDigit
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.systemRed
import ch.dranera.taporder.core.tertiaryLabel
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.draw.shadow
import ch.dranera.taporder.core.regularMaterial
import ch.dranera.taporder.core.systemBlue
import ch.dranera.taporder.core.systemGray
import ch.dranera.taporder.core.systemGreen
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextAlign
import ch.dranera.taporder.core.systemGroupedBackground
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import ch.dranera.taporder.core.secondarySystemGroupedBackground
import kotlin.math.roundToInt

/**
 * Matches runs of Unicode combining marks. After NFD decomposition these are the accents split off
 * their base letters, so removing them leaves the plain letters.
 */
private val kombinierendeZeichen = Regex("\\p{InCombiningDiacriticalMarks}+")

/**
 * Übersicht über das ganze Event: alle Bestellungen aller Mitarbeitenden (Scope "all").
 */
@Composable
fun EventOverviewView(eventId: Int, onClose: () -> Unit) {
    // Passing includeAllByDefault = true means the overview's own header does not offer the event
    // overview again, and its reload asks for all orders even with an empty search.
    OrdersListView(eventId = eventId, includeAllByDefault = true, onClose = onClose)
}

/**
 * Only a non-empty, all-digit text counts as a table number: "12" is one, while "12a" and "" are
 * not. Both callers trim first, so surrounding spaces never reach this check.
 */
private fun isTableNumber(text: String): Boolean = text.isNotEmpty() && text.all { Character.isDigit(it) }

/** Kleinbuchstaben ohne Akzente, damit "Café" auch mit "cafe" gefunden wird. */
private fun suchText(text: String): String =
    java.text.Normalizer.normalize(text, java.text.Normalizer.Form.NFD)
        .replace(kombinierendeZeichen, "")
        .lowercase(java.util.Locale.ROOT)

/**
 * Lokale Suche in der geladenen Liste: jedes Wort der Eingabe muss in Nummer, Tisch, Personal,
 * Artikeln, Notiz, Betrag oder den Status-Stichwörtern der Bestellung vorkommen.
 */
private fun matches(order: ServerOrderModel, query: String): Boolean {
    // Splits on any whitespace run and drops empty pieces, so "  cola   12 " gives ["cola", "12"].
    // A blank query gives no words and matches every order.
    val words = suchText(query).split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (words.isEmpty()) return true
    // Collects every searchable field. Nullable fields are added only when present, so missing
    // data adds no text to match against.
    val felder = buildList {
        add(order.id.toString())
        // Both the bare id and "#id" go in, so an id typed as shown in the row title, such as
        // "#42", also matches.
        add("#${order.id}")
        // The raw table id and its display text are both added, so "12", "tisch 12" or a pickup
        // label can each find the order.
        order.tableId?.let { add(it); add(tableText(it)) }
        order.creatorDisplayName?.let { add(it) }
        order.employeeName?.let { add(it) }
        order.paidByName?.let { add(it) }
        order.notes?.let { add(it) }
        order.walletCodeShort?.let { add(it) }
        order.items.forEach { item ->
            add(item.itemName)
            item.parentName?.let { add(it) }
            item.variantLabel?.let { add(it) }
        }
        // The price goes in formatted by fmt2, so an amount typed the same way as it is displayed
        // matches.
        add(fmt2(order.price))
        add(PaymentMethodLabel.text(order.paymentMethod))
        add(statusWords(order))
    }
    // The joined fields are normalised with the same function as the query, so accents and case
    // are removed on both sides alike.
    val heuhaufen = suchText(felder.joinToString(" "))
    // Every word must occur as a substring somewhere in the joined text, in any order. For
    // example, "cola 12" matches an order at table 12 with a Cola item. Because this is substring
    // matching, "1" matches every order whose joined text contains a 1.
    return words.all { heuhaufen.contains(it) }
}

/**
 * Order list screen used in several modes. fixedTableId, pickupOnly and standMode switch to a
 * local filter field, includeAllByDefault widens the default load to the whole event, and a
 * non-null externalFilter replaces both search fields as the filter. When onResumePayment is
 * given, the pay button of a row resumes payment through openOrder; otherwise taps only open the
 * detail view. A relay whose peer is connected receives receipts instead of this device.
 */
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
    // scope is the LoginWebSocketService from the composition. It holds the loaded orders, their
    // load state, the event settings and the storno state that this screen reads and writes.
    val scope = LocalLoginService.current
    val focusManager = LocalFocusManager.current
    val coroutineScope = rememberCoroutineScope()
    var searchText by remember { mutableStateOf("") }
    var showsEventOverview by remember { mutableStateOf(false) }
    var showsSupport by remember { mutableStateOf(false) }
    // Non-null while the cancellation overlay is open; the list behind it is blurred during that
    // time.
    var stornoOrder by remember { mutableStateOf<ServerOrderModel?>(null) }
    // receiptTarget opens the QR receipt on this device. terminalReceiptOrderId records a receipt
    // currently shown on the terminal. showsTerminalStatus is true while a terminal link is being
    // fetched.
    var receiptTarget by remember { mutableStateOf<ReceiptTarget?>(null) }
    var terminalReceiptOrderId by remember { mutableStateOf<Int?>(null) }
    var showsTerminalStatus by remember { mutableStateOf(false) }
    var receiptMessage by remember { mutableStateOf<String?>(null) }
    // Setting detailOrder opens the detail cover for that order; setting it to null closes the
    // cover.
    var detailOrder by remember { mutableStateOf<ServerOrderModel?>(null) }
    var showCardLookup by remember { mutableStateOf(false) }
    // highlightedOrderId tints one row and scrolls to it. pendingFocusOrderId and
    // pendingCardOrderId hold ids that wait for the next finished load before they are
    // highlighted.
    var highlightedOrderId by remember { mutableStateOf<Int?>(null) }
    var pendingFocusOrderId by remember { mutableStateOf<Int?>(null) }
    var pendingCardOrderId by remember { mutableStateOf<Int?>(null) }
    var cardLookupMissMessage by remember { mutableStateOf<String?>(null) }
    var singlePaymentBlockedMessage by remember { mutableStateOf<String?>(null) }
    // cardSearchText backs the filter field of the local-filter modes, and searchText backs the
    // table and free-text search of the default mode.
    var cardSearchText by remember { mutableStateOf("") }
    // Kept as a MutableState object, not a delegate, because it is handed down to every swipe row.
    // Each row reads and writes the key of the single open row through it.
    val openSwipeRowKey = remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()

    val ordersScope = scope.ordersScope
    // Kasse, Stand und fester Tisch filtern lokal statt über die Tischsuche.
    val usesLocalFilter = fixedTableId != null || pickupOnly || standMode
    // externalFilter takes precedence over both fields. For example, in the default mode typing
    // "cola" filters the already loaded orders at once, before any search is sent to the server.
    val query = (externalFilter ?: if (usesLocalFilter) cardSearchText else searchText)
        .trim()
    // Filtering runs over scope.orders on each recomposition. With an empty query the loaded list
    // is used unchanged.
    val filteredOrders = if (query.isNotEmpty()) {
        scope.orders.filter { order -> matches(order, query) }
    } else {
        scope.orders
    }

    // Remembered for the life of this composition, so the device support check is not repeated on
    // recomposition.
    val tapToPayReady = remember { TapToPayDeviceSupport.getStatus() == TapToPayDeviceSupport.Status.supported }
    // The card button needs a supported device and "card" among the event's payment methods,
    // compared in lower case. Missing settings count as unavailable.
    val cardLookupAvailable = tapToPayReady &&
        scope.eventSettings?.paymentMethods?.any { it.lowercase() == "card" } == true

    // For example, ordersScope "table:12" gives "Bestellungen an Tisch 12 (alle Mitarbeitenden)"
    // and "all" gives the event title. Any other value is titled as the user's own orders.
    val scopeTitle = when {
        ordersScope.startsWith("table:") ->
            "Bestellungen an Tisch ${ordersScope.replace("table:", "")} (alle Mitarbeitenden)"
        ordersScope == "all" -> "Alle Bestellungen im Event"
        else -> "Meine Bestellungen"
    }

    // A highlight is cleared only when no card lookup is pending. The card handler sets its own
    // highlight once loading finishes, and that must not be wiped before it can apply.
    // A table number in the search field asks the server for that table; free text loads all
    // orders of the event, whatever includeAllByDefault says, so the text can match beyond one
    // table, and the list is then filtered in memory.
    fun reload(animate: Boolean = false) {
        if (pendingCardOrderId == null) highlightedOrderId = null
        // Examples: "12" loads table 12 with includeAllByDefault unchanged, and an empty field
        // loads the default scope. A fixedTableId always replaces a typed table number.
        val text = searchText.trim()
        val tableNumber = if (isTableNumber(text)) text else null
        scope.loadOrders(
            eventId = eventId,
            tableId = fixedTableId ?: tableNumber,
            includeAllWhenNoTable = includeAllByDefault || (tableNumber == null && text.isNotEmpty()),
            pickupOnly = pickupOnly,
        )
    }

    // Called from the keyboard search action and the Suchen button, which appear only in the
    // default mode, so fixedTableId is always null there and no pickupOnly is passed. Clearing
    // focus hides the keyboard before the load starts.
    fun search() {
        focusManager.clearFocus()
        val text = searchText.trim()
        val tableNumber = if (isTableNumber(text)) text else null
        scope.loadOrders(
            eventId = eventId,
            tableId = tableNumber,
            includeAllWhenNoTable = includeAllByDefault || (tableNumber == null && text.isNotEmpty()),
        )
    }

    fun openOrder(order: ServerOrderModel) {
        // Without a resume callback, a tap only opens the detail view.
        val resume = onResumePayment
        if (resume == null) {
            detailOrder = order
            return
        }
        // Checks the copy of the order now in scope.orders and falls back to the passed object
        // when that order is no longer loaded. A non-null hint blocks the resume and is shown in
        // an alert with a warning haptic.
        val blockedReason = TablePaymentViewSupport.singleResumeBlockedHint(scope.orders.find { it.id == order.id } ?: order)
        if (blockedReason != null) {
            Haptics.warning()
            singlePaymentBlockedMessage = blockedReason
        } else {
            // The detail cover is cleared first, so it is not left open when the payment
            // continues.
            detailOrder = null
            resume(order)
        }
    }

    // Quittung: with a connected terminal the receipt link goes to the terminal, otherwise the
    // receipt opens on this device. Taps while a link is being fetched are ignored.
    fun showReceipt(orderId: Int) {
        val terminal = relay
        // With no relay, or a relay without a connected peer, the QR receipt is shown on this
        // device instead.
        if (terminal == null || !terminal.peerConnected) {
            receiptTarget = ReceiptTarget(orderId)
            return
        }
        if (showsTerminalStatus) return
        // The flag is set before the coroutine starts, so the status card appears with its spinner
        // at once and it also serves as the busy guard above.
        showsTerminalStatus = true
        coroutineScope.launch {
            try {
                // The link is fetched first and then sent. If either step throws, the message goes
                // to the Quittung alert and no terminal receipt is recorded.
                val url = ReceiptLinkService.fetchLink(orderId)
                terminal.sendReceipt(url)
                Haptics.success()
                // Recording the id switches the status card from its spinner to the shown state
                // and starts the three-minute timeout below.
                terminalReceiptOrderId = orderId
            } catch (error: Exception) {
                Haptics.warning()
                receiptMessage = error.localizedMessage ?: error.toString()
            } finally {
                // Runs on success and on failure, so the busy flag is always cleared and later
                // taps work again.
                showsTerminalStatus = false
            }
        }
    }

    // Clears the terminal only when a receipt is recorded as shown, so repeated calls send nothing.
    fun hideTerminalReceipt() {
        showsTerminalStatus = false
        if (terminalReceiptOrderId != null) {
            terminalReceiptOrderId = null
            relay?.cancelTerminalReceipt()
        }
    }

    // Back closes this screen only while showsHeader is true; otherwise this handler is disabled.
    BackHandler(enabled = showsHeader) { onClose() }

    Box(modifier = Modifier.fillMaxSize()) {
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
                    // The title follows the mode, checked in this order: standMode, then
                    // pickupOnly, then fixedTableId.
                    SidebarPageHeader(
                        title = when {
                            standMode -> "Stand-Bestellungen"
                            pickupOnly -> "Kassen-Bestellungen"
                            fixedTableId != null -> "Bar-Bestellungen"
                            else -> "Bestellungen"
                        },
                        onBack = { onClose() },
                        onReload = { reload() },
                        secondaryAction = if (scope.sidebarSupportEnabled) {
                            SidebarHeaderAction("questionmark.circle", "Support") { showsSupport = true }
                        } else null,
                        // The own orders lead on to all orders of the event.
                        titleAction = if (!includeAllByDefault && !usesLocalFilter) {
                            SidebarHeaderAction("chevron.down", "Alle Bestellungen im Event") { showsEventOverview = true }
                        } else null,
                    )
                    // The card lookup bar sits inside the header column, so it never shows when
                    // showsHeader is false.
                    if (cardLookupAvailable) {
                        cardLookupBar {
                            Haptics.light()
                            showCardLookup = true
                        }
                    }
                }
            }

            // Local filter field for the cashier, stand and fixed-table modes. It only filters in
            // memory and never reloads. It is hidden when externalFilter supplies the filter.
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
                                // Clearing only resets the local filter. No reload follows,
                                // because nothing was loaded for this text.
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
                    // The label uses the trimmed field text, which is the same value the query
                    // uses in these modes.
                    val trimmedFilter = cardSearchText.trim()
                    Text(
                        text = if (trimmedFilter.isEmpty()) "Alle Bestellungen" else "Treffer für „$trimmedFilter“",
                        modifier = Modifier.weight(1f),
                        color = Color.secondaryLabel,
                        style = AppFont.caption,
                    )
                    // Shows the filtered count with the German plural: 1 gives "1 Bestellung",
                    // while 0 or 3 give "Bestellungen".
                    Text(
                        "${filteredOrders.size} Bestellung${if (filteredOrders.size == 1) "" else "en"}",
                        color = Color.secondaryLabel,
                        style = AppFont.caption,
                    )
                }
            }

            // Default mode. The field's text filters the loaded list in memory while typing, and
            // its Suchen action reloads from the server, either for a table number or for the
            // whole event.
            if (fixedTableId == null && !pickupOnly && !standMode) {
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
                                // Clearing reloads the default scope, because an earlier search
                                // may have loaded only one table or the whole event.
                                searchText = ""
                                Haptics.light()
                                scope.loadOrders(eventId = eventId, tableId = null, includeAllWhenNoTable = includeAllByDefault)
                            },
                        ) {
                            SymbolIcon("xmark.circle.fill", size = 17.dp, tint = Color.secondaryLabel)
                        }
                    }
                    // Suchen is dimmed and disabled for blank text. The keyboard action still
                    // calls search() in that case, and with blank text it loads the default scope.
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
                    // The icon follows the loaded scope: a table icon for "table:" scopes and a
                    // person icon otherwise.
                    SymbolIcon(
                        if (ordersScope.startsWith("table:")) "tablecells" else "person.fill",
                        size = 17.dp,
                        tint = Color.secondaryLabel,
                    )
                    // Limited to one line with an ellipsis, so a long query does not push the
                    // count out of the row.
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

            // Takes the remaining height below the search rows. The navigation bar padding keeps
            // the last rows clear of the system bar.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .navigationBarsPadding(),
            ) {
                // content receives its arguments by position. The three order lambdas are, in
                // order, open-to-resume (through openOrder), open-detail with a light haptic, and
                // storno.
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
            // Keyed on the id, so a new receipt restarts the three-minute wait and a cleared id
            // cancels it.
            if (terminalReceiptOrderId == null) return@LaunchedEffect
            delay(180_000)
            terminalReceiptOrderId = null
        }

        // Keyed on Unit, so onDispose runs only when the screen leaves the composition. It reads
        // the id at that moment and cancels a receipt that is still recorded on the terminal.
        DisposableEffect(Unit) {
            onDispose {
                if (terminalReceiptOrderId != null) relay?.cancelTerminalReceipt()
            }
        }

        // Runs once on entry. searchText and pendingFocusOrderId are set before reload, so the
        // load already uses the table and the focus handler below finds the id when the load
        // finishes.
        LaunchedEffect(Unit) {
            val table = focusOrderTable?.trim()
            // A blank or whitespace-only table is ignored. With a fixed table or in pickup mode,
            // the search field is left empty.
            if (!table.isNullOrEmpty() && fixedTableId == null && !pickupOnly) {
                searchText = table
            }
            if (focusOrderId != null) pendingFocusOrderId = focusOrderId
            reload(animate = true)
        }

        // Opens a nested list over this one; its onClose only hides this cover.
        FullScreenCover(showsEventOverview) {
            EventOverviewView(eventId = eventId, onClose = { showsEventOverview = false })
        }

        FullScreenCover(showsSupport) {
            BackHandler { showsSupport = false }
            SupportView { showsSupport = false }
        }

        // Passes null for resume or edit when this screen lacks the matching callback. Resuming
        // goes through openOrder, so the blocked-payment check also applies from the detail view.
        FullScreenCoverItem(detailOrder) { order ->
            OrderDetailView(
                order = order,
                onClose = { detailOrder = null },
                onResumePayment = onResumePayment?.let { { openOrder(order) } },
                onShowReceipt = { showReceipt(order.id) },
                onEdit = onEditOrder?.let { edit ->
                    {
                        // The detail cover is closed before editing starts.
                        detailOrder = null
                        edit(order)
                    }
                },
                onStorno = { stornoOrder = order },
            )
        }

        // The receipt cover is given zIndex 11. The terminal status card below is raised to 12
        // while a detail view is open.
        FullScreenCoverItem(receiptTarget, zIndex = 11f) { target ->
            ReceiptQRView(orderId = target.id, relay = relay, onClose = { receiptTarget = null })
        }

        // Visible during the fetch (spinner) and while a receipt is recorded. With a detail view
        // open, the card is raised to zIndex 12 inside this Box.
        AnimatedVisibility(
            visible = showsTerminalStatus || terminalReceiptOrderId != null,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .zIndex(if (detailOrder != null) 12f else 0f)
                .navigationBarsPadding(),
            enter = slideInVertically(AppAnimations.appStandardIntOffset) { it } + fadeIn(),
            exit = slideOutVertically(AppAnimations.appStandardIntOffset) { it } + fadeOut(),
        ) {
            // loading is true while no id is recorded, which is the case during the fetch.
            terminalReceiptCard(
                loading = terminalReceiptOrderId == null,
                orderId = terminalReceiptOrderId,
                onHide = { hideTerminalReceipt() },
            )
        }

        // The transparent background lets the blurred list show behind the confirmation. Unpaid
        // orders pass 0.0 as the amount, and a missing table passes an empty string.
        // reasonAlwaysRequired is false when any link of the settings chain is null. On confirm
        // the overlay closes first, and the result of scope.stornoOrder arrives later through
        // scope.stornoState.
        FullScreenCoverItem(stornoOrder, background = Color.Transparent) { order ->
            StornoConfirmView(
                order.id,
                order.tableId?.let { tableText(it) } ?: "",
                if (order.paidAt != null) order.price else 0.0,
                order.paymentMethod,
                reasonAlwaysRequired = scope.eventSettings?.appHints?.cancelReason?.isConfirm ?: false,
                depositAmount = order.depositAmount,
                depositReturnedAmount = order.depositReturnedAmount,
                walletAmount = order.walletAmount,
                onCancel = { stornoOrder = null },
                onConfirm = { reason ->
                    stornoOrder = null
                    scope.stornoOrder(order.id, reason)
                },
            )
        }

        // Card lookup cover. The first lambda receives the order id found for the card; the second
        // only closes the cover.
        FullScreenCover(showCardLookup) {
            CardLookupView(
                { orderId: Int ->
                    showCardLookup = false
                    // The field that feeds the query in this mode is cleared, so an old filter
                    // cannot hide the looked-up order.
                    if (externalFilter == null && usesLocalFilter) cardSearchText = "" else searchText = ""
                    cardLookupMissMessage = null
                    detailOrder = null
                    // The pending id is set before reload, and reload clears the highlight only
                    // while no card id is pending.
                    pendingCardOrderId = orderId
                    coroutineScope.launch {
                        // reload does not suspend, so loadOrders only starts the load here and the
                        // 8 seconds are counted from when the load was requested.
                        reload()
                        // Stop waiting for the order if it has not arrived after 8 seconds. A
                        // reload, a successful open or a newer card id clears or replaces the
                        // value, so a stale timeout stays silent.
                        delay(8000L)
                        if (pendingCardOrderId == orderId) {
                            pendingCardOrderId = null
                            cardLookupMissMessage = "Die Bestellungen konnten nicht neu geladen werden. " +
                                "Bitte die Verbindung prüfen und erneut aktualisieren."
                        }
                    }
                },
                { showCardLookup = false },
            )
        }
    }

    // A failed storno shows an alert until OK or dismissal resets the state to Idle.
    val stornoState = scope.stornoState
    AppAlertDialog(
        stornoState is PaymentCommandState.Failed,
        "Storno fehlgeschlagen",
        (stornoState as? PaymentCommandState.Failed)?.message,
        listOf(AlertButton("OK", AlertButton.Role.Cancel) { scope.stornoState = PaymentCommandState.Idle }),
        { scope.stornoState = PaymentCommandState.Idle },
    )
    // A successful storno is reset to Idle at once, so the state already starts from Idle for the
    // next cancellation.
    OnChange(scope.stornoState) { state ->
        if (state is PaymentCommandState.Ok) scope.stornoState = PaymentCommandState.Idle
    }

    // The message alerts follow one pattern: a non-null text shows the alert, and both OK and
    // dismissal set the text back to null.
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
        // The focus id is used only once. It is taken and cleared on the first Loaded state and is
        // dropped if that load does not contain the order.
        val focusId = pendingFocusOrderId ?: return@OnChange
        pendingFocusOrderId = null
        if (scope.orders.any { it.id == focusId }) {
            // Setting null, waiting one frame and then setting the id makes the value change even
            // when the same id was already highlighted. This lets the scroll OnChange in content
            // run again.
            highlightedOrderId = null
            withFrameNanos { }
            highlightedOrderId = focusId
        }
    }

    // Karten-Lookup: gefundene Bestellung öffnen oder einen Hinweis zeigen.
    OnChange(scope.ordersLoadState) { state ->
        val cardOrderId = pendingCardOrderId ?: return@OnChange
        // Returns at once unless a card lookup is pending. Idle and Loading keep waiting; Loaded
        // and Failed end the wait.
        when (state) {
            OrdersLoadState.Loaded -> {
                pendingCardOrderId = null
                // If the order is found, it is highlighted and its detail view opens. If not, the
                // card's order lies outside the loaded list, and the hint points to the table
                // search.
                val order = scope.orders.firstOrNull { it.id == cardOrderId }
                if (order != null) {
                    highlightedOrderId = null
                    withFrameNanos { }
                    highlightedOrderId = cardOrderId
                    detailOrder = order
                } else {
                    cardLookupMissMessage = "Bestellung #$cardOrderId gehört zu dieser Karte, ist aber in dieser Liste nicht enthalten. Bitte über die Tischnummer suchen."
                }
            }
            is OrdersLoadState.Failed -> {
                pendingCardOrderId = null
                // A failed load shows the load error itself in the card lookup alert.
                cardLookupMissMessage = state.message
            }
            OrdersLoadState.Idle, OrdersLoadState.Loading -> Unit
        }
    }
}

/**
 * Die Status-Stichwörter eines Auftrags für die Suche, durch Leerzeichen getrennt.
 */
private fun statusWords(order: ServerOrderModel): String {
    // Checks in the same priority as statusBadge, so cancelled and paid orders get only their own
    // words.
    if (order.isCancelled) return "storniert abgebrochen"
    if (order.paidAt != null || order.status == "paid") return "bezahlt"
    val unsent = "offen unbezahlt"
    // Example: an unpaid order that is delivered and prepared gives "offen unbezahlt geliefert
    // ausgegeben bereit fertig". A new unpaid order gives only "offen unbezahlt".
    val words = if (order.deliveredAt == null && order.status != "delivered") unsent else unsent + " geliefert ausgegeben"
    if (order.preparedAt != null || order.status == "prepared") return "$words bereit fertig"
    return words
}

/**
 * Leiste mit einer „Karte“-Schaltfläche, die [onCardLookup] auslöst, und einem knappen
 * Hinweistext.
 */
@Composable
private fun cardLookupBar(onCardLookup: () -> Unit) {
    // Uses the panel background, so it continues the header column it sits in.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.appPanelBackground)
            .padding(horizontal = 12.dp)
            .padding(bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        val pressInteraction = remember { MutableInteractionSource() }
        Row(
            modifier = Modifier
                .pressable()
                .clip(CircleShape)
                .background(Color.accentColor)
                .clickable(
                    interactionSource = pressInteraction,
                    indication = null
                ) { onCardLookup() }
                .padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SymbolIcon("creditcard.and.123", tint = Color.White, size = 15.dp)
            Text("Karte", style = AppFont.subheadline.weight(FontWeight.SemiBold), color = Color.White)
        }
        // Fills the rest of the row and uses at most two lines before the ellipsis.
        Text(
            "Karte des Gasts auflegen – die Bestellung wird gesucht.",
            style = AppFont.caption,
            color = Color.White.copy(0.7f),
            modifier = Modifier.weight(1f),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * One coloured action cell behind a swipe row, with the icon above the title, filling the size it
 * is given. The tap has no ripple and calls onClick directly.
 */
@Composable
private fun OrdersSwipeActionCell(
    action: OrdersSwipeAction,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    Column(
        modifier =
            modifier
                .background(action.tint)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = { onClick() },
                ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SymbolIcon(
            name = action.systemImage,
            size = 22.dp,
            tint = Color.White,
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = action.title,
            color = Color.White,
            maxLines = 1,
            style = AppFont.caption2,
        )
    }
}

/** Listenzeile einer Bestellung: Kopf, Meta-Zeile, Positionen, Status, Preis und optionale Aktionen. */
@Composable
fun OrderRow(
    order: ServerOrderModel,
    showsTable: Boolean = true,
    resumable: Boolean = false,
    resumeTitle: String? = null,
    showsReceiptHint: Boolean = false,
    onResume: (() -> Unit)? = null,
    onReceipt: (() -> Unit)? = null
) {
    // Paid and total quantities over all items, used for the partial-payment note and the pay
    // button title. For example, items with quantities 3 and 2, of which 2 are paid, give 2/5.
    val paidQty = order.items.sumOf { it.paidQuantity }
    val totalQty = order.items.sumOf { it.quantity }

    // Meta parts are joined with " · ". Absent or empty values are skipped, so no separator
    // appears twice.
    val metaParts = buildList<String> {
        order.createdAt?.let { add(formatTimeShort(it)) }
        order.creatorDisplayName?.takeIf { it.isNotEmpty() }?.let { add(it) }
        // Zahlungsart nur bei bezahlten Bestellungen.
        if (order.paidAt != null || order.status == "paid") {
            PaymentMethodLabel.text(order.paymentMethod).takeIf { it.isNotEmpty() }?.let { add(it) }
            // Karten-Label (z.B. "Visa").
            order.cardLabel?.let { add(it) }
        }
        // 0.001 is the threshold, so tiny floating-point remainders add nothing; for example, a
        // bon amount of 0.0005 is skipped.
        if (order.bonAmount > 0.001) add("Bon −${fmt2(order.bonAmount)}")
        // With paymentMethod "wallet" only the short code is added; paid orders already carry the
        // method label from above. Any other method shows the wallet deduction with the code in
        // parentheses.
        if (order.walletAmount > 0.001) {
            val shortPart = order.walletCodeShort?.let { " ($it)" } ?: ""
            // Bei paymentMethod="wallet": nur den Code anhängen.
            if (order.paymentMethod == "wallet") {
                order.walletCodeShort?.let { add(it) }
            } else {
                add("Wertkarte −${fmt2(order.walletAmount)}$shortPart")
            }
        }
    }.joinToString(" · ")

    // Example: "2× Cola, 1× Pizza". An order without items gives an empty string, which is not
    // shown.
    val itemsLine = order.items.joinToString(", ") { "${it.quantity}× ${it.itemName}" }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Titelzeile
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "#${order.id}",
                    style = AppFont.headline,
                    color = Color.label,
                )
                val tableId = order.tableId
                // The table is shown only when showsTable is true and the id is non-empty. It
                // takes the remaining width and is cut with an ellipsis.
                if (showsTable && !tableId.isNullOrEmpty()) {
                    Text(
                        tableText(tableId),
                        style = AppFont.subheadline,
                        color = Color.secondaryLabel,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            // Badge and chevron sit outside the weighted part of the title row, so a long table
            // text never cuts them.
            statusBadge(order)
            // Dezenter Chevron als Tap-Hinweis.
            SymbolIcon(
                "chevron.right",
                size = 12.dp,
                tint = Color.tertiaryLabel,
            )
        }

        if (metaParts.isNotEmpty()) {
            Text(
                metaParts,
                style = AppFont.caption,
                color = Color.secondaryLabel,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        if (itemsLine.isNotEmpty()) {
            Text(
                itemsLine,
                style = AppFont.subheadline,
                color = Color.label,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Left side of the footer. Cancellation comes first. Otherwise, a partial-payment note
            // appears only for resumable orders with paid items or a tip. Otherwise, a spacer
            // keeps the price aligned to the right.
            if (order.isCancelled) {
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SymbolIcon(
                        "xmark.octagon.fill",
                        size = 12.dp,
                        tint = Color.systemRed,
                    )
                    Text(
                        order.cancelledByName?.let { "Storniert · $it" } ?: "Storniert",
                        style = AppFont.caption.weight(FontWeight.SemiBold),
                        color = Color.systemRed,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            } else if (resumable && (paidQty > 0 || order.payment.accumulatedTip > 0.0)) {
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SymbolIcon(
                        "hourglass",
                        size = 12.dp,
                        tint = Color.systemOrange,
                    )
                    // Example: 2 of 5 paid plus a tip gives "2/5 bezahlt · Trinkgeld " followed by
                    // the fmt2 amount. A tip alone has no leading separator.
                    val paidInfo = buildString {
                        if (paidQty > 0) append("$paidQty/$totalQty bezahlt")
                        if (order.payment.accumulatedTip > 0.0) {
                            if (isNotEmpty()) append(" · ")
                            append("Trinkgeld ${fmt2(order.payment.accumulatedTip)}")
                        }
                    }
                    Text(
                        paidInfo,
                        style = AppFont.caption,
                        color = Color.systemOrange,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            } else {
                Spacer(modifier = Modifier.weight(1f))
            }

            Text(
                order.price.fmtChf(),
                style = AppFont.headline.monospacedDigit(),
                color = Color.label,
            )
        }

        // „Quittung anzeigen"-Unterzeile; nur antippbar, wenn onReceipt gesetzt ist.
        if (showsReceiptHint) {
            // Dimmed to 40% and not clickable when onReceipt is null, but the hint still shows
            // while showsReceiptHint is true.
            val interactionSource = remember { MutableInteractionSource() }
            Row(
                modifier = Modifier
                    .padding(top = 2.dp)
                    .fillMaxWidth()
                    .alpha(if (onReceipt == null) 0.4f else 1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.secondarySystemBackground)
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        enabled = onReceipt != null,
                    ) {
                        Haptics.light()
                        onReceipt?.invoke()
                    }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SymbolIcon(
                    "qrcode",
                    size = 17.dp,
                    tint = Color.secondaryLabel,
                )
                Text(
                    "Quittung anzeigen",
                    style = AppFont.subheadline.weight(FontWeight.SemiBold),
                    color = Color.secondaryLabel,
                )
                Spacer(modifier = Modifier.weight(1f))
                SymbolIcon(
                    "chevron.right",
                    size = 12.dp,
                    tint = Color.secondaryLabel,
                )
            }
        }

        // The pay button shows for resumable orders. Without onResume it is dimmed and disabled.
        if (resumable) {
            val interactionSource = remember { MutableInteractionSource() }
            Row(
                modifier = Modifier
                    .padding(top = 2.dp)
                    .fillMaxWidth()
                    .alpha(if (onResume == null) 0.4f else 1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.accentColor)
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        enabled = onResume != null,
                    ) {
                        Haptics.light()
                        onResume?.invoke()
                    }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SymbolIcon(
                    "creditcard.fill",
                    size = 17.dp,
                    tint = Color.White,
                )
                // Any paid item switches the title to continuing the partial payment, which takes
                // precedence over resumeTitle.
                Text(
                    if (paidQty > 0) "Teilzahlung fortsetzen"
                    else resumeTitle ?: "Diese Bestellung bezahlen",
                    style = AppFont.subheadline.weight(FontWeight.SemiBold),
                    color = Color.White,
                )
                Spacer(modifier = Modifier.weight(1f))
                SymbolIcon(
                    "chevron.right",
                    size = 12.dp,
                    tint = Color.White,
                )
            }
        }
    }
}

/**
 * Status pill at the end of an order row's title line.
 */
@Composable
private fun statusBadge(order: ServerOrderModel) {
    // Priority: cancelled, paid, delivered, prepared, then open, so an order that is both prepared
    // and delivered shows Geliefert. A timestamp or the status string can each mark a state.
    val (color, text) = when {
        order.isCancelled -> Color.systemRed to "Storniert"
        order.paidAt != null || order.status == "paid" -> Color.systemGreen to "Bezahlt"
        order.deliveredAt != null || order.status == "delivered" -> Color.systemBlue to "Geliefert"
        order.preparedAt != null || order.status == "prepared" -> Color.systemOrange to "Bereit"
        else -> Color.systemGray to "Offen"
    }
    // No soft wrap and a single line keep the pill on one line. Its background is the same colour
    // at 18% opacity.
    Text(
        text = text,
        color = color,
        style = AppFont.caption.bold(),
        softWrap = false,
        maxLines = 1,
        modifier = Modifier
            .clip(CircleShape)
            .background(color.copy(alpha = 0.18f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
    )
}

/**
 * A label from PickupNumber wins when there is one. Otherwise "9999" is shown as Theke and any
 * other id as "Tisch " plus the id.
 */
private fun tableText(tableId: String): String =
    PickupNumber.label(tableId)
        ?: if (tableId == "9999") "Theke" else "Tisch $tableId"

/**
 * Card that tells the waiter the receipt/QR is shown on the terminal.
 */
@Composable
fun terminalReceiptCard(loading: Boolean, orderId: Int?, onHide: () -> Unit) {
    // The shadow comes before clip and uses clip = false, so it is drawn outside the rounded shape
    // instead of being cut off.
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .padding(bottom = 12.dp)
            .fillMaxWidth()
            .shadow(
                elevation = 10.dp,
                shape = RoundedCornerShape(16.dp),
                clip = false,
                ambientColor = Color.Black.copy(alpha = 0.15f),
                spotColor = Color.Black.copy(alpha = 0.15f),
            )
            .clip(RoundedCornerShape(16.dp))
            .background(Color.regularMaterial)
            .border(
                width = 0.7.dp,
                color = Color.label.copy(alpha = 0.12f),
                shape = RoundedCornerShape(16.dp),
            )
            .padding(14.dp),
    ) {
        // While loading, the card shows a spinner, the preparing text and no hide button.
        // Otherwise it shows a green icon, the order line when an id is given, and the hide
        // button.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.secondaryLabel,
                strokeWidth = 2.dp,
            )
        } else {
            SymbolIcon("iphone", tint = Color.systemGreen, size = 20.dp)
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = if (loading) "Quittung wird vorbereitet …"
                else "Quittung wird auf dem Terminal angezeigt",
                color = Color.label,
                style = AppFont.subheadline.weight(FontWeight.SemiBold),
            )
            if (!loading && orderId != null) {
                Text(
                    text = "Bestellung Nr. $orderId – der Gast scannt den QR am Handy.",
                    color = Color.secondaryLabel,
                    style = AppFont.caption,
                )
            }
        }
        if (!loading) {
            // The button background uses 15% of the label colour's own alpha, so it stays
            // proportional when that colour is already translucent.
            Box(
                modifier = Modifier
                    .pressable()
                    .clip(CircleShape)
                    .background(Color.secondaryLabel.copy(alpha = Color.secondaryLabel.alpha * 0.15f))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onHide,
                    )
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            ) {
                Text(
                    text = "Ausblenden",
                    color = Color.label,
                    style = AppFont.subheadline.weight(FontWeight.SemiBold),
                )
            }
        }
    }
}

/**
 * Draws the list area according to the service's load state: a spinner for Idle and Loading, the
 * message with a retry link for Failed, and for Loaded either an empty hint or a lazy list of
 * swipe rows. displayedOrders is already filtered; filterBegriff only changes the empty-state
 * text.
 */
@Composable
private fun content(
    loginWebSocketService: LoginWebSocketService,
    displayedOrders: List<ServerOrderModel>,
    filterBegriff: String,
    listState: LazyListState,
    highlightedOrderId: Int?,
    onResumePayment: ((ServerOrderModel) -> Unit)?,
    onEditOrder: ((ServerOrderModel) -> Unit)?,
    openSwipeRowKey: MutableState<String?>,
    onReload: () -> Unit,
    onOpenOrder: (ServerOrderModel) -> Unit,
    onOpenDetail: (ServerOrderModel) -> Unit,
    onStorno: (ServerOrderModel) -> Unit,
    resumeButtonTitle: String? = null,
    standMode: Boolean = false,
    groupsByPayment: Boolean = false     // unbezahlte zuerst
) {
    val state = loginWebSocketService.ordersLoadState

    when (state) {
        is OrdersLoadState.Idle, is OrdersLoadState.Loading -> {
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Spacer(Modifier.weight(1f))
                CircularProgressIndicator(Modifier.width(20.dp).height(20.dp), color = Color.systemGray, strokeWidth = 2.dp)
                Spacer(Modifier.height(8.dp))
                Text("Bestellungen werden geladen …", color = Color.secondaryLabel, style = AppFont.subheadline)
                Spacer(Modifier.weight(1f))
            }
        }
        is OrdersLoadState.Failed -> {
            Column(
                Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(Modifier.weight(1f))
                SymbolIcon("exclamationmark.triangle.fill", size = 34.dp, tint = Color.systemOrange)
                // The retry link calls onReload, which is the parent's reload(), so the current
                // table or search text is kept.
                Text(state.message, color = Color.secondaryLabel, textAlign = TextAlign.Center, style = AppFont.body)
                Box(
                    Modifier.padding(top = 4.dp).clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) { onReload() },
                    contentAlignment = Alignment.TopStart
                ) {
                    Text("Erneut versuchen", color = Color.accentColor, style = AppFont.body)
                }
                Spacer(Modifier.weight(1f))
            }
        }
        is OrdersLoadState.Loaded -> {
            // With a filter the hint points to Suchen, because the filter searches only the orders
            // already loaded.
            if (displayedOrders.isEmpty()) {
                Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Spacer(Modifier.weight(1f))
                    SymbolIcon("tray", size = 40.dp, tint = Color.tertiaryLabel)
                    val hint = if (filterBegriff.isEmpty()) "Keine Bestellungen gefunden."
                               else "Kein Treffer für „$filterBegriff“. Mit „Suchen“ im ganzen Anlass nachschauen."
                    Text(hint, color = Color.secondaryLabel, textAlign = TextAlign.Center, style = AppFont.subheadline)
                    Spacer(Modifier.weight(1f))
                }
            } else {
                // Unbezahlte zuerst, Rest danach (Reihenfolge innerhalb bleibt).
                val shown = if (groupsByPayment)
                    // Two filter passes keep the loaded order inside each group. For example,
                    // [paid A, open B, paid C] becomes [B, A, C].
                    displayedOrders.filter { it.isUnpaid } + displayedOrders.filter { !it.isUnpaid }
                else displayedOrders
                LazyColumn(
                    Modifier.fillMaxSize().background(Color.systemGroupedBackground),
                    state = listState,
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 20.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Keys are order ids. LazyColumn needs them to be unique, and they keep each
                    // row's remembered state, such as its swipe offset, with the right order when
                    // the list changes. With grouping, a header is drawn above the first row and
                    // above each row whose paid state differs from the row before.
                    itemsIndexed(shown, key = { _, order -> order.id }) { index, order ->
                        // Gruppenüberschrift beim Wechsel zwischen offenen und bezahlten Bestellungen
                        if (groupsByPayment && (index == 0 || shown[index - 1].isUnpaid != order.isUnpaid)) {
                            // "Bezahlt & storniert" appears when any shown order is cancelled, not
                            // only one in the paid group.
                            val headerLabel = when {
                                order.isUnpaid -> "Offen"
                                shown.any { it.isCancelled } -> "Bezahlt & storniert"
                                else -> "Bezahlt"
                            }
                            // Counts the shown orders with the same paid state, e.g. 3 unpaid and 5
                            // paid give "Offen (3)" and "Bezahlt (5)".
                            val headerCount = shown.count { it.isUnpaid == order.isUnpaid }
                            Text(
                                text = "$headerLabel ($headerCount)",
                                color = Color.secondaryLabel,
                                style = AppFont.subheadline.bold(),
                                modifier = Modifier.padding(start = 4.dp, top = if (index == 0) 0.dp else 8.dp, bottom = 6.dp),
                            )
                        }
                        // The pay button appears only for unpaid orders and only when a resume
                        // callback exists.
                        val resumable = order.isUnpaid && onResumePayment != null
                        // Cancelled orders get no Stornieren action. remember, keyed on the
                        // callback and the order, keeps the same lambda across recompositions
                        // until either one changes.
                        val trailingActions = if (order.isCancelled) emptyList() else listOf(
                            OrdersSwipeAction("Stornieren", "xmark.octagon", Color.systemRed, remember(onStorno, order) { { onStorno(order) } })
                        )
                        // Edit needs both an editable order and a callback.
                        val leadingActions = if (order.isEditable && onEditOrder != null) listOf(
                            OrdersSwipeAction("Bearbeiten", "pencil", Color.systemBlue, remember(onEditOrder, order) { { onEditOrder(order) } })
                        ) else emptyList()
                        // The outer column clips to the rounded card, so the sliding layer and the
                        // action cells share its corners.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                // Bezahlt-Bestellungen visuell abgeschwächt (70% opacity)
                                .alpha(if (groupsByPayment && !order.isUnpaid) 0.7f else 1f)
                                .clip(RoundedCornerShape(10.dp))
                                .background(Color.secondarySystemGroupedBackground),
                        ) {
                            // Rows share openSwipeRowKey and are told apart by order id.
                            OrdersSwipeActionRow(
                                rowKey = order.id.toString(),
                                openRowKey = openSwipeRowKey,
                                leading = leadingActions,
                                trailing = trailingActions,
                                rowBackground = rowBackground(order, highlightedOrderId),
                                onTap = remember(onOpenDetail, order) { { onOpenDetail(order) } },
                            ) {
                                // Rows pass no onReceipt, so the receipt hint stays off in the
                                // list.
                                swipeRowContent(order, standMode, resumable, resumeButtonTitle, onOpenOrder)
                            }
                        }
                    }
                }

                // Scrolle zur hervorgehobenen Zeile, sobald sie sich ändert.
                OnChange(highlightedOrderId) { id ->
                    if (id == null) return@OnChange
                    // Searches shown, the list as displayed, so grouping is taken into account. An
                    // id that is not in the list, for example because it was filtered out, causes
                    // no scroll.
                    val index = shown.indexOfFirst { it.id == id }
                    if (index >= 0) listState.scrollToItemCentered(index)
                }
            }
        }
    }
}

private fun rowBackground(order: ServerOrderModel, highlightedOrderId: Int?): Color? {
    // Only the highlighted row gets the translucent accent tint. Every other row returns null and
    // uses the default card background.
    if (highlightedOrderId == null) return null
    return if (order.id == highlightedOrderId) Color.accentColor.copy(alpha = 0.14f) else null
}

// Zentriert die Zeile mit [index] in der sichtbaren Liste; ist die Zeile nicht sichtbar,
// wird ihre Höhe aus den sichtbaren Zeilen gemittelt.
private suspend fun LazyListState.scrollToItemCentered(index: Int) {
    // Example: a 1000 px viewport and a 200 px item give an offset of −400, which places the
    // item's top 400 px below the viewport start and so centres it. An item taller than the
    // viewport gets 0.
    val viewport = layoutInfo.viewportEndOffset - layoutInfo.viewportStartOffset
    // If the item is not visible, its height is averaged from the visible rows; for example, rows
    // of 180 and 220 px give 200. With no visible rows the height is 0 and the offset is half the
    // viewport.
    val measured = layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }?.size
        ?: layoutInfo.visibleItemsInfo.let { items ->
            if (items.isEmpty()) 0 else items.sumOf { it.size } / items.size
        }
    val offset = -((viewport - measured) / 2).coerceAtLeast(0)
    animateScrollToItem(index, scrollOffset = offset)
}

/**
 * Tipp auf eine Aktion links: die Zeile schliesst sich (gibt den offenen Schlüssel frei) und die
 * Aktion läuft.
 */
private fun leadingActionTap(
    scope: CoroutineScope,
    openRowKey: MutableState<String?>,
    rowKey: String,
    action: OrdersSwipeAction,
    offsetX: Animatable<Float, AnimationVector1D>,
    settleSpring: AnimationSpec<Float>,
) {
    Haptics.light()
    // The key is freed only if this row holds it, so a tap here never clears the key of another
    // row.
    if (openRowKey.value == rowKey) openRowKey.value = null
    scope.launch { offsetX.animateTo(0f, settleSpring) }
    // The action runs at once, while the close animation continues in its own coroutine.
    action.onClick()
}

/** Tipp auf eine Aktion rechts: wie links, die Zeile schliesst sich und die Aktion läuft. */
private fun trailingActionTap(
    scope: CoroutineScope,
    openRowKey: MutableState<String?>,
    rowKey: String,
    action: OrdersSwipeAction,
    offsetX: Animatable<Float, AnimationVector1D>,
    settleSpring: AnimationSpec<Float>,
) = leadingActionTap(scope, openRowKey, rowKey, action, offsetX, settleSpring)

/**
 * Tipp auf eine Karte, während irgendeine Zeile offen ist: die offene Zeile schliesst sich, der
 * Tipp selbst öffnet nichts. onTap bleibt für den nächsten Tipp.
 */
@Suppress("UNUSED_PARAMETER")
private fun closeRowTap(
    offsetX: Animatable<Float, AnimationVector1D>,
    openRowKey: MutableState<String?>,
    rowKey: String,
    scope: CoroutineScope,
    onTap: () -> Unit,
    settleSpring: AnimationSpec<Float>,
) {
    // Clearing the key closes the other open row through its effect; this row settles here.
    openRowKey.value = null
    // If this row is already closed, animating to 0 leaves it where it is.
    scope.launch { offsetX.animateTo(0f, settleSpring) }
}

/** Inhalt einer Bestellzeile in der Wischzeile; im Stand-Modus ohne Tisch. */
@Composable
private fun swipeRowContent(
    order: ServerOrderModel,
    standMode: Boolean,
    resumable: Boolean,
    resumeButtonTitle: String?,
    onOpenOrder: (ServerOrderModel) -> Unit,
) {
    // Adds 12 dp padding inside the card around the order row.
    Box(Modifier.fillMaxWidth().padding(12.dp)) {
        OrderRow(
            order = order,
            showsTable = !standMode,
            resumable = resumable,
            resumeTitle = resumeButtonTitle,
            onResume = { onOpenOrder(order) },
        )
    }
}

/**
 * Row whose content layer slides horizontally over action cells. Dragging right reveals the
 * leading actions and dragging left the trailing ones, each 80 dp wide. offsetX holds the slide in
 * pixels, bounded by the action widths. After a drag the row settles open or closed, and an
 * opening row writes its key into openRowKey so that other rows close themselves.
 */
@Composable
private fun OrdersSwipeActionRow(
    rowKey: String,
    openRowKey: MutableState<String?>,
    leading: List<OrdersSwipeAction>,
    trailing: List<OrdersSwipeAction>,
    rowBackground: Color? = null,
    onTap: () -> Unit,
    content: @Composable () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val cellWidth = 80.dp
    val density = LocalDensity.current
    // Example: at density 2.75, 80 dp is 220 px, so one trailing action allows offsets down to
    // −220 and two leading actions allow up to 440.
    val cellPx = with(density) { cellWidth.toPx() }
    val leadingWidth = leading.size * cellPx
    val trailingWidth = trailing.size * cellPx
    // Remembered in the row's composition, so the offset survives recomposition while the row
    // stays in the list.
    val offsetX = remember { Animatable(0f) }
    val settleSpring = remember {
        AppAnimations.springSpec(0.35, 1.0)
    }

    // Close this row's swipe actions once it is no longer the open row.
    LaunchedEffect(openRowKey.value) {
        // Only rows away from 0 animate, so closed rows do nothing when the key changes.
        if (openRowKey.value != rowKey && offsetX.value != 0f) {
            offsetX.animateTo(0f, settleSpring)
        }
    }

    Box(modifier = Modifier.fillMaxWidth()) {
        // Action cells sit behind the sliding row.
        Box(modifier = Modifier.matchParentSize()) {
            if (leading.isNotEmpty()) {
                Row(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .fillMaxHeight()
                        .width(cellWidth * leading.size),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (action in leading) {
                        OrdersSwipeActionCell(
                            action = action,
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                            onClick = {
                                leadingActionTap(
                                    scope, openRowKey, rowKey, action, offsetX, settleSpring
                                )
                            },
                        )
                    }
                }
            }
            if (trailing.isNotEmpty()) {
                Row(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight()
                        .width(cellWidth * trailing.size),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (action in trailing) {
                        OrdersSwipeActionCell(
                            action = action,
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                            onClick = {
                                trailingActionTap(
                                    scope, openRowKey, rowKey, action, offsetX, settleSpring
                                )
                            },
                        )
                    }
                }
            }
        }

        // Card content layer slides horizontally.
        val cardModifier = Modifier
            .offset { IntOffset(offsetX.value.roundToInt(), 0) }
            .fillMaxWidth()
            .then(
                if (rowBackground != null) {
                    // A highlighted row draws an opaque grouped background under the translucent
                    // tint, so the action cells behind the card never show through it.
                    Modifier
                        .background(Color.systemGroupedBackground)
                        .background(rowBackground)
                } else {
                    Modifier.background(Color.secondarySystemGroupedBackground)
                }
            )
            .pointerInput(leadingWidth, trailingWidth) {
                // The gesture block restarts with a fresh VelocityTracker when the action widths
                // change, so it never clamps with old bounds. Each drag step is clamped to the
                // range from −trailingWidth to leadingWidth and snapped without animation.
                val velocityTracker = VelocityTracker()
                detectHorizontalDragGestures(
                    onHorizontalDrag = { change, dragAmount ->
                        change.consume()
                        velocityTracker.addPosition(
                            change.uptimeMillis,
                            change.position,
                        )
                        val newOffset = (offsetX.value + dragAmount).coerceIn(-trailingWidth, leadingWidth)
                        scope.launch { offsetX.snapTo(newOffset) }
                    },
                    onDragEnd = {
                        val velocity = velocityTracker.calculateVelocity().x
                        val target = when {
                            // A side opens when the row is past half its action width or flung
                            // faster than 500 px/s toward it. With trailingWidth 220, a slow
                            // release at −120 opens (−120 < −110) and at −100 it closes. A side
                            // without actions has width 0, so its target is 0 and the row closes.
                            offsetX.value > leadingWidth * 0.5f || velocity > 500 -> leadingWidth
                            offsetX.value < -trailingWidth * 0.5f || velocity < -500 -> -trailingWidth
                            else -> 0f
                        }
                        velocityTracker.resetTracking()
                        if (target != 0f) {
                            // A nonzero target claims the key, and every other row that is not at
                            // 0 then closes through its effect. Settling closed releases the key
                            // only if this row held it.
                            openRowKey.value = rowKey
                        } else if (openRowKey.value == rowKey) {
                            openRowKey.value = null
                        }
                        scope.launch {
                            offsetX.animateTo(target, settleSpring)
                        }
                    },
                    onDragCancel = {
                        velocityTracker.resetTracking()
                        scope.launch {
                            // A cancelled drag always animates back to closed.
                            offsetX.animateTo(0f, settleSpring)
                        }
                        if (openRowKey.value == rowKey) openRowKey.value = null
                    },
                )
            }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) {
                // If any row currently has open swipe actions, a tap anywhere on the card
                // collapses the open row instead of triggering the tap.
                val anyOpen = openRowKey.value != null
                if (anyOpen) {
                    // While any row is open, a tap only closes rows and does not open the order.
                    closeRowTap(offsetX, openRowKey, rowKey, scope, onTap, settleSpring)
                } else {
                    onTap()
                }
            }

        // content sits in the sliding layer, so it moves with the offset while the action cells
        // stay in place.
        Box(modifier = cardModifier) {
            content()
        }
    }
}
