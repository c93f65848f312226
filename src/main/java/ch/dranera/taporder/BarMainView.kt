/*
 * Builds the station screen for the bar, the stand and the cash desk. BarMainView handles the
 * session setup. It restores a BarSessionStore session saved for the same event and station, and
 * asks once whether cards are taken. When the device is not a phone, it pairs a phone terminal
 * over a BarRelaySocket, and it saves each terminal setting change. In the main stage it creates a
 * BarMainViewState, and the private composables below only read and write that state.
 * BarMainContent wires server answers into the state and lays out the menu grid next to or above
 * BarCartPanel. BarOverlays and BarSidebar draw the covers, sheets and alerts that the state's
 * flags switch on.
 */
package ch.dranera.taporder

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AlertButton
import ch.dranera.taporder.core.AppAlertDialog
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.AppSheet
import ch.dranera.taporder.core.FullScreenCover
import ch.dranera.taporder.core.FullScreenCoverItem
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.LocalLoginService
import ch.dranera.taporder.core.OnChange
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.fmtChf
import ch.dranera.taporder.core.isPhoneDevice
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.monospacedDigit
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.secondarySystemGroupedBackground
import ch.dranera.taporder.core.systemGreen
import ch.dranera.taporder.core.systemGroupedBackground
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.systemRed
import ch.dranera.taporder.core.weight
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Station screen of the bar, the stand and the cash desk ([station]): menu pages and items, the
 * cart, the pay modes (total, split, per item), the payment methods (cash, card on this phone or on
 * a paired phone terminal, TWINT, Wertkarte, bons), the slip number at the cash desk and the
 * receipt offer. On a tablet with card payment a phone is paired as terminal first.
 */
@Composable
fun BarMainView(eventId: Int, station: BarStation, modifier: Modifier = Modifier) {
    val service = LocalLoginService.current
    val scope = rememberCoroutineScope()
    val isPhone = isPhoneDevice()
    // true only when the event settings list "card", in any letter case; missing settings or a
    // missing list give false.
    val cardOffered = service.eventSettings?.paymentMethods?.any { it.lowercase() == "card" } == true
    // A saved session is used only for the same event and the same station; a session without a
    // station counts as belonging to this one.
    val saved = remember(eventId, station) {
        BarSessionStore.load()?.takeIf { it.eventId == eventId && (it.station ?: station.rawValue) == station.rawValue }
    }
    // A new relay is created when the event or station changes, so each station has its own
    // socket.
    val relay = remember(eventId, station) { BarRelaySocket() }
    var cardEnabled by remember(eventId, station) { mutableStateOf(saved?.cardEnabled ?: false) }
    var pairingId by remember(eventId, station) { mutableStateOf(saved?.pairingId.orEmpty()) }
    var pendingPairingId by remember { mutableStateOf("") }
    // Unlike cardEnabled and pairingId, these settings are remembered without keys. A change of
    // event or station therefore keeps their current values instead of reading them again from
    // `saved`.
    val brightness = remember { mutableStateOf(saved?.brightness ?: 0.8) }
    val autoDim = remember { mutableStateOf(saved?.autoDim ?: 30) }
    val theme = remember { mutableStateOf(saved?.theme ?: "system") }
    val lockTerminal = remember { mutableStateOf(saved?.lockTerminal ?: false) }
    val multiTerminal = remember { mutableStateOf(saved?.multiTerminal ?: false) }
    // A phone reads cards itself; a tablet uses a paired phone as terminal.
    val localCard = isPhone
    // The card question is shown only when cards are offered and no matching session was saved.
    // For example, the first visit to a card event lands on askCard, and later visits with a saved
    // session go straight to main.
    var stage by remember(eventId, station, cardOffered) {
        mutableStateOf(
            when {
                !cardOffered || saved != null -> BarViewStage.main
                else -> BarViewStage.askCard
            }
        )
    }

    // Every call writes the whole session. An empty pairingId is stored when no terminal is
    // paired.
    fun persist() {
        BarSessionStore.save(
            BarSessionStore.Session(
                eventId = eventId, pairingId = pairingId, cardEnabled = cardEnabled,
                brightness = brightness.value, autoDim = autoDim.value, theme = theme.value,
                station = station.rawValue, lockTerminal = lockTerminal.value, multiTerminal = multiTerminal.value,
            )
        )
    }

    fun connectRelay(id: String) = relay.connect(id, "pos", station.title, TapToPayContext.shared.token)

    // The active pairingId stays unchanged here; it is replaced only in the pairing view's
    // onReady.
    fun startPairing() {
        if (relay.peerConnected) relay.sendDisconnect()
        relay.stop()
        pendingPairingId = UUID.randomUUID().toString()
        connectRelay(pendingPairingId)
        stage = BarViewStage.pairTerminal
    }

    // Runs once per event and station. It loads the menu for the station's mode and the prep
    // stats, and reconnects to a saved terminal only on a tablet with cards enabled and a known
    // pairing.
    LaunchedEffect(eventId, station) {
        service.loadMenu(eventId, mode = station.menuMode)
        service.loadItemPrepStats(eventId)
        if (cardEnabled && !localCard && pairingId.isNotEmpty()) connectRelay(pairingId)
    }
    DisposableEffect(relay) { TerminalRelayDisposable(relay) }
    // A phone reads cards itself and has no peer, so settings are sent only on a tablet when the
    // paired phone connects.
    OnChange(relay.peerConnected) { connected ->
        if (connected && !localCard) {
            relay.sendSettings(brightness.value, autoDim.value, theme.value, lockTerminal.value)
            if (multiTerminal.value) relay.sendMulti(true)
        }
    }
    // Each setting is saved on its own change, so a restart restores the latest values.
    OnChange(brightness.value) { persist() }
    OnChange(autoDim.value) { persist() }
    OnChange(theme.value) { persist() }
    OnChange(lockTerminal.value) { persist() }
    OnChange(multiTerminal.value) { persist() }

    Box(modifier.fillMaxSize().background(Color.systemGroupedBackground)) {
        when (stage) {
            // On a phone, choosing card saves the session and goes straight to the main stage. On
            // a tablet it starts a pairing, and the session is saved later by the pairing view's
            // onReady or onCancel.
            BarViewStage.askCard -> BarAskCardStep(
                station = station,
                onCard = {
                    Haptics.light()
                    cardEnabled = true
                    if (localCard) { persist(); stage = BarViewStage.main } else startPairing()
                },
                onNoCard = { Haptics.light(); cardEnabled = false; persist(); stage = BarViewStage.main },
            )
            // onCancel falls back to the earlier pairing if there was one; otherwise card payment
            // is turned off again, so a tablet never stays card-enabled without a terminal.
            BarViewStage.pairTerminal -> TerminalPairingView(
                relay = relay, eventId = eventId, pairingId = pendingPairingId, stationTitle = station.title,
                requireCardCapable = true,
                onReady = { pairingId = pendingPairingId; persist(); stage = BarViewStage.main },
                onCancel = {
                    relay.stop()
                    if (pairingId.isNotEmpty()) connectRelay(pairingId) else cardEnabled = false
                    persist()
                    stage = BarViewStage.main
                },
            )
            BarViewStage.main -> {
                // A new state when the card setup changes, so its card flags stay fixed per state.
                val state = remember(eventId, station, cardEnabled, localCard) {
                    // Cards count as enabled only if they are also offered by the event, so a
                    // saved cardEnabled has no effect once the event drops card payment.
                    BarMainViewState(eventId, station, cardEnabled && cardOffered, localCard, relay, service)
                }
                // The dialog opens on a phone, when cards are off, or when no terminal is paired.
                // Otherwise the settings cover is opened through showTerminalSettingsAfterDelay.
                BarMainContent(
                    state = state,
                    onOpenTerminal = {
                        if (localCard || !cardEnabled || pairingId.isEmpty()) state.askConnectTerminal = true
                        else scope.launch { showTerminalSettingsAfterDelay(state) }
                    },
                )
                // On a phone the dialog only explains Tap to Pay and has a single OK button. On a
                // tablet, "Koppeln" turns cards on and starts a new pairing.
                AppAlertDialog(
                    visible = state.askConnectTerminal,
                    title = if (localCard) "Kartenzahlung" else "Kartenterminal koppeln?",
                    message = if (localCard) "Karten werden auf diesem Handy mit Tap to Pay gelesen."
                    else "Ein Handy mit Tap to Pay dient als Kartenterminal dieser ${station.title}.",
                    buttons = if (localCard) listOf(AlertButton("OK") { state.askConnectTerminal = false })
                    else listOf(
                        AlertButton("Abbrechen", AlertButton.Role.Cancel) { state.askConnectTerminal = false },
                        AlertButton("Koppeln") { state.askConnectTerminal = false; cardEnabled = true; startPairing() },
                    ),
                    onDismiss = { state.askConnectTerminal = false },
                )
                // Disconnecting also sets cardEnabled to false. Because the state above is keyed
                // on cardEnabled, a new BarMainViewState without card payment follows.
                FullScreenCover(visible = state.showTerminalSettings) {
                    BarTerminalSettingsView(
                        relay = relay, brightness = brightness, autoDim = autoDim, theme = theme,
                        lockTerminal = lockTerminal, multiTerminal = multiTerminal,
                        onPair = { state.showTerminalSettings = false; startPairing() },
                        onDisconnect = {
                            relay.sendDisconnect()
                            relay.stop()
                            pairingId = ""
                            cardEnabled = false
                            persist()
                            state.showTerminalSettings = false
                        },
                        onClose = { state.showTerminalSettings = false },
                    )
                }
            }
        }
    }
}

