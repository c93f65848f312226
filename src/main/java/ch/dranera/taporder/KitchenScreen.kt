/*
 * Shows the station screen of the Ausgabe and keeps two paired displays in sync with it.
 * KitchenView loads the per-event display config, connects two relay sockets as host and loads
 * orders. From `service.orders` it derives items, per-order stats and question threads, and lays
 * them out in status lanes of per-order cards. Card taps and long presses come back as
 * `KitchenSheetItem` callbacks that call `updateItemStatus` or `updateOrderItemsStatus` on the
 * shared login service. The service's new order list then recomposes the screen. Ready orders and
 * a pickup snapshot are resent to the relays whenever they or the pairing lock change, and
 * `releasePairedDisplays` sends a last unlocked frame and, after a logout, disconnects the
 * displays.
 */
package ch.dranera.taporder

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.AppOrientationLock
import ch.dranera.taporder.core.AppSheet
import ch.dranera.taporder.core.FullScreenCover
import ch.dranera.taporder.core.FullScreenCoverItem
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.LocalLoginService
import ch.dranera.taporder.core.OnChange
import ch.dranera.taporder.core.OrientationMask
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.isPhoneDevice
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.monospacedDigit
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.secondarySystemGroupedBackground
import ch.dranera.taporder.core.systemGroupedBackground
import ch.dranera.taporder.core.systemRed
import ch.dranera.taporder.core.weight
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Date

/** An item a card action or the long-press sheet refers to. */
data class KitchenSheetItem(val item: KitchenItem, val orderTitle: String)

/**
 * Station screen of the Ausgabe (kitchen / handover): the open, preparing and ready items as
 * order cards in columns, advancing, delivering and recalling them, and feeding the paired
 * handover display ([DisplayRelaySocket], role "host") and the pickup status board.
 */