/**
 * Full-screen question for the askCard stage; both buttons only call back, and the caller decides
 * the next stage and what to save.
 */
@Composable
private fun BarAskCardStep(station: BarStation, onCard: () -> Unit, onNoCard: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SymbolIcon("creditcard", size = 54.dp, tint = Color.accentColor)
        Text("Kartenzahlung an dieser ${station.title}?", style = AppFont.title2.weight(FontWeight.Bold), color = Color.label, textAlign = TextAlign.Center)
        Text(
            "Mit Karte zahlen Gäste per Tap to Pay – auf diesem Handy oder auf einem gekoppelten Handy.",
            style = AppFont.subheadline, color = Color.secondaryLabel, textAlign = TextAlign.Center,
        )
        BarWideButton("Ja, mit Karte", Color.accentColor, Color.White, onCard)
        BarWideButton("Ohne Karte", Color.secondaryLabel.copy(alpha = 0.15f), Color.label, onNoCard)
    }
}

/**
 * A text drawn as a pill button, at most 420dp wide. clickable comes before padding, so the 15dp
 * vertical padding is part of the tap area.
 */
@Composable
private fun BarWideButton(title: String, background: Color, foreground: Color, onClick: () -> Unit) {
    Text(
        title,
        style = AppFont.headline,
        color = foreground,
        textAlign = TextAlign.Center,
        modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth().clip(RoundedCornerShape(50)).background(background)
            .clickable(onClick = onClick).padding(vertical = 15.dp),
    )
}

/**
 * Main stage: connects server answers to the state through effects, and lays out the items area
 * and the cart panel depending on the available width.
 */
@Composable
private fun BarMainContent(state: BarMainViewState, onOpenTerminal: () -> Unit) {
    val service = state.loginWebSocketService
    val scope = rememberCoroutineScope()
    val menu = service.menuData
    val pages = menu?.pages.orEmpty()
    // When the state has no selected page, the first page is used; the derived state is rebuilt
    // when the state object or the page list changes.
    val selectedPageId = remember(state, pages) { derivedStateOf { state.selectedPageId ?: pages.firstOrNull()?.id } }
    // An id that matches no page also falls back to the first page; page is null only when the
    // menu has no pages.
    val page = pages.firstOrNull { it.id == selectedPageId.value } ?: pages.firstOrNull()

    // setupRelay runs once per state object, and BarMainViewStateDisposable is created for the
    // same state, so a new state repeats both.
    LaunchedEffect(state) { state.setupRelay() }
    DisposableEffect(state) { BarMainViewStateDisposable(state) }
    // A tapped message banner opens its chat, room or order thread, or its support ticket.
    LaunchedEffect(service.pendingChatPartnerAccount, service.pendingChatRoomId, service.pendingQuestionThreadOrderId) {
        // Opening messages closes support and the other way round, so at most one of the two
        // covers is shown.
        if (service.pendingChatPartnerAccount != null || service.pendingChatRoomId != null || service.pendingQuestionThreadOrderId != null) { state.showBarMessages = true; state.showBarSupport = false }
    }
    LaunchedEffect(service.pendingSupportTicketId) { if (service.pendingSupportTicketId != null) { state.showBarSupport = true; state.showBarMessages = false } }
    // Submit states are handled only while this state waits for an order id; answers that arrive
    // at any other time are ignored.
    OnChange(service.orderSubmitState) { submit ->
        if (!state.awaitingOrderId) return@OnChange
        when (submit) {
            is OrderSubmitState.Submitted -> { state.awaitingOrderId = false; state.handleBooked(submit.orderId) }
            is OrderSubmitState.Failed -> {
                state.awaitingOrderId = false
                state.handleBookingFailed(submit.message)
                // The generic booking alert appears only when handleItemNotAllowed did not take
                // the failure and no pickup alert is already shown, so the cashier sees one alert
                // at a time.
                if (!state.handleItemNotAllowed() && state.pickupAlert == null) {
                    Haptics.warning()
                    state.bookingAlert = submit.message
                }
            }
            else -> Unit
        }
    }
    OnChange(service.markPaidState) { state.handleMarkPaidResult(it) }
    OnChange(service.pickupCheck) { state.applyPickupCheck(it) }
    // This path handles item-not-allowed answers that arrive while no booking is pending; during a
    // booking, the failure branch above handles them.
    OnChange(service.itemNotAllowed) { if (it != null && !state.awaitingOrderId) state.handleItemNotAllowed() }
    // Bons and a wallet wait for the mark_paid answer: as at the service checkout, at most 20 s and
    // not past a lost connection; then «Buchung wiederholen» sends the payment again.
    LaunchedEffect(state.awaitingMarkPaid) {
        // The effect restarts on each change of awaitingMarkPaid. A cleared flag cancels the
        // running delay, and a new wait starts the timer from zero.
        if (!state.awaitingMarkPaid) return@LaunchedEffect
        // The timeout constant is in nanoseconds and delay takes milliseconds, hence the division
        // by 1,000,000.
        delay(bonMarkPaidTimeoutNanoseconds / 1_000_000)
        state.giveUpWaitingForMarkPaid("Keine Rückmeldung vom Server. Bitte in den Bestellungen prüfen, ob die Zahlung angekommen ist.")
    }
    OnChange(service.connectionState) {
        // Any state other than Connected ends the wait at once, without waiting for the timeout.
        if (it != LoginWebSocketService.ConnectionState.Connected) state.giveUpWaitingForMarkPaid("Verbindung unterbrochen. Keine Rückmeldung vom Server.")
    }

    // The checks run in a fixed order. An empty cart is ignored, and a missing pickup number opens
    // its entry. If clamping to stock changes the cart, the payment stops so the cashier sees the
    // new cart. An open age gate also stops the payment but keeps the method, and only then is the
    // payment view presented.
    fun choose(method: String) {
        if (state.cart.isEmpty()) return
        if (!state.pickupGateOpen) { state.openPickupEntry(); return }
        if (state.clampCartToStockBeforePayment()) return
        AppHintEvaluator.ageGateLevel(state.appHints, appHintLines(state.cart), state.ageConfirmedForCart)?.let { level ->
            Haptics.warning()
            // The chosen method is kept in the request, so the age overlay's onConfirm can resume
            // this same payment.
            state.ageGate = AgeGateRequest(level, AppHintEvaluator.ageRestrictedLines(appHintLines(state.cart)), method)
            return
        }
        scope.launch { presentAfterDelay(state, method) }
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // At 700dp or more the items and the cart sit side by side; below that they are stacked.
        val wide = maxWidth >= 700.dp
        // Shared by both layouts; the caller passes the modifier that sets its share of the space.
        val itemsArea: @Composable (Modifier) -> Unit = { m ->
            Column(m) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = BarStationLayout.headerHorizontalPadding, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(BarStationLayout.headerSpacing),
                ) {
                    BarHeaderButton("line.3.horizontal") { Haptics.light(); state.showSidebar = true }
                    Box(Modifier.weight(1f)) {
                        MenuOrderPageTabs(pages, selectedPageId) { Haptics.selection(); state.selectedPageId = it.id }
                    }
                }
                // With no page, a failed menu load shows its message, and any other state shows a
                // spinner.
                if (page == null) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        if (service.menuLoadState is MenuLoadState.Failed) {
                            Text((service.menuLoadState as MenuLoadState.Failed).message, color = Color.secondaryLabel, style = AppFont.body)
                        } else {
                            CircularProgressIndicator()
                        }
                    }
                } else {
                    // The swipe threshold is converted from 60dp to pixels; at a density of 2.75
                    // it is 165px.
                    val minimumDistance = with(LocalDensity.current) { 60.dp.toPx() }
                    // The grid size falls back from the page to the menu and then to 4, so a page
                    // without its own values uses the menu's values, and with neither it gets a
                    // 4×4 grid.
                    MenuGridView(
                        page = page,
                        columns = page.gridColumns ?: menu?.gridColumns ?: 4,
                        rows = page.gridRows ?: menu?.gridRows ?: 4,
                        onTap = { state.handleTap(it, page.id) },
                        prepStats = service.itemPrepStats,
                        onLongPress = if (state.station == BarStation.stand) ({ item -> state.standDetailItem = item }) else null,
                        hiddenItemIds = SoldOutHiddenStore.hidden(state.eventId),
                        modifier = Modifier.fillMaxSize().padding(BarStationLayout.gridPadding)
                            .pointerInput(pages, page.id) { awaitEachGesture { awaitBarItemsSwipe(pages, minimumDistance, state, page.id) } },
                    )
                }
            }
        }
        if (wide) {
            Row(Modifier.fillMaxSize()) {
                // The two weights always add up to 1; with a barCartRatio of 0.4, the items take
                // 0.6 of the width and the cart 0.4.
                itemsArea(Modifier.weight(1f - state.barCartRatio).fillMaxHeight())
                BarCartPanel(state, onOpenTerminal, ::choose, Modifier.weight(state.barCartRatio).fillMaxHeight())
            }
        } else {
            Column(Modifier.fillMaxSize()) {
                // In the stacked layout the items take 55% of the height and the cart 45%.
                itemsArea(Modifier.weight(0.55f).fillMaxWidth())
                BarCartPanel(state, onOpenTerminal, ::choose, Modifier.weight(0.45f).fillMaxWidth())
            }
        }
    }

    // Drawn after the layout, so the overlays and the sidebar sheet sit above it.
    BarOverlays(state)
    BarSidebar(state, onOpenTerminal)
    // Stock holds as on the service screen: the cart is reported (cart_hold) and cut back to what the
    // holds allow while it may still change.
    CartHoldSync(CartStockGuard.holdQuantities(state.cart, service), state.barCartDemotable, { state.demoteCartForHolds(it) })
}