@Composable
fun KitchenView(
    eventId: Int,
    modifier: Modifier = Modifier,
    /** Detail page of an order (tapped in the delivered list or the item sheet); without it the
     *  detail entries are hidden. */
    orderDetail: (@Composable (order: ServerOrderModel, onClose: () -> Unit) -> Unit)? = null,
) {
    val service = LocalLoginService.current
    val scope = rememberCoroutineScope()
    /**
     * The config is loaded once per event. The three flags below copy its values into Compose
     * state, and the OnChange blocks further down write each change back into the config and save
     * it.
     */
    val config = remember(eventId) { AusgabeDisplayStore.load(eventId) }
    val showReadyLocally = remember(eventId) { mutableStateOf(config.showReadyLocally) }
    val browserEnabled = remember(eventId) { mutableStateOf(config.browserEnabled) }
    val statusBrowserEnabled = remember(eventId) { mutableStateOf(config.statusBrowserEnabled) }
    // Orders of this login are handed over as a whole once all their items are ready.
    val serveTogether = service.activeUser?.serveOrdersTogether == true
    val phone = isPhoneDevice()
    val displayRelay = remember(eventId) { DisplayRelaySocket() }
    /**
     * The second relay sets `hostPurpose` "status", so the pickup board connection is distinct
     * from the handover display connection. Both relays live as long as the eventId stays the
     * same.
     */
    val statusRelay = remember(eventId) { DisplayRelaySocket().apply { hostPurpose = "status" } }
    /**
     * A missing or blank display role falls back to "Ausgabe".
     */
    val displayTitle = service.activeUser?.displayRole?.takeIf { it.isNotBlank() } ?: "Ausgabe"
    val statusTitle = "Abholung"

    /**
     * This value is refreshed every second by the ticker below, so the elapsed labels on cards
     * keep counting without new order data.
     */
    var now by remember { mutableStateOf(Date()) }
    var search by remember { mutableStateOf("") }
    val showDelivered = remember { mutableStateOf(false) }
    var showDisplaySettings by remember { mutableStateOf(false) }
    var showStatusSettings by remember { mutableStateOf(false) }
    var sheetItem by remember { mutableStateOf<KitchenSheetItem?>(null) }
    val detailOrder = remember { mutableStateOf<ServerOrderModel?>(null) }
    val recalledIds = remember { mutableStateOf<Set<Int>>(emptySet()) }
    // The order thread openOrderThread asks for (item sheet, banner tap); a tapped message banner
    // opens its chat or room, or its support ticket.
    var threadOrderId by remember { mutableStateOf<Int?>(null) }
    /**
     * This consumes a pending request from the service. The id is copied into local state and the
     * service field is cleared, so the same request does not reopen the thread on a later
     * recomposition. A null value returns early and leaves `threadOrderId` as it is.
     */
    LaunchedEffect(service.pendingQuestionThreadOrderId) {
        threadOrderId = service.pendingQuestionThreadOrderId ?: return@LaunchedEffect
        service.pendingQuestionThreadOrderId = null
    }
    var showMessages by remember { mutableStateOf(false) }
    var showSupport by remember { mutableStateOf(false) }
    /**
     * The chat and support covers exclude each other: a pending chat request opens messages and
     * closes support.
     */
    LaunchedEffect(service.pendingChatPartnerAccount, service.pendingChatRoomId) {
        if (service.pendingChatPartnerAccount != null || service.pendingChatRoomId != null) { showMessages = true; showSupport = false }
    }
    LaunchedEffect(service.pendingSupportTicketId) { if (service.pendingSupportTicketId != null) { showSupport = true; showMessages = false } }

    /**
     * This runs once per event. The landscape lock applies only on non-phone devices. A missing
     * status pairing id or secret is passed on as an empty string. The order load includes all
     * orders when there is no table.
     */
    LaunchedEffect(eventId) {
        if (!phone) AppOrientationLock.shared.lock(OrientationMask.LANDSCAPE)
        val token = TapToPayContext.shared.token
        displayRelay.connect(config.pairingId, "host", config.secret.orEmpty(), token)
        statusRelay.connect(config.statusPairingId.orEmpty(), "host", config.statusSecret.orEmpty(), token)
        service.loadOrders(eventId, includeAllWhenNoTable = true)
    }
    /**
     * With the Unit key there is a single ticker for as long as this composable stays composed. It
     * is cancelled with the composition.
     */
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            now = Date()
        }
    }
    /**
     * The effect is keyed only on eventId, so the titles handed over are the ones current when it
     * started for this event.
     */
    DisposableEffect(eventId) {
        KitchenViewDisposer(displayRelay, statusRelay, service, displayTitle, statusTitle)
    }
    // After a reconnect the list is fetched again; broadcasts missed meanwhile are not replayed.
    OnChange(service.connectionState) { state ->
        if (state == LoginWebSocketService.ConnectionState.Connected) {
            // A reconnect reloads with `silent` set, unlike the toolbar reload.
            service.loadOrders(eventId, includeAllWhenNoTable = true, silent = true)
        }
    }
    /**
     * Every toggle is saved at once, so the setting survives leaving and reopening the screen for
     * this event.
     */
    OnChange(showReadyLocally.value) { config.showReadyLocally = it; AusgabeDisplayStore.save(eventId, config) }
    OnChange(browserEnabled.value) { config.browserEnabled = it; AusgabeDisplayStore.save(eventId, config) }
    OnChange(statusBrowserEnabled.value) { config.statusBrowserEnabled = it; AusgabeDisplayStore.save(eventId, config) }

    val orders = service.orders
    /**
     * Each derived value is recomputed only when its input reference changes. A new orders list
     * from the service rebuilds the items, and that in turn rebuilds the stats.
     */
    val all = remember(orders) { KitchenView.allItems(orders) }
    val stats = remember(all) { KitchenView.orderStats(all) }
    val threads = remember(service.orderQuestionThreads) { KitchenView.threadsByOrder(service.orderQuestionThreads) }
    /**
     * An order is served together when the login setting is on or when its table label starts with
     * "Nr. ". For example, "Nr. 42" is grouped even when the setting is off.
     */
    val servesTogether: (String) -> Boolean = { label -> serveTogether || label.startsWith("Nr. ") }
    val servesTogetherItem: (KitchenItem) -> Boolean = { servesTogether(it.tableLabel.orEmpty()) }
    val query = search.trim().lowercase()
    /**
     * The search ignores case and surrounding whitespace, and a blank query shows every item. Only
     * the lanes are filtered: stats and the display feed still use all items.
     */
    val visible = if (query.isEmpty()) all else all.filter { KitchenView.searchableItemText(it).contains(query) }

    // Feeding the paired displays: ready orders to the handover display, pickup numbers to the
    // status board. The pairing lock travels with every frame.
    val lock = KitchenPairingLock.isActive
    /**
     * The display feed uses only the login setting, not the "Nr. " label rule that the cards use.
     */
    val readyOrders = remember(all, serveTogether) { KitchenView.readyDisplayOrders(all, serveTogether) }
    val snapshot = remember(orders) { KitchenView.pickupStatusSnapshot(orders) }
    /**
     * These keyed effects resend a frame whenever the ready list, the title or the pairing lock
     * changes.
     */
    LaunchedEffect(readyOrders, lock, displayTitle) { displayRelay.sendOrders(readyOrders, displayTitle, lock) }
    LaunchedEffect(snapshot, lock) { statusRelay.sendStatus(snapshot, statusTitle, lock) }
    /**
     * The callback is reassigned on every recomposition, so it always uses the current eventId and
     * service. A delivery confirmed on the display marks every item of that order served.
     */
    displayRelay.onDeliver = { orderId ->
        Haptics.success()
        service.updateOrderItemsStatus(orderId, eventId, PrepStatus.served)
    }

    /**
     * Nothing happens when the item has no next status. The served step gets the success haptic
     * and every other step a light one. `updateItemStatus` applies the status locally first, so
     * the card changes lane before the server answers.
     */
    fun advance(entry: KitchenSheetItem) {
        val next = entry.item.prepStatus.next ?: return
        if (next == PrepStatus.served) Haptics.success() else Haptics.light()
        service.updateItemStatus(entry.item.id, entry.item.orderId, eventId, next)
    }

    /**
     * This steps one status back. An open item has no earlier status, so the function returns
     * before any haptic or server call.
     */
    fun revert(entry: KitchenSheetItem) {
        val previous = when (entry.item.prepStatus) {
            PrepStatus.preparing -> PrepStatus.open
            PrepStatus.ready -> PrepStatus.preparing
            PrepStatus.served -> PrepStatus.ready
            PrepStatus.open -> return
        }
        Haptics.warning()
        service.updateItemStatus(entry.item.id, entry.item.orderId, eventId, previous)
    }

    /**
     * Served items never get a lane; they are reached through the delivered list. The ready lane
     * is left out while `showReadyLocally` is off.
     */
    val lanes = buildList {
        add(PrepStatus.open)
        add(PrepStatus.preparing)
        if (showReadyLocally.value) add(PrepStatus.ready)
    }

    Box(modifier.fillMaxSize()) {
    Column(Modifier.fillMaxSize().background(Color.systemGroupedBackground)) {
        // The counts are read on every recomposition. The reload button triggers a non-silent
        // load.
        KitchenToolbar(
            search = search,
            onSearch = { search = it },
            deliveredCount = KitchenView.deliveredItems(orders).size,
            displayCount = displayRelay.displayCount,
            statusCount = statusRelay.displayCount,
            onReload = { Haptics.light(); service.loadOrders(eventId, includeAllWhenNoTable = true) },
            onDelivered = { scope.launch { showDeliveredAfterDelay(showDelivered) } },
            onDisplays = { showDisplaySettings = true },
            onStatusBoard = { showStatusSettings = true },
        )
        Row(
            Modifier.fillMaxSize().padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each lane groups its visible items per order. Only the ready lane then moves groups
            // that still wait for other items of their order to the end.
            for (status in lanes) {
                val laneItems = KitchenView.items(visible, status)
                val groups = KitchenOrderGroup.groups(laneItems, status).let {
                    if (status == PrepStatus.ready) KitchenView.waitingGroupsLast(it, stats, servesTogetherItem) else it
                }
                // The header count sums quantities rather than rows, so two items of quantity 2
                // and 3 show 5.
                KitchenColumn(
                    status = status,
                    groups = groups,
                    itemCount = laneItems.sumOf { it.quantity },
                    content = KitchenColumnItem(
                        groups, stats, threads, now, servesTogether,
                        onAdvance = { advance(it) },
                        onAdvanceOrder = { group, raw ->
                            PrepStatus.fromRaw(raw)?.let { target ->
                                if (target == PrepStatus.served) Haptics.success() else Haptics.light()
                                // The raw status from a group card is parsed back first. An
                                // unknown value does nothing, not even a haptic.
                                service.updateOrderItemsStatus(group.orderId, eventId, target)
                            }
                        },
                        onRevert = { revert(it) },
                        onLongPress = { Haptics.medium(); sheetItem = it },
                    ),
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }

    // The sheet stays open while `sheetItem` is set; dismissing it clears `sheetItem`.
    AppSheet(visible = sheetItem != null, onDismiss = { sheetItem = null }) {
        sheetItem?.let { entry ->
            KitchenItemSheet(
                entry = entry,
                thread = threads[entry.item.orderId],
                onRevert = { sheetItem = null; revert(entry) },
                onAdvance = { sheetItem = null; advance(entry) },
                onDetails = if (orderDetail == null) null else ({
                    // Each sheet action clears `sheetItem` first, so the sheet closes before the
                    // next screen or status change.
                    sheetItem = null
                    // The order is looked up in the current list. If it is no longer there,
                    // `detailOrder` stays null and the detail cover does not open.
                    detailOrder.value = orders.firstOrNull { it.id == entry.item.orderId }
                }),
                // Guests and orders without a service account have nobody to ask.
                onQuestion = if (threads[entry.item.orderId] == null && entry.item.getQuestionTarget() == null) null else ({
                    sheetItem = null
                    scope.launch { openOrderThreadAfterDelay(service, entry.item.orderId) }
                }),
            )
        }
    }

    FullScreenCover(visible = showDelivered.value) {
        // The delivered items and the id lookup of their orders are rebuilt only when the orders
        // list changes.
        val delivered = remember(orders) { KitchenView.deliveredItems(orders) }
        val ordersById = remember(orders) { orders.associateBy { it.id } }
        Column(Modifier.fillMaxSize()) {
            SidebarPageHeader(title = "Ausgegeben", onBack = { showDelivered.value = false })
            if (delivered.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(KitchenView.emptyColumnText(PrepStatus.served), color = Color.secondaryLabel, style = AppFont.body)
                }
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    // Recalling a delivered item sets it back to ready, so it shows in the ready
                    // lane again if that lane is enabled.
                    val row = DeliveredOrderItem(delivered, ordersById, detailOrder, { item ->
                        Haptics.light()
                        service.updateItemStatus(item.id, item.orderId, eventId, PrepStatus.ready)
                    }, recalledIds)
                    // Rows are keyed by order item id, so each row keeps its state when items
                    // above it disappear.
                    items(
                        delivered.size,
                        key = DeliveredItemsIndexedKey({ _, item -> item.id }, delivered),
                    ) { index -> row(this, index) }
                }
            }
        }
    }

    // Without `orderDetail`, no detail cover is composed at all.
    if (orderDetail != null) {
        FullScreenCover(visible = detailOrder.value != null) {
            detailOrder.value?.let { order -> orderDetail(order) { detailOrder.value = null } }
        }
    }
    // Closing the thread view sets `threadOrderId` back to null.
    FullScreenCoverItem(threadOrderId) { orderId -> OrderQuestionThreadView(orderId) { threadOrderId = null } }
    FullScreenCover(visible = showMessages) { MessagesView(eventId, onClose = { showMessages = false }) }
    FullScreenCover(visible = showSupport) { SupportView { showSupport = false } }
    FullScreenCover(visible = showDisplaySettings) {
        AusgabeDisplaySettingsView(
            eventId = eventId, relay = displayRelay, showReadyLocally = showReadyLocally,
            browserEnabled = browserEnabled, pairingId = config.pairingId, secret = config.secret.orEmpty(),
            onClose = { showDisplaySettings = false },
        )
    }
    FullScreenCover(visible = showStatusSettings) {
        PickupStatusSettingsView(
            eventId = eventId, relay = statusRelay, browserEnabled = statusBrowserEnabled,
            pairingId = config.statusPairingId.orEmpty(), secret = config.statusSecret.orEmpty(),
            onClose = { showStatusSettings = false },
        )
    }
    // Only the first queued storno notice is shown. Confirming dismisses it by id, so the next one
    // appears. `queuedCount` tells how many wait behind it; for example, three notices show 2.
    service.stornoNotices.firstOrNull()?.let { notice ->
        StornoNoticeOverlay(
            tableLabel = notice.tableLabel,
            cancelledByName = notice.cancelledByName,
            reason = notice.reason,
            lines = notice.items.map { StornoNoticeLine(it.name, it.quantity) },
            queuedCount = service.stornoNotices.size - 1,
            onConfirm = { service.dismissStornoNotice(notice.id) },
        )
    }
}
}