@Composable
private fun BarHeaderButton(icon: String, onClick: () -> Unit) {
    Box(
        Modifier.size(BarStationLayout.headerButtonSide).clip(RoundedCornerShape(50)).background(Color.secondarySystemGroupedBackground)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { SymbolIcon(icon, size = 20.dp, tint = Color.accentColor) }
}

@Composable
private fun BarCartPanel(state: BarMainViewState, onOpenTerminal: () -> Unit, onMethod: (String) -> Unit, modifier: Modifier) {
    Column(modifier.background(Color.secondarySystemGroupedBackground)) {
        // The per-item cart replaces CartView only while per-item mode is active and the cart has
        // lines.
        if (state.payMode == BarPayMode.perItem && state.cart.isNotEmpty()) {
            BarPerItemCart(state, Modifier.weight(1f))
        } else {
            CartView(
                lines = state.cart,
                activeLineId = state.activeSwipeLineId,
                onIncrement = { state.increment(it) },
                onRemove = { state.decrement(it) },
                onClear = {
                    if (state.cartLockedByRebook || !state.barCartDemotable) state.showCartLockedHint()
                    else state.barClearCartConfirm = true
                },
                onOpenDetail = { state.openLineDetail(it) },
                onEditQuantity = { line ->
                    if (state.cartLockedByRebook) state.showCartLockedHint()
                    else { state.quantityEditText = line.quantity.toString(); state.quantityEditLineId = line.id }
                },
                onDeleteAll = { state.barDeleteLineId = it.id },
                banners = state.barCartBanners + listOfNotNull(state.barAmountBanner),
                headerAlignsWithTabs = true,
                headerAccessory = {
                    if (state.cardEnabled && !state.localCard) {
                        // The terminal icon is shown only on a tablet with cards enabled. It is
                        // green while the paired phone is connected and red otherwise.
                        SymbolIcon(
                            "iphone.gen3.radiowaves.left.and.right", size = 20.dp, contentDescription = "Kartenterminal",
                            tint = if (state.relay.peerConnected) Color.systemGreen else Color.systemRed,
                            modifier = Modifier.clickable { onOpenTerminal() },
                        )
                    }
                },
                modifier = Modifier.weight(1f),
            )
        }
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Only the cash desk works with slip numbers, so the pickup row appears only there.
            if (state.station == BarStation.kasse) BarPickupRow(state)
            if (state.cart.isNotEmpty()) BarPayModeRow(state)
            // Only one footer is shown, in this priority: the booked label, then the bon retry,
            // then the pickup rebook, then the booking spinner, and finally the amount with the
            // method tiles.
            if (state.justBooked) {
                Text(state.bookedLabel, style = AppFont.title3.weight(FontWeight.Bold), color = Color.systemGreen, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
            } else if (state.bonRebookPending) {
                BarWideButton("Buchung wiederholen", Color.systemOrange, Color.White) { state.retryBonBooking() }
            } else if (state.pickupRebookPending) {
                BarWideButton("Mit neuer Nummer buchen", Color.systemOrange, Color.White) { state.rebookAfterPickupReject() }
            } else if (state.awaitingOrderId || state.awaitingMarkPaid) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    Text("Wird gebucht …", style = AppFont.subheadline, color = Color.secondaryLabel)
                }
            } else if (state.cart.isNotEmpty()) {
                Text(
                    "Zu bezahlen: ${fmtChf(state.amountDue)}",
                    style = monospacedDigit(AppFont.title3.weight(FontWeight.Bold)), color = Color.label,
                )
                BarMethodTiles(state, onMethod)
            }
        }
    }
}

@Composable
private fun BarPickupRow(state: BarMainViewState) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.systemGroupedBackground)
            .clickable {
                // When a double tap is needed, the first tap only shows the hint that the next
                // text reads; it does not open the entry.
                if (state.pickupNeedsDoubleTap) state.flashPickupDoubleTapHint() else state.openPickupEntry()
            }.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The icon is green once the number is verified and orange otherwise.
        SymbolIcon("number", size = 18.dp, tint = if (state.pickupVerified) Color.systemGreen else Color.systemOrange)
        Column(Modifier.weight(1f)) {
            Text(state.pickupNumber?.let { "Nr. $it" } ?: "Zettelnummer", style = AppFont.headline, color = Color.label)
            Text(
                if (state.pickupDoubleTapHint) "Zum Ändern nochmals tippen" else state.pickupStatusText,
                style = AppFont.footnote, color = Color.secondaryLabel,
            )
        }
    }
}

@Composable
private fun BarPayModeRow(state: BarMainViewState) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        for (mode in BarPayMode.allCases) {
            val active = state.payMode == mode
            // The mode can only change before the first payment round.
            val locked = state.collected > 0.005 || state.splitPaid > 0 || state.paidLineQty.isNotEmpty()
            Text(
                mode.rawValue,
                style = AppFont.footnote.weight(FontWeight.SemiBold),
                color = if (active) Color.White else Color.label,
                modifier = Modifier.clip(RoundedCornerShape(50))
                    .background(if (active) Color.accentColor else Color.secondaryLabel.copy(alpha = 0.12f))
                    .clickable(enabled = !locked && !active) { Haptics.selection(); state.payMode = mode; state.selectQty = emptyMap() }
                    .padding(horizontal = 12.dp, vertical = 7.dp),
            )
        }
        if (state.payMode == BarPayMode.split) {
            Spacer(Modifier.weight(1f))
            // The people count cannot drop below 2 or below the rounds already paid plus one; with
            // 3 of 5 paid, the lowest value is 4.
            BarStepButton("−", enabled = state.splitPeople > maxOf(2, state.splitPaid + 1)) { state.splitPeople -= 1 }
            Text("${state.splitPaid}/${state.splitPeople}", style = monospacedDigit(AppFont.subheadline), color = Color.label)
            // The split is capped at 20 people.
            BarStepButton("+", enabled = state.splitPeople < 20) { state.splitPeople += 1 }
        }
    }
}

/**
 * A small pill step button, greyed out and not clickable when disabled.
 */
@Composable
private fun BarStepButton(title: String, enabled: Boolean, onClick: () -> Unit) {
    Text(
        title,
        style = AppFont.headline,
        color = if (enabled) Color.accentColor else Color.secondaryLabel,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(Color.secondaryLabel.copy(alpha = 0.12f))
            .clickable(enabled = enabled) { Haptics.light(); onClick() }.padding(horizontal = 12.dp, vertical = 4.dp),
    )
}