/**
 * Releases the paired displays when the Ausgabe screen goes away: the pairing lock is lifted with
 * a last frame, and after a logout the displays are disconnected as well.
 */
internal fun releasePairedDisplays(
    service: LoginWebSocketService,
    displayRelay: DisplayRelaySocket,
    displayTitle: String,
    statusRelay: DisplayRelaySocket,
    statusTitle: String,
) {
    // The last orders are resent with lock false, so the display is unlocked while showing the
    // same content.
    displayRelay.sendOrders(displayRelay.lastOrders, displayTitle, lock = false)
    // The status board gets a frame only if a status was sent to it before.
    statusRelay.lastStatus?.let { statusRelay.sendStatus(it, statusTitle, lock = false) }
    // While a user is still logged in, the displays stay connected.
    if (service.activeUser == null) {
        displayRelay.disconnectAllDisplays()
        statusRelay.disconnectAllDisplays()
    }
}

@Composable
private fun KitchenToolbar(
    search: String,
    onSearch: (String) -> Unit,
    deliveredCount: Int,
    displayCount: Int,
    statusCount: Int,
    onReload: () -> Unit,
    onDelivered: () -> Unit,
    onDisplays: () -> Unit,
    onStatusBoard: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(Color.secondarySystemGroupedBackground)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            SymbolIcon("magnifyingglass", size = 16.dp, tint = Color.secondaryLabel)
            // The placeholder lies in the same Box beneath the text field and is drawn only while
            // the query is empty.
            Box(Modifier.weight(1f)) {
                if (search.isEmpty()) Text("Artikel oder Notiz suchen", color = Color.secondaryLabel, style = AppFont.subheadline)
                BasicTextField(value = search, onValueChange = onSearch, singleLine = true, textStyle = AppFont.subheadline, modifier = Modifier.fillMaxWidth())
            }
        }
        KitchenToolbarButton("bag.badge.checkmark", "Ausgegeben ($deliveredCount)", onDelivered)
        KitchenToolbarButton("display", "Anzeige ($displayCount)", onDisplays)
        KitchenToolbarButton("list.number", "Abholstatus ($statusCount)", onStatusBoard)
        // The reload button passes no title, so it shows only its icon.
        KitchenToolbarButton("arrow.clockwise", null, onReload)
    }
}

@Composable
private fun KitchenToolbarButton(icon: String, title: String?, onClick: () -> Unit) {
    Row(
        Modifier.clip(RoundedCornerShape(50)).background(Color.secondarySystemGroupedBackground)
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        SymbolIcon(icon, size = 16.dp, tint = Color.accentColor)
        if (title != null) Text(title, color = Color.accentColor, style = AppFont.footnote.weight(FontWeight.SemiBold), maxLines = 1)
    }
}

@Composable
private fun KitchenColumn(
    status: PrepStatus,
    groups: List<KitchenOrderGroup>,
    itemCount: Int,
    content: KitchenColumnItem,
    modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxHeight()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The icon and its colour come from the lane's status.
            SymbolIcon(status.systemImage, size = 18.dp, tint = KitchenView.color(status))
            Text(status.title, style = AppFont.headline, color = Color.label)
            Text("$itemCount", style = monospacedDigit(AppFont.subheadline), color = Color.secondaryLabel)
        }
        // An empty lane shows the status-specific empty text instead of a list.
        if (groups.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(KitchenView.emptyColumnText(status), color = Color.secondaryLabel, style = AppFont.subheadline)
            }
        } else {
            LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keys combine the status raw value and the order id, so one order in two lanes
                // gets two different keys. When no key is found for an index, the index itself is
                // used. contentType 0 marks single cards and 1 marks group cards, so compositions
                // are reused only between cards of the same shape.
                items(
                    groups.size,
                    key = KitchenColumnItemKey({ "${it.status.rawValue}:${it.orderId}" }, groups).let { byGroup -> { i: Int -> byGroup(i) ?: i } },
                    contentType = KitchenColumnContentType({ if (it.isSingle) 0 else 1 }, groups),
                ) { index -> content(index) }
            }
        }
    }
}