@Composable
private fun BarMethodTiles(state: BarMainViewState, onMethod: (String) -> Unit) {
    val methods = state.displayMethods
    // In total mode the tiles stay enabled even when nothing is due; in the other modes they need
    // an amount above 0.004.
    val enabled = state.amountDue > 0.004 || state.payMode == BarPayMode.total
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Tiles are laid out three per row; five methods give one row of 3 and one row of 2.
        for (row in methods.chunked(3)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (m in row) {
                    val config = state.methodConfig(m)
                    Column(
                        Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(config.color)
                            .clickable(enabled = enabled) { Haptics.light(); onMethod(m) }.padding(vertical = 12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        SymbolIcon(config.icon, size = 22.dp, tint = Color.White)
                        Text(config.title, style = AppFont.footnote.weight(FontWeight.SemiBold), color = Color.White, maxLines = 1)
                    }
                }
                // Short rows are padded with empty weighted spacers, so the two tiles of a row of
                // 2 keep one-third width instead of widening to one half each.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
        // The bon line is tappable only when barBonsRemoveAction is set; otherwise it is plain
        // text.
        state.bonQuote?.let {
            Text(
                "Bons angerechnet: ${fmtChf(state.bonAmountApplied)}",
                style = AppFont.footnote, color = Color.secondaryLabel,
                modifier = state.barBonsRemoveAction?.let { remove -> Modifier.clickable { remove() } } ?: Modifier,
            )
        }
        // Tapping the Wertkarte line removes the pending wallet payment.
        state.pendingWallet?.let { w ->
            Text("Wertkarte: ${fmtChf(w.amount)}", style = AppFont.footnote, color = Color.secondaryLabel, modifier = Modifier.clickable { state.removeBarWallet() })
        }
    }
}

/** Per-item payment: open quantities on top, the selection of this round below. */
@Composable
private fun BarPerItemCart(state: BarMainViewState, modifier: Modifier) {
    // Both lists are built from the same payableLines and keyed by line id. Their rows come from
    // barPerItemCart4Content and barPerItemCart7Content, and each list takes half of the remaining
    // height.
    val lines = state.payableLines
    Column(modifier.padding(horizontal = 12.dp)) {
        Text("Offen", style = AppFont.footnote.weight(FontWeight.SemiBold), color = Color.secondaryLabel, modifier = Modifier.padding(vertical = 6.dp))
        LazyColumn(Modifier.weight(1f)) {
            items(lines.size, key = BarPerItemCart4Key({ (it as CartLine).id }, lines), contentType = BarPerItemCart4ContentType(BarPerItemCart4Null, lines)) {
                barPerItemCart4Content(lines, state, it)
            }
        }
        Text("Diese Zahlung", style = AppFont.footnote.weight(FontWeight.SemiBold), color = Color.secondaryLabel, modifier = Modifier.padding(vertical = 6.dp))
        LazyColumn(Modifier.weight(1f)) {
            items(lines.size, key = BarPerItemCart7Key({ (it as CartLine).id }, lines), contentType = BarPerItemCart7ContentType(BarPerItemCart7Null, lines)) {
                barPerItemCart7Content(lines, state, it)
            }
        }
    }
}

@Composable
private fun BarOverlays(state: BarMainViewState) {
    val service = state.loginWebSocketService
    val settings = service.eventSettings
    val scope = rememberCoroutineScope()

    // Choosing one or several variants adds them and closes the overlay; at the stand a long press
    // closes it and opens the detail for that variant.
    state.variantParent?.let { parent ->
        VariantOverlay(
            parent = parent,
            onSelect = { state.addToCart(it, parent); state.variantParent = null },
            onClose = { state.variantParent = null },
            prepStats = service.itemPrepStats,
            // At the stand a long press opens the item's details with this variant.
            onLongPress = if (state.station == BarStation.stand) ({ v ->
                state.variantParent = null
                scope.launch { showStandDetailAfterDelay(state, parent, v.itemId) }
            }) else null,
            allowsMultiple = true,
            onSelectMultiple = { state.addMultiVariant(it, parent); state.variantParent = null },
        )
    }
    // Input that is not a whole number after trimming leaves the quantity unchanged, but the
    // overlay closes anyway; for example, "abc" changes nothing.
    state.quantityEditLineId?.let { lineId ->
        QuantityInputOverlay(
            text = state.quantityEditTextState,
            onCancel = { state.quantityEditLineId = null },
            onConfirm = {
                state.quantityEditText.trim().toIntOrNull()?.let { state.setQuantity(lineId, it) }
                state.quantityEditLineId = null
            },
        )
    }
    // Confirming reports the check to the server and records the confirmed level for this cart.
    // The payment that the gate interrupted is then resumed with the method stored in the request.
    state.ageGate?.let { gate ->
        AgeCheckOverlay(
            level = gate.level,
            text = AppHintEvaluator.ageGateText(state.appHints, gate.level),
            lines = gate.lines,
            onConfirm = {
                state.loginWebSocketService.acknowledgeHint("age_check", answer = "confirmed", level = gate.level)
                state.ageConfirmedForCart = AgeCheckConfirmation(gate.level)
                state.ageGate = null
                gate.method?.let { m -> scope.launch { presentAfterDelay(state, m) } }
            },
            onCancel = { state.ageGate = null },
        )
    }
    SoldOutItemPresenter(state.soldOutTarget, state.eventId, state.station == BarStation.stand) { state.soldOutTarget = null }

    // Payment covers: each books its part through registerPayment.
    FullScreenCover(visible = state.showCash) {
        // The amount is read once when the cover opens. Changes to amountDue while paying do not
        // alter the charge, and the same figure is registered afterwards. The other payment covers
        // follow the same rule.
        val amount = remember { state.amountDue }
        CashPaymentView(amount, onCashDetails = { state.lastCashDetails = it }) { ok, tip ->
            state.showCash = false
            // The cash details arrive through onCashDetails before the result callback; they are
            // stored on the state and passed along only when the payment succeeded.
            if (ok) state.registerPayment("cash", amount, tip, cash = state.lastCashDetails)
        }
    }
    FullScreenCover(visible = state.showLocalCard) {
        val amount = remember { state.amountDue }
        // Each local card payment gets a fresh reference built from the event id and a random
        // UUID.
        StripeTapToPayView(targetAmount = amount, title = state.station.title, reference = "bar-${state.eventId}-${UUID.randomUUID()}") { ok, tip ->
            state.showLocalCard = false
            if (ok) state.registerPayment("card", amount, tip)
        }
    }
    FullScreenCover(visible = state.showLocalTwint) {
        val amount = remember { state.amountDue }
        TwintPaymentView(amount, settings?.twintQrPath) { ok, tip ->
            state.showLocalTwint = false
            if (ok) state.registerPayment("twint", amount, tip)
        }
    }
    FullScreenCover(visible = state.showWertkarte) {
        val amount = remember { state.amountDue }
        WertkartePaymentView(amount, settings?.wertkarteConfirmPhoto == true) { ok, photos ->
            state.showWertkarte = false
            if (ok) state.registerPayment("other", amount, photos = photos)
        }
    }
    FullScreenCover(visible = state.showWkFields) {
        val amount = remember { state.amountDue }
        BarRelayWertkarteCaptureView(state.relay, amount) { ok, photos ->
            state.showWkFields = false
            // setupRelay runs again after the capture view closes, whether it succeeded or not;
            // the payment is registered only on success.
            state.setupRelay()
            if (ok) state.registerPayment("other", amount, photos = photos)
        }
    }
    // Bons book no fixed amount; the confirmed drafts and quote go to applyBarBons, and the rebook
    // order id is passed when there is one.
    FullScreenCover(visible = state.showBon) {
        BonPaymentView(
            lines = state.barBonLines,
            orderId = state.rebookOrderId,
            initialRedemptions = state.pendingBons,
            onCancel = { state.showBon = false },
            onConfirm = { drafts, quote -> state.showBon = false; state.applyBarBons(drafts, quote) },
        )
    }
    FullScreenCover(visible = state.showWalletPay) {
        val amount = remember { state.amountDue }
        WalletPayView(amount, state.barWalletLines, state.rebookOrderId, onCancel = { state.showWalletPay = false }) { draft, quote ->
            state.showWalletPay = false
            state.applyBarWallet(draft, quote)
        }
    }
    // The cover is visible while a terminal charge exists; the inner let only renders it when the
    // charge is not null.
    FullScreenCover(visible = state.cardChargeItem != null) {
        state.cardChargeItem?.let { charge -> BarTerminalChargeCover(state, charge) }
    }
    // Holds the order chosen for editing; editOrderSet sets it after the list has closed, and both
    // callbacks of the edit view clear it.
    val editOrder = remember { mutableStateOf<ServerOrderModel?>(null) }
    FullScreenCover(visible = state.showBarOrders) {
        OrdersListView(
            eventId = state.eventId,
            includeAllByDefault = true,
            pickupOnly = state.station == BarStation.kasse,
            standMode = state.station == BarStation.stand,
            onClose = { state.showBarOrders = false },
            onEditOrder = { order -> state.showBarOrders = false; scope.launch { editOrderSet(order, editOrder) } },
            relay = state.relay.takeIf { !state.localCard },
        )
    }
    FullScreenCoverItem(editOrder.value) { order ->
        EditOrderView(state.eventId, order, onClose = { editOrder.value = null }, onSaved = { editOrder.value = null })
    }
    FullScreenCover(visible = state.showBarDeposit) {
        // The relay is passed only on a tablet; on a phone it is null, because no terminal is
        // paired.
        DepositReturnView(state.barDepositCardAllowed, state.relay.takeIf { !state.localCard }) { state.showBarDeposit = false }
    }
    FullScreenCover(visible = state.showBarOpenTables) {
        // TableTabsContent gets two fresh remembered states of its own, next to the state's
        // sidebar and open-tables states.
        TableTabsContent(
            state.eventId, state.relay.takeIf { !state.localCard }, scope, state.showBarOpenTablesState, state.showSidebarState,
            remember { mutableStateOf(null) }, remember { mutableStateOf("") },
        )
    }
    FullScreenCover(visible = state.showStock) {
        // Back closes the stock cover instead of leaving the screen.
        BackHandler { state.showStock = false }
        StockView(state.eventId, { state.showStock = false }, true)
    }
    // The detail shows the preselected variant if it belongs to the item, and the item itself
    // otherwise. The count adds up the cart lines of that item, both as the item and as a
    // variant's parent.
    FullScreenCoverItem(state.standDetailItem) { item ->
        val shown = item.variants.firstOrNull { it.itemId == state.detailPreselectedVariantId } ?: item
        BackHandler { state.standDetailItem = null; state.detailPreselectedVariantId = null }
        MenuItemDetailView(
            shown, service.itemPrepStats[shown.itemId], service.itemPrepStats,
            state.cart.filter { it.item.itemId == shown.itemId || it.parent?.itemId == shown.itemId }.sumOf { it.quantity },
        ) { state.standDetailItem = null; state.detailPreselectedVariantId = null }
    }
    FullScreenCover(visible = state.showWalletPage) {
        WalletView(isEmployeeMode = state.cardEnabled && state.localCard) { state.showWalletPage = false }
    }
    FullScreenCover(visible = state.showStandLayout) {
        StandLayoutEditorView(onClose = { state.showStandLayout = false })
    }
    FullScreenCover(visible = state.showBarMessages) { MessagesView(state.eventId, onClose = { state.showBarMessages = false }) }
    FullScreenCover(visible = state.showBarSupport) { SupportView { state.showBarSupport = false } }
    FullScreenCover(visible = state.showLocalReceipt) {
        state.receiptOfferOrderId?.let { orderId ->
            ReceiptQRView(orderId = orderId) { state.showLocalReceipt = false; state.closeReceiptOffer() }
        }
    }
    // The receipt offer is shown only while an order is offered, the QR cover is closed and the
    // booked label is gone.
    AppSheet(visible = state.receiptOfferOrderId != null && !state.showLocalReceipt && !state.justBooked, onDismiss = { state.closeReceiptOffer() }) {
        BarReceiptOffer(
            BarReceiptOfferContent(
                orderId = state.receiptOfferOrderId ?: 0,
                receiptOnTerminal = state.receiptOnTerminal,
                receiptBusy = state.receiptBusy,
                receiptError = state.receiptError,
                hatTerminal = !state.localCard && state.relay.peerConnected,
            ),
            onShow = { state.showReceiptForCharge() },
            onClose = { state.closeReceiptOffer() },
        )
    }
    // The editor appears only while the edited id matches a cart line, so it disappears if that
    // line is removed.
    state.cart.firstOrNull { it.id == state.editingCartLineId }?.let { line ->
        CartLineDetailEditor(
            line,
            onClose = { state.editingCartLineId = null },
            onSaveNotes = { quantity, notes -> state.applyNotes(line, quantity, notes); state.editingCartLineId = null },
            onSaveVariants = { quantity, variants, notes -> state.applyVariantCombo(line, quantity, variants, notes); state.editingCartLineId = null },
        )
    }
    AppSheet(visible = state.showPickupEntry, onDismiss = { state.showPickupEntry = false }) {
        BarPickupEntry(state)
    }

    BarAlert(state.bookingAlert, "Hinweis") { state.bookingAlert = null }
    BarAlert(state.itemNotAllowedMessage, "Artikel nicht erlaubt") { state.itemNotAllowedMessage = null }
    // After OK on a pickup alert, the number entry opens again so the cashier can enter a new
    // number.
    BarAlert(state.pickupAlert, "Zettelnummer") { state.pickupAlert = null; state.openPickupEntry() }
    BarAlert(state.tapToPayUnsupportedNotice, "Tap to Pay") { state.tapToPayUnsupportedNotice = null }
    AppAlertDialog(
        visible = state.barClearCartConfirm,
        title = "Warenkorb leeren?",
        message = if (state.cartLockedByRebook) "Die angelegte Bestellung wird zurückgenommen." else "Alle Positionen werden entfernt.",
        buttons = listOf(
            AlertButton("Abbrechen", AlertButton.Role.Cancel) { state.barClearCartConfirm = false },
            AlertButton("Leeren", AlertButton.Role.Destructive) {
                state.barClearCartConfirm = false
                // Clearing empties the cart, drops the swipe selection and resets the pay state.
                // It also resets the pickup state with release set.
                state.cart = emptyList()
                state.activeSwipeLineId = null
                state.resetPayState()
                state.resetPickupState(release = true)
            },
        ),
        onDismiss = { state.barClearCartConfirm = false },
    )
    // The delete dialog shows only while the id matches a line in the cart; a line that is already
    // gone closes it.
    val deleteLine = state.cart.firstOrNull { it.id == state.barDeleteLineId }
    AppAlertDialog(
        visible = deleteLine != null,
        title = "Position entfernen?",
        message = deleteLine?.displayTitle.orEmpty(),
        buttons = listOf(
            AlertButton("Abbrechen", AlertButton.Role.Cancel) { state.barDeleteLineId = null },
            AlertButton("Entfernen", AlertButton.Role.Destructive) { deleteLine?.let { state.removeCompletely(it) }; state.barDeleteLineId = null },
        ),
        onDismiss = { state.barDeleteLineId = null },
    )
}

/**
 * Visible exactly while a message is set; OK and dismiss both clear it through onDismiss.
 */
@Composable
private fun BarAlert(message: String?, title: String, onDismiss: () -> Unit) {
    AppAlertDialog(
        visible = message != null,
        title = title,
        message = message.orEmpty(),
        buttons = listOf(AlertButton("OK") { onDismiss() }),
        onDismiss = onDismiss,
    )
}

/** The charge running on the paired terminal, from the state's relay callbacks. */
@Composable
private fun BarTerminalChargeCover(state: BarMainViewState, charge: BarCardCharge) {
    // Keyed on the status and the charge id, so a "success" status clears only the charge it
    // belongs to, through clearCardChargeAfterSetupRelay.
    LaunchedEffect(state.cardChargeStatus, charge.id) {
        if (state.cardChargeStatus == "success") state.clearCardChargeAfterSetupRelay(charge.id)
    }
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val success = state.cardChargeStatus == "success"
        SymbolIcon(
            if (charge.kind == "twint") "qrcode" else "iphone.gen3.radiowaves.left.and.right", size = 60.dp,
            tint = when {
                success -> Color.systemGreen
                state.cardChargeStatus == "failed" || state.cardChargeStatus == "cancelled" -> Color.systemRed
                else -> Color.accentColor
            },
        )
        Text(fmtChf(charge.amount), style = monospacedDigit(AppFont.system(40, FontWeight.ExtraBold)), color = Color.label)
        Text(
            if (success) "Bezahlt" else state.cardChargeStatusText(charge.kind),
            style = AppFont.title3, color = Color.secondaryLabel, textAlign = TextAlign.Center,
        )
        if (!success) {
            // Twint can be confirmed by hand once the charge is neither queued nor cancelled.
            if (charge.kind == "twint" && state.cardChargeStatus != "queued" && state.cardChargeStatus != "cancelled") {
                BarWideButton("Zahlung erhalten", Color.systemGreen, Color.White) { Haptics.success(); state.finalizeTwintReceived() }
            }
            BarWideButton("Abbrechen", Color.secondaryLabel.copy(alpha = 0.15f), Color.accentColor) { state.cancelTerminalCharge() }
        }
    }
}

/**
 * While busy, the offer shows a spinner; when the receipt is already on the terminal, it shows a
 * note; otherwise it offers a button that shows the receipt on the terminal when one is connected.
 */
@Composable
private fun BarReceiptOffer(content: BarReceiptOfferContent, onShow: () -> Unit, onClose: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Quittung zu Bestellung #${content.orderId}", style = AppFont.headline, color = Color.label)
        content.receiptError?.let { Text(it, style = AppFont.footnote, color = Color.systemRed, textAlign = TextAlign.Center) }
        when {
            content.receiptBusy -> CircularProgressIndicator()
            content.receiptOnTerminal -> Text("Die Quittung ist am Kartenterminal zu sehen.", style = AppFont.subheadline, color = Color.secondaryLabel)
            else -> BarWideButton(if (content.hatTerminal) "Am Terminal zeigen" else "Quittung zeigen", Color.accentColor, Color.White, onShow)
        }
        BarWideButton("Schliessen", Color.secondaryLabel.copy(alpha = 0.15f), Color.label, onClose)
    }
}

@Composable
private fun BarPickupEntry(state: BarMainViewState) {
    Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text("Zettelnummer", style = AppFont.title3.weight(FontWeight.Bold), color = Color.label)
        BasicTextField(
            value = state.pickupText,
            onValueChange = { text -> state.pickupText = text.filter { it.isDigit() }.take(6) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            textStyle = monospacedDigit(AppFont.system(34, FontWeight.Bold)),
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.systemGroupedBackground).padding(14.dp),
        )
        Text(state.pickupStatusText, style = AppFont.footnote, color = if (state.pickupMessage != null) Color.systemRed else Color.secondaryLabel)
        // While a check is running, further taps do nothing, so a number is not checked twice at
        // once.
        BarWideButton(if (state.pickupChecking) "Wird geprüft …" else "Prüfen", Color.accentColor, Color.White) {
            if (!state.pickupChecking) state.checkPickupNumber()
        }
    }
}