/** One order of a column: a single item as one card, several items of the order as a group card. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun KitchenGroupOrCard(
    group: KitchenOrderGroup,
    stat: KitchenOrderStat?,
    thread: OrderQuestionThread?,
    now: Date,
    servesTogether: (String) -> Boolean,
    onAdvance: (KitchenSheetItem) -> Unit,
    onAdvanceOrder: (KitchenOrderGroup, String) -> Unit,
    onRevert: (KitchenSheetItem) -> Unit,
    onLongPress: (KitchenSheetItem) -> Unit,
) {
    val head = group.head
    // The table text includes the sector. Without a table label the title is just the number, e.g.
    // "#12"; with one it becomes "#12 · " followed by the table text.
    val tableText = head.tableLabel?.let { KitchenView.tableWithSector(head.sector, it) }
    val orderTitle = listOfNotNull("#${head.orderNumber}", tableText).joinToString(" · ")
    // A null next status means the group is at its last status, so no advance button is shown.
    val next = group.status.next
    // While the order waits for other items, both tapping and the advance buttons are disabled.
    val waiting = KitchenView.isWaitingForItems(group, stat) { servesTogether(it.tableLabel.orEmpty()) }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.secondarySystemGroupedBackground),
    ) {
        Row(
            Modifier.fillMaxWidth().background(KitchenView.groupAccentColor(group).copy(alpha = 0.15f))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(orderTitle, style = AppFont.headline, color = Color.label, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (KitchenView.threadNeedsAttention(thread)) SymbolIcon("questionmark.bubble.fill", size = 18.dp, tint = Color.systemRed)
            // The "offen" marker flags an unpaid order.
            if (!head.isPaid) Text("offen", style = AppFont.caption.weight(FontWeight.SemiBold), color = Color.systemRed)
            if (head.hasBons) Text(head.bonBadgeText, style = AppFont.caption, color = Color.secondaryLabel)
            // The elapsed time is recomputed from `now` each second, counted from `statusSince`
            // plus `baseSeconds`.
            Text(
                KitchenView.elapsedLabel(head.statusSince, head.baseSeconds, now),
                style = monospacedDigit(AppFont.subheadline), color = Color.secondaryLabel,
            )
        }
        for (item in group.items) {
            val entry = KitchenSheetItem(item, orderTitle)
            Row(
                Modifier.fillMaxWidth()
                    .combinedClickable(onClick = { if (!waiting) onAdvance(entry) }, onLongClick = { onLongPress(entry) })
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Box(Modifier.size(4.dp, 36.dp).clip(RoundedCornerShape(2.dp)).background(KitchenView.cardAccentColor(item)))
                Text("${item.quantity}×", style = monospacedDigit(AppFont.title3.weight(FontWeight.Bold)), color = Color.label)
                Column(Modifier.weight(1f)) {
                    item.parentName?.let { Text(it, style = AppFont.footnote, color = Color.secondaryLabel) }
                    Text(item.itemName, style = AppFont.body.weight(FontWeight.SemiBold), color = Color.label)
                    // Notes are drawn in accent colour 1. `notesArePerItem` decides how
                    // `displayNotes` formats them.
                    item.notes?.let { Text(KitchenView.displayNotes(it, item.notesArePerItem), style = AppFont.footnote, color = KitchenView.accentColor(1)) }
                    val labels = KitchenView.labelLogoNames(item)
                    if (labels.isNotEmpty() || item.depositLabel != null) {
                        Text(
                            (labels.map { it.removePrefix("label_").replace("min", "ab ") } + listOfNotNull(item.depositLabel)).joinToString(" · "),
                            style = AppFont.caption, color = Color.secondaryLabel,
                        )
                    }
                }
                // Per-item buttons appear only on single-item cards; group cards advance through
                // the footer instead.
                if (next != null && group.isSingle && !waiting) KitchenAdvanceButton(next) { onAdvance(entry) }
            }
        }
        // Group cards advance the whole order at once through the footer.
        if (next != null && !group.isSingle) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                if (waiting) {
                    // Open positions are the total minus the ready ones, floored at 0; with 5
                    // total and 3 ready the text reads 2. A missing stat counts as 0.
                    val open = maxOf(0, (stat?.total ?: 0) - (stat?.ready ?: 0))
                    Text("Wartet auf $open Position(en)", style = AppFont.footnote, color = Color.secondaryLabel)
                }
                Spacer(Modifier.weight(1f))
                // The target is passed as its raw value, and KitchenView parses it back before
                // calling `updateOrderItemsStatus`.
                if (!waiting) KitchenAdvanceButton(next) { onAdvanceOrder(group, next.rawValue) }
            }
        } else if (waiting) {
            // A single card that is waiting has no footer, so it shows this note instead.
            Text("Wartet auf weitere Positionen", style = AppFont.footnote, color = Color.secondaryLabel, modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
        }
    }
}

@Composable
private fun KitchenAdvanceButton(next: PrepStatus, onClick: () -> Unit) {
    Text(
        KitchenView.advanceLabel(next),
        style = AppFont.subheadline.weight(FontWeight.Bold),
        color = Color.White,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(KitchenView.advanceButtonColor(next))
            .clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
    )
}

@Composable
private fun KitchenItemSheet(
    entry: KitchenSheetItem,
    thread: OrderQuestionThread?,
    onRevert: () -> Unit,
    onAdvance: () -> Unit,
    onDetails: (() -> Unit)?,
    onQuestion: (() -> Unit)?,
) {
    val item = entry.item
    Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(entry.orderTitle, style = AppFont.footnote, color = Color.secondaryLabel)
        // A parent name comes before the item name with a space; quantity 2, parent P and name N
        // read "2× P N".
        Text("${item.quantity}× ${item.parentName?.let { "$it " } ?: ""}${item.itemName}", style = AppFont.title3.weight(FontWeight.Bold), color = Color.label)
        item.notes?.let { Text(it, style = AppFont.subheadline, color = Color.label) }
        item.employeeName?.let { Text("Aufgenommen von $it", style = AppFont.footnote, color = Color.secondaryLabel) }
        thread?.let { Text("Rückfrage: ${it.lastText}", style = AppFont.footnote, color = Color.secondaryLabel) }
        item.prepStatus.next?.let { next -> KitchenSheetRow(KitchenView.advanceLabel(next), onAdvance) }
        // Open items have no earlier status, so their revert row is hidden.
        if (item.prepStatus != PrepStatus.open) KitchenSheetRow("Zurück auf «${previousTitle(item.prepStatus)}»", onRevert)
        onDetails?.let { KitchenSheetRow("Bestellung anzeigen", it) }
        // The same row opens an existing thread or starts a new question.
        onQuestion?.let { KitchenSheetRow(if (thread != null) "Rückfrage öffnen" else "Rückfrage stellen", it) }
    }
}

/**
 * This mirrors revert in KitchenView. Open maps to its own title, but the sheet never shows the
 * revert row for open items.
 */
private fun previousTitle(status: PrepStatus): String = when (status) {
    PrepStatus.preparing, PrepStatus.open -> PrepStatus.open.title
    PrepStatus.ready -> PrepStatus.preparing.title
    PrepStatus.served -> PrepStatus.ready.title
}

@Composable
private fun KitchenSheetRow(title: String, onClick: () -> Unit) {
    Text(
        title,
        style = AppFont.headline,
        color = Color.accentColor,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.secondarySystemGroupedBackground)
            .clickable(onClick = onClick).padding(16.dp),
    )
}