/** Burger menu of the station: orders, messages, support, terminal, deposit, stock, open tables, wallet, the stand's layout. */
@Composable
private fun BarSidebar(state: BarMainViewState, onOpenTerminal: () -> Unit) {
    val scope = rememberCoroutineScope()
    AppSheet(visible = state.showSidebar, onDismiss = { state.showSidebar = false }) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(state.station.title, style = AppFont.title2.weight(FontWeight.Bold), color = Color.label)
            // The sidebar sheet closes first, and the cover opens from a coroutine through
            // showBarOrdersAfterDelay; messages, support and stock below follow the same pattern.
            BarSidebarRow("list.bullet.rectangle", "Bestellungen") { state.showSidebar = false; scope.launch { showBarOrdersAfterDelay(state) } }
            val service = state.loginWebSocketService
            if (service.sidebarMessagesEnabled) {
                val unread = service.totalUnreadMessages
                BarSidebarRow("bubble.left.and.bubble.right", if (unread > 0) "Nachrichten ($unread)" else "Nachrichten") {
                    state.showSidebar = false; scope.launch { showBarMessagesAfterDelay(state) }
                }
            }
            if (service.sidebarSupportEnabled) BarSidebarRow("questionmark.circle", "Support") { state.showSidebar = false; scope.launch { showBarSupportAfterDelay(state) } }
            // The terminal row is hidden only on a phone with cards turned off.
            if (state.cardEnabled || !state.localCard) {
                BarSidebarRow("iphone.gen3.radiowaves.left.and.right", "Kartenterminal") { state.showSidebar = false; onOpenTerminal() }
            }
            // The deposit, open tables and wallet rows appear only when the state provides a
            // handler for them.
            state.barDepositHandler?.let { h -> BarSidebarRow("arrow.uturn.backward.circle", "Pfand") { state.showSidebar = false; h() } }
            if (state.loginWebSocketService.appStockRefillAllowed) {
                BarSidebarRow("shippingbox", "Bestand") { state.showSidebar = false; scope.launch { showStockAfterDelay(state) } }
            }
            state.barTablesHandler?.let { h -> BarSidebarRow("tablecells", "Offene Tische") { state.showSidebar = false; h() } }
            state.barWalletHandler?.let { h -> BarSidebarRow("wallet.pass", "Wertkarte") { state.showSidebar = false; h() } }
            if (state.station == BarStation.stand) {
                BarSidebarRow("square.grid.2x2", "Seiten & Artikel") { state.showSidebar = false; state.showStandLayout = true }
            }
            state.sidebarInfo?.let { Text(it, style = AppFont.footnote, color = Color.secondaryLabel) }
        }
    }
}

/**
 * A full-width tappable sidebar row: an icon and a title on a rounded background.
 */
@Composable
private fun BarSidebarRow(icon: String, title: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.secondarySystemGroupedBackground)
            .clickable(onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SymbolIcon(icon, size = 20.dp, tint = Color.accentColor)
        Text(title, style = AppFont.headline, color = Color.label)
    }
}
