/*
 * Runs the dispatch display screen of a paired device. It connects a relay socket as a display,
 * keeps the latest order snapshot the socket delivers, and lays the orders out as a grid of cards
 * that fills the screen. Tapping a card opens a full-screen modal. Delivering sends the order id
 * to the host and removes the card locally; when the host asks for it, unpaid orders first need a
 * confirmation. Socket flags drive stacked overlays for host loss, host disconnect and rejected
 * registration, and a toast appears when close or disconnect is refused because the host has
 * locked the device.
 */
package ch.dranera.taporder

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ch.dranera.taporder.core.AlertButton
import ch.dranera.taporder.core.AppConfirmationDialog
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.KeepScreenOn
import ch.dranera.taporder.core.OnChange
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.secondarySystemGroupedBackground
import ch.dranera.taporder.core.systemBackground
import ch.dranera.taporder.core.systemGreen
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.systemRed
import ch.dranera.taporder.core.systemTeal
import ch.dranera.taporder.core.tertiarySystemFill
import ch.dranera.taporder.core.ultraThinMaterial
import ch.dranera.taporder.core.weight
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Ausgabe-Monitor: zeigt Bons als Karten an.
 */
object AusgabeDisplayView {
    // Columns chosen by item count, limited by how many cards of the minimum width fit.
    fun columnCount(n: Int, width: Dp): Int {
        // Zero or one order yields one column; every path returns at least 1, so callers can
        // divide by the result.
        if (n <= 1) return 1
        // Preferred columns by count alone: 4 orders as 2×2, 10 to 12 orders in 4 columns, 13 or
        // more in 5.
        val byCount = when {
            n == 2 -> 2
            n == 3 -> 3
            n == 4 -> 2
            n == 5 || n == 6 || n == 7 || n == 8 || n == 9 -> 3
            n in 10..12 -> 4
            else -> 5
        }
        val minCardWidth = 320f
        // How many 320 dp cards fit across: 1000 dp gives 3, anything under 640 dp gives 1. With 7
        // orders on 1000 dp the result is min(3, 3, 7) = 3.
        val maxByWidth = max(1, (width.value / minCardWidth).toInt())
        return max(1, min(byCount, min(maxByWidth, n)))
    }

    /** Begrenzt [v] auf den Bereich [lo]..[hi]. */
    fun clamp(v: Float, lo: Float, hi: Float): Float = min(max(v, lo), hi)
}

/**
 * Each piece of state below lives for as long as this screen does. The socket callback and the
 * helper functions further down receive the MutableState objects and write to them directly.
 */
@Composable
fun AusgabeDisplayView(pairing: AusgabeDisplayPairing, onClose: () -> Unit) {
    // Remembered so that recomposition keeps the same connection.
    val socket = remember { DisplayRelaySocket() }
    // Replaced wholesale by each snapshot and trimmed locally when an order is delivered.
    val orders = remember { mutableStateOf<List<DisplayOrder>>(listOf()) }
    var title by remember { mutableStateOf("Ausgabe") }
    // Set once the host has been connected; until then a missing host shows no lost-connection
    // overlay.
    var everConnected by remember { mutableStateOf(false) }
    // The order whose modal is open; null hides the modal.
    val selected = remember { mutableStateOf<DisplayOrder?>(null) }
    // Latched to the tapped ticket so the sheet body survives the dismiss
    // animation after `selected` clears.
    val sheetOrder = remember { mutableStateOf<DisplayOrder?>(null) }

    // Runs after composition, so sheetOrder lags one frame behind a new selection. The panel reads
    // selected first, so that lag doesn't show.
    SideEffect {
        selected.value?.let { sheetOrder.value = it }
    }

    // Triggers DisplayLockHintToast, which resets it to false after 2.5 seconds.
    val showLockHint = remember { mutableStateOf(false) }
    val hostLoss = remember { DisplayHostLossWatch() }
    // Shown when the disconnect button in the header is tapped.
    var showDisconnectConfirm by remember { mutableStateOf(false) }
    // Stays false until the first snapshot arrives; the disconnect button waits for it.
    var snapshotReceived by remember { mutableStateOf(false) }
    // Order waiting for confirmation that it may be handed over unpaid; a non-null value shows the
    // overlay.
    val unpaidPrompt = remember { mutableStateOf<DisplayOrder?>(null) }
    val scope = rememberCoroutineScope()

    // BACK is always consumed: it only clears an open selection and never
    // navigates away.
    BackHandler {
        if (selected.value != null) selected.value = null
    }

    // Later children of this Box draw on top, in this order: grid, toast, modal, unpaid prompt,
    // then the host-disconnect, host-loss and rejected overlays. A rejected registration therefore
    // covers everything else.
    Box(Modifier.fillMaxSize().background(Color.systemBackground)) {
        Column(
            Modifier.fillMaxSize().safeDrawingPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            val dispTitle = title
            // The disconnect button appears only after a snapshot has arrived, and only while the
            // host has neither locked nor dropped this display.
            val showDispHeader = snapshotReceived && !socket.lockedByHost && !socket.disconnectedByHost
            // The header's close action goes through attemptClose, so while the host holds a lock
            // it shows the hint toast instead of closing.
            AusgabeDisplayHeader(
                dispTitle,
                showDispHeader,
                { Haptics.light(); showDisconnectConfirm = true },
                { attemptClose(socket, showLockHint, onClose) },
            )
            // An empty snapshot and the state before any snapshot both show the placeholder, which
            // is also why the grid only ever receives a non-empty list.
            if (orders.value.isEmpty()) {
                AusgabeDisplayEmptyState(Modifier.fillMaxWidth().weight(1f))
            } else {
                BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
                    // maxWidth and maxHeight are the space left under the header; the grid sizes
                    // its cards from them.
                    AusgabeDisplayFillingGrid(orders.value, maxWidth, maxHeight) { order ->
                        Haptics.light()
                        selected.value = order
                    }
                }
            }
        }
        DisplayLockHintToast(showLockHint)

        AnimatedVisibility(
            visible = selected.value != null,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(tween(120, easing = EaseOut)),
            exit = fadeOut(tween(120, easing = EaseOut)),
        ) {
            // Reads selected and falls back to sheetOrder, so the modal keeps its content during
            // the 120 ms fade-out.
            orderDeliverPanel(sheetOrder, socket, selected, unpaidPrompt, orders, this)
        }

        // Drawn above the modal. Confirming delivers through the same path as a direct delivery;
        // cancelling only clears the prompt.
        unpaidPrompt.value?.let { order ->
            UnpaidHandoverOverlay(
                UnpaidHandoverRequest(order.orderNumber, order.table) {},
                { deliverAction(order, socket, orders, selected, unpaidPrompt) },
                { unpaidPrompt.value = null },
                confirmLabel = "Ausliefern",
            )
        }

        // The host ended the pairing: this overlay depends on that flag alone and offers only a
        // close button.
        AnimatedVisibility(
            visible = socket.disconnectedByHost,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(tween(200, easing = EaseInOut)),
            exit = fadeOut(tween(200, easing = EaseInOut)),
        ) {
            AusgabeDisplayDisconnectedByHostOverlay(onClose)
        }

        // Host lost after a connection existed (and not ended by the host).
        AnimatedVisibility(
            visible = !socket.disconnectedByHost && everConnected && !socket.hostConnected,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(tween(200, easing = EaseInOut)),
            exit = fadeOut(tween(200, easing = EaseInOut)),
        ) {
            // exitAllowed comes from the host-loss watch, which receives every change of
            // hostConnected below.
            AusgabeDisplayDisconnectedOverlay(hostLoss.exitAllowed, onClose)
        }

        // Registration refused by the relay. A full display limit gets its own title and a text
        // naming the limit; any other refusal uses the default texts.
        AnimatedVisibility(
            visible = socket.registrationRejected,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(tween(200, easing = EaseInOut)),
            exit = fadeOut(tween(200, easing = EaseInOut)),
        ) {
            if (socket.displayLimitReached) {
                AusgabeDisplayRejectedOverlay(
                    onClose,
                    "Höchstzahl erreicht",
                    "An dieser Ausgabe sind schon " + socket.effectiveDisplayLimit +
                        " Anzeige-Geräte gekoppelt. Sobald dort ein Gerät getrennt wird, verbindet sich dieses Gerät von selbst.",
                )
            } else {
                AusgabeDisplayRejectedOverlay(onClose)
            }
        }
    }

    // Keyed to Unit, so the handler is installed and connect is called once per screen. The
    // handler is set before connect, so it is in place for the first snapshot.
    LaunchedEffect(Unit) {
        socket.onOrders = { incoming, newTitle ->
            snapshotReceived = true
            orders.value = incoming
            if (newTitle.isNotEmpty()) title = newTitle
            // Drop the selection and the unpaid prompt once their ticket
            // is no longer part of the snapshot.
            val current = selected.value
            if (current != null && incoming.none { it.id == current.id }) {
                selected.value = null
            }
            val prompt = unpaidPrompt.value
            if (prompt != null) {
                // Looked up in the new snapshot so that the paid flag reflects the host's latest
                // state.
                val fresh = incoming.firstOrNull { it.id == prompt.id }
                // The prompt closes when the order is gone, is now marked paid, or the host no
                // longer asks for unpaid notices; a paid value of false or null keeps it open.
                if (fresh == null || fresh.paid == true || !socket.unpaidNoticeByHost) {
                    unpaidPrompt.value = null
                }
            }
        }
        // Connect to the relay as soon as the view appears.
        socket.connect(pairing.pairing, "display", pairing.secret)
    }

    // A host lock closes an open disconnect prompt.
    OnChange(socket.lockedByHost) { locked ->
        if (locked) showDisconnectConfirm = false
    }

    // Opened by the header's disconnect button; the trailing lambda resets the flag on dismissal.
    AppConfirmationDialog(
        showDisconnectConfirm,
        "Verbindung trennen?",
        "Dieses Gerät zeigt danach keine fertigen Bestellungen mehr. Zum erneuten Koppeln den Code der Ausgabe scannen.",
        listOf(
            AlertButton("Trennen", AlertButton.Role.Destructive) {
                // A host lock still wins after confirmation: disconnectSelf then shows the toast
                // and stays connected.
                disconnectSelf(socket, showLockHint, scope, onClose)
            },
            AlertButton("Abbrechen", AlertButton.Role.Cancel),
        ),
    ) { showDisconnectConfirm = false }

    KeepScreenOn()

    // everConnected is only ever set to true here, so after a later loss the lost-connection
    // overlay can still appear.
    OnChange(socket.hostConnected) { connected ->
        if (connected) everConnected = true
        hostLoss.update(connected)
    }

    // Keyed to Unit, so this runs once when the view leaves composition: it closes the socket and
    // stops the watch.
    DisposableEffect(Unit) { DisplayDisposeEffect(socket, hostLoss) }
}

// ---- Helpers ----
private fun readOrders(ordersState: MutableState<List<DisplayOrder>>): List<DisplayOrder> {
    return ordersState.value
}

private fun readTitle(titleState: MutableState<String>): String {
    return titleState.value
}

private fun readFlagA(flagState: MutableState<Boolean>): Boolean {
    return flagState.value
}

private fun writeFlagA(flagState: MutableState<Boolean>, value: Boolean) {
    flagState.value = value
}

private fun readFlagB(flagState: MutableState<Boolean>): Boolean {
    return flagState.value
}

private fun writeFlagB(flagState: MutableState<Boolean>, value: Boolean) {
    flagState.value = value
}

private fun readFlagC(flagState: MutableState<Boolean>): Boolean {
    return flagState.value
}

private fun writeFlagC(flagState: MutableState<Boolean>, value: Boolean) {
    flagState.value = value
}

private fun readOrderA(orderState: MutableState<DisplayOrder?>): DisplayOrder? {
    return orderState.value
}

private fun readOrderB(orderState: MutableState<DisplayOrder?>): DisplayOrder? {
    return orderState.value
}

private fun writeOrders(ordersState: MutableState<List<DisplayOrder>>, value: List<DisplayOrder>) {
    ordersState.value = value
}

private fun writeOrderA(orderState: MutableState<DisplayOrder?>, value: DisplayOrder?) {
    orderState.value = value
}

private fun writeOrderB(orderState: MutableState<DisplayOrder?>, value: DisplayOrder?) {
    orderState.value = value
}

/**
 * Delivers optimistically. The order leaves the local list at once instead of waiting for the
 * host's next snapshot, and both the modal and the unpaid prompt close. For orders [A, B, C],
 * delivering B leaves [A, C] until a snapshot replaces the list.
 */
private fun sendDeliver(
    ds: DisplayRelaySocket,
    orders: MutableState<List<DisplayOrder>>,
    selected: MutableState<DisplayOrder?>,
    pendingUnpaid: MutableState<DisplayOrder?>,
    order: DisplayOrder,
) {
    Haptics.success()
    // No reply is awaited; if the host still lists the order, the next snapshot puts the card
    // back.
    ds.sendDeliver(order.id)
    writeOrders(orders, readOrders(orders).filter { it.id != order.id })
    writeOrderA(selected, null)
    writeOrderB(pendingUnpaid, null)
}

/**
 * Ends this display's pairing unless the host has locked it; in that case only the warning haptic
 * and the hint toast occur. Otherwise the leave message is sent, and 300 ms later the socket is
 * stopped and the screen dismissed. The coroutine runs in the screen's scope, so it is cancelled
 * if the screen leaves composition first.
 */
internal fun disconnectSelf(
    ds: DisplayRelaySocket,
    locked: MutableState<Boolean>,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
) {
    if (ds.lockedByHost) {
        Haptics.warning()
        writeFlagA(locked, true)
        return
    }
    Haptics.warning()
    ds.leaveAsDisplay()
    scope.launch {
        delay(300)
        ds.stop()
        onDismiss()
    }
}

/**
 * Close request from the header. While the host has locked the display it is blocked with the hint
 * toast; otherwise it dismisses straight away without sending a leave message.
 */
internal fun attemptClose(
    ds: DisplayRelaySocket,
    locked: MutableState<Boolean>,
    onDismiss: () -> Unit,
) {
    if (ds.lockedByHost) {
        Haptics.warning()
        writeFlagA(locked, true)
        return
    }
    onDismiss()
}

/**
 * Content of the modal layer; it renders nothing once neither the selection nor the latched sheet
 * order is set. If the order's paid flag is exactly false and the host asks for unpaid notices,
 * delivering opens the unpaid prompt instead of sending. A paid value of true or null delivers
 * directly.
 */
@Composable
private fun orderDeliverPanel(
    remembered: MutableState<DisplayOrder?>,
    ds: DisplayRelaySocket,
    selected: MutableState<DisplayOrder?>,
    pendingUnpaid: MutableState<DisplayOrder?>,
    orders: MutableState<List<DisplayOrder>>,
    visibilityScope: AnimatedVisibilityScope,
) {
    val readA = readOrderA(selected) ?: remembered.value
    if (readA == null) return
    val order = readA
    AusgabeDeliverModal(
        order = order,
        onCancel = {
            writeOrderA(selected, null)
        },
        onDeliver = {
            if (order.paid == false && ds.unpaidNoticeByHost) {
                // The modal stays open under the prompt because selected is left untouched.
                Haptics.warning()
                writeOrderB(pendingUnpaid, order)
            } else {
                sendDeliver(ds, orders, selected, pendingUnpaid, order)
            }
        },
    )
}

/**
 * Confirm path of the unpaid prompt. It shares sendDeliver with the direct path, so both clear the
 * same state.
 */
private fun deliverAction(
    order: DisplayOrder,
    ds: DisplayRelaySocket,
    orders: MutableState<List<DisplayOrder>>,
    selected: MutableState<DisplayOrder?>,
    pendingUnpaid: MutableState<DisplayOrder?>,
) {
    sendDeliver(ds, orders, selected, pendingUnpaid, order)
}

// Runs [action] once a press has been held for [minimumDuration] seconds.
@Composable
fun Modifier.displayLongPressGesture(minimumDuration: Double, action: () -> Unit): Modifier {
    // Holds the latest action, so a recomposed caller's new lambda is used without rebuilding the
    // pointer handler.
    val current = rememberUpdatedState(action)
    // The remembered State object keeps its identity, so the handler is rebuilt only when
    // minimumDuration changes.
    val key = remember(minimumDuration, current) {
        PointerInputEventHandler {
            awaitEachGesture {
                // requireUnconsumed = false lets a long press start even over a child that already
                // consumed the down event.
                awaitFirstDown(requireUnconsumed = false)
                var released = false
                // With 0.8 s the window is 800 ms. Lifting or cancelling within it sets released;
                // the timeout leaves it false.
                withTimeoutOrNull((minimumDuration * 1000).toLong()) {
                    waitForUpOrCancellation()
                    released = true
                }
                if (!released) {
                    // Fires as soon as the time is up, while the finger is still down;
                    // awaitEachGesture starts the next gesture only after all pointers are lifted.
                    current.value()
                }
            }
        }
    }
    // Both keys restart the pointer input whenever either one changes.
    return pointerInput(minimumDuration, key)
}

/**
 * Title bar with an optional disconnect capsule. Holding anywhere on the bar for 0.8 s triggers
 * onClose; a tap does not close.
 */
@Composable
fun AusgabeDisplayHeader(
    title: String,
    showDisconnect: Boolean = false,
    onDisconnect: () -> Unit = {},
    onClose: () -> Unit,
) {
    // Wrapped per onClose instance; displayLongPressGesture always invokes the latest one.
    val longPressAction = remember(onClose) { { onClose() } }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.ultraThinMaterial)
            .displayLongPressGesture(minimumDuration = 0.8, action = longPressAction)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            style = AppFont.title2.weight(FontWeight.ExtraBold),
        )
        Spacer(Modifier.weight(1f))
        if (showDisconnect) {
            CardTerminalDisconnectCapsule(
                accessibilityLabel = "Verbindung trennen",
                icon = "link.badge.minus",
                filled = false,
                accessibilityHint = "Verbindung trennen",
                action = onDisconnect,
            )
        }
    }
}

/**
 * Placeholder that fills the space under the header; equal weighted spacers center the icon and
 * text vertically.
 */
@Composable
fun AusgabeDisplayEmptyState(modifier: androidx.compose.ui.Modifier = androidx.compose.ui.Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.weight(1f))
        SymbolIcon(
            "checkmark.seal",
            size = 64.dp,
            tint = Color.systemGreen
        )
        Text(
            text = "Aktuell keine fertigen Bestellungen",
            color = Color.secondaryLabel,
            style = AppFont.title2
        )
        Spacer(Modifier.weight(1f))
    }
}

/**
 * Lays out orders row by row in a fixed column count and pads the last row with spacers, so every
 * card has the same size. The caller passes only a non-empty list, so rowCount is at least 1.
 * Cards shrink to fill the space until they would fall below 170 dp; from then on they keep 170 dp
 * and the column scrolls.
 */
@Composable
fun AusgabeDisplayFillingGrid(orders: List<DisplayOrder>, width: Dp, height: Dp, onSelect: (DisplayOrder) -> Unit) {
    val itemCount = orders.size
    val horizontalPadding = 16.dp
    val spacing = 14.dp
    val columnCount = AusgabeDisplayView.columnCount(itemCount, width)
    // 7 orders in 3 columns give ceil(7/3) = 3 rows.
    val rowCount = ceil(itemCount.toDouble() / columnCount).toInt()
    // 16 dp of padding is removed on both sides, plus one 14 dp gap between columns: 1000 dp wide
    // with 3 columns gives (1000 − 32 − 28) / 3 ≈ 313 dp.
    val cardWidth = (width - (horizontalPadding * 2) - (spacing * (columnCount - 1))) / columnCount
    // The same 16 dp of padding applies at top and bottom. 600 dp high with 3 rows gives (600 − 32
    // − 28) / 3 = 180 dp, which is kept; 560 dp would give about 167 dp and switch to scrolling at
    // 170 dp.
    val rawCardHeight = (height - (horizontalPadding * 2) - (spacing * kotlin.math.max(0, rowCount - 1))) / rowCount
    val minimumTileHeight = 170.dp
    // Tiles that would get too small keep the minimum height and the grid scrolls instead.
    val shouldScroll = rawCardHeight < minimumTileHeight
    val cardHeight = if (shouldScroll) minimumTileHeight else rawCardHeight

    // In scrolling mode the column fills only the width, so it can grow past the viewport;
    // otherwise it fills the given box exactly.
    Column(
        modifier = (if (shouldScroll) Modifier.fillMaxWidth().verticalScroll(rememberScrollState()) else Modifier.fillMaxSize())
            .padding(horizontalPadding),
        verticalArrangement = Arrangement.spacedBy(spacing),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        for (row in 0 until rowCount) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(spacing),
                verticalAlignment = Alignment.Top
            ) {
                for (column in 0 until columnCount) {
                    // Row-major index: with 3 columns, row 2 column 1 is order 7.
                    val index = row * columnCount + column
                    if (index < itemCount) {
                        val order = orders[index]
                        AusgabeDisplayOrderCard(
                            order,
                            cardWidth,
                            cardHeight,
                            Modifier
                                .size(cardWidth, cardHeight)
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null
                                ) { onSelect(order) }
                        )
                    } else {
                        // Fills the empty slots of the last row so its cards line up under the
                        // columns above.
                        Spacer(Modifier.size(cardWidth, cardHeight))
                    }
                }
            }
        }
    }
}

/** Summe der Mengen aller Positionen eines Bons. */
internal fun DisplayOrder.totalQuantity(): Int = items.sumOf { it.quantity }

/** Karte eines Bons: Sektor, Tisch, Positionen und Bedienername. */
@Composable
fun AusgabeDisplayOrderCard(
    order: DisplayOrder,
    cellWidth: Dp,
    cellHeight: Dp,
    modifier: Modifier = Modifier,
) {
    // Schriftgrößen und Abstände aus der Zellgröße ableiten und begrenzen.
    val company = AusgabeDisplayView.clamp(minOf(cellHeight.value * 0.22f, cellWidth.value * 0.26f), 30f, 130f)
    // A 313 × 180 dp cell gives company = min(39.6, 81.4) = 39.6. Items come to 16.6, raised to
    // 17; sector 11.9, raised to 14; time 10.3, raised to 13.
    val items = AusgabeDisplayView.clamp(company * 0.42f, 17f, 52f)
    val sectorSize = AusgabeDisplayView.clamp(company * 0.30f, 14f, 40f)
    val timeSize = AusgabeDisplayView.clamp(company * 0.26f, 13f, 34f)
    // Padding follows the height only: 180 dp gives 10.8, raised to 12.
    val pad = AusgabeDisplayView.clamp(cellHeight.value * 0.06f, 12f, 28f)
    val card = RoundedCornerShape(18.dp)
    // The modifier from the grid fixes the size and the click; fillMaxSize then fills exactly that
    // cell.
    Column(
        modifier
            .fillMaxSize()
            .clip(card)
            .background(Color.secondarySystemGroupedBackground)
            .border(1.5.dp, Color.systemGreen.copy(alpha = 0.5f), card)
            .padding(all = pad.dp),
        verticalArrangement = Arrangement.spacedBy(AusgabeDisplayView.clamp(cellHeight.value * 0.03f, 6f, 16f).dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Sector text is trimmed; a null, empty or whitespace-only value drops the line entirely.
        val sector = order.sector?.trim()
        if (!sector.isNullOrEmpty()) {
            Text(
                sector,
                color = Color.secondaryLabel,
                autoSize = TextAutoSize.StepBased(
                    minFontSize = (sectorSize * 0.6f).sp,
                    maxFontSize = sectorSize.sp,
                    stepSize = 0.5.sp,
                ),
                maxLines = 1,
                style = AppFont.system(sectorSize, FontWeight.Bold),
            )
        }
        // A missing table shows "Bestellung"; auto size may shrink it to 40 % of company to keep
        // it on one line.
        Text(
            order.table ?: "Bestellung",
            color = Color.systemGreen,
            // Tischname bleibt optisch dominant.
            autoSize = TextAutoSize.StepBased(
                minFontSize = (company * 0.40f).sp,
                maxFontSize = company.sp,
                stepSize = 1.sp,
            ),
            maxLines = 1,
            style = AppFont.system(company, FontWeight.ExtraBold),
        )
        Column(
            Modifier,
            verticalArrangement = Arrangement.spacedBy(AusgabeDisplayView.clamp(items * 0.14f, 3f, 10f).dp),
            horizontalAlignment = Alignment.Start
        ) {
            for (line in order.items) {
                Row(
                    Modifier,
                    // Menge | Label.
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Quantity and line text align on their first baseline, so different font
                    // sizes still sit on one line.
                    Text(
                        "${line.quantity}×",
                        modifier = Modifier.alignByBaseline(),
                        color = Color.secondaryLabel,
                        style = AppFont.system(items, FontWeight.Bold),
                    )
                    // fill = false lets long names wrap within the remaining width without
                    // stretching short ones.
                    AusgabeDisplayLineText(
                        line,
                        items,
                        Modifier.alignByBaseline().then(Modifier.weight(1f, fill = false)),
                    )
                }
            }
        }
        // Pushes the employee row to the bottom of the card.
        Spacer(Modifier.weight(1f))
        val employee = order.employeeName?.trim()
        if (!employee.isNullOrEmpty()) {
            Row(
                Modifier, horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                SymbolIcon("person.fill", size = timeSize.dp, tint = Color.secondaryLabel)
                Text(
                    employee,
                    color = Color.secondaryLabel,
                    // Lange Namen werden verkleinert statt abgeschnitten.
                    autoSize = TextAutoSize.StepBased(
                        minFontSize = (timeSize * 0.7f).sp,
                        maxFontSize = timeSize.sp,
                        stepSize = 0.5.sp,
                    ),
                    maxLines = 1,
                    style = AppFont.system(timeSize),
                )
            }
        }
    }
}

/**
 * Full-screen modal for one order. A dim backdrop cancels on tap, and a centered card takes 90 % ×
 * 88 % of the safe area, holding the order, its lines in a scrolling list, and cancel and deliver
 * buttons. Sizes scale with the card as on the grid cards, but with larger limits.
 */
@Composable
internal fun AusgabeDeliverModal(
    order: DisplayOrder,
    onCancel: () -> Unit,
    onDeliver: () -> Unit,
) {
    Box(modifier = Modifier.fillMaxSize()) {
        val modalInteractionSource = remember { MutableInteractionSource() }
        // Drawn first, so the card above it is hit first; taps outside the card land here and
        // cancel.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.5f))
                .clickable(
                    interactionSource = modalInteractionSource,
                    indication = null,
                    onClick = onCancel,
                ),
        )
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize().safeDrawingPadding(),
            contentAlignment = Alignment.Center,
        ) {
            val modalWidth = maxWidth * 0.9f
            val modalHeight = maxHeight * 0.88f
            // For a 1000 × 800 dp safe area the card is 900 × 704 dp, so base = min(105.6, 144) =
            // 105.6, line text 44.4 and button text 29.6.
            val base = AusgabeDisplayView.clamp(minOf(modalHeight.value * 0.15f, modalWidth.value * 0.16f), 48f, 170f)
            val lineSize = AusgabeDisplayView.clamp(base * 0.42f, 24f, 64f)
            val secondarySize = AusgabeDisplayView.clamp(base * 0.30f, 20f, 48f)
            val metaSize = AusgabeDisplayView.clamp(base * 0.26f, 18f, 40f)
            val buttonTextSize = AusgabeDisplayView.clamp(base * 0.28f, 20f, 40f)
            val modalCorner = RoundedCornerShape(26.dp)
            val buttonCorner = RoundedCornerShape(16.dp)
            val buttonPadding = AusgabeDisplayView.clamp(buttonTextSize * 0.7f, 16f, 34f)
            Column(
                modifier = Modifier
                    .size(modalWidth, modalHeight)
                    .shadow(
                        elevation = 30.dp,
                        shape = modalCorner,
                        ambientColor = Color.Black.copy(alpha = 0.28f),
                        spotColor = Color.Black.copy(alpha = 0.28f),
                    )
                    .clip(modalCorner)
                    .background(Color.systemBackground)
                    // Keeps taps on the card from reaching the dismissing backdrop
                    .pointerInput(Unit) {
                        awaitPointerEventScope {
                            while (true) {
                                awaitPointerEvent()
                            }
                        }
                    }
                    .padding(AusgabeDisplayView.clamp(modalWidth.value * 0.05f, 20f, 44f).dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                val sector = order.sector?.trim()
                if (!sector.isNullOrEmpty()) {
                    Text(
                        text = sector,
                        color = Color.secondaryLabel,
                        style = AppFont.system(size = secondarySize, weight = FontWeight.Bold),
                    )
                }
                Text(
                    text = order.table ?: "Bestellung",
                    style = AppFont.system(size = base, weight = FontWeight.ExtraBold),
                    color = Color.systemGreen,
                    autoSize = TextAutoSize.StepBased(
                        minFontSize = (base * 0.4f).sp,
                        maxFontSize = base.sp,
                        stepSize = 1.sp,
                    ),
                    maxLines = 1,
                )
                // Only the line list scrolls. It takes the remaining weight, so table, sector,
                // employee and buttons stay in place.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    order.items.forEach { line ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Text(
                                text = "${line.quantity}\u00d7",
                                style = AppFont.system(size = lineSize, weight = FontWeight.Bold),
                                color = Color.secondaryLabel,
                                modifier = Modifier.alignByBaseline(),
                            )
                            AusgabeDisplayLineText(
                                line = line,
                                primarySize = lineSize,
                                modifier = Modifier.alignByBaseline().weight(1f, fill = false),
                            )
                        }
                    }
                }
                val employeeName = order.employeeName?.trim()
                if (!employeeName.isNullOrEmpty()) {
                    Row(
                        modifier = Modifier.padding(top = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        SymbolIcon(
                            name = "person.fill",
                            size = metaSize.dp,
                            tint = Color.secondaryLabel,
                        )
                        Text(
                            text = employeeName,
                            color = Color.secondaryLabel,
                            style = AppFont.system(size = metaSize),
                        )
                    }
                }
                // Both buttons share the width equally; with indication set to null there is no
                // ripple.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(buttonCorner)
                            .background(Color.tertiarySystemFill)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = onCancel,
                            )
                            .padding(vertical = buttonPadding.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "Abbrechen",
                            color = Color.label,
                            style = AppFont.system(size = buttonTextSize, weight = FontWeight.SemiBold),
                            textAlign = TextAlign.Center,
                        )
                    }
                    // onDeliver decides between delivering and the unpaid prompt; the modal only
                    // reports the tap.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(buttonCorner)
                            .background(Color.systemGreen)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = onDeliver,
                            )
                            .padding(vertical = buttonPadding.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "Ausliefern",
                            color = Color.White,
                            style = AppFont.system(size = buttonTextSize, weight = FontWeight.Bold),
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Renders one order line. The name takes up to two lines, with "#" option numbers highlighted in
 * orange; an optional deposit label follows on one shrinking line, then an optional comment in
 * orange italics. Shared by the grid cards and the delivery modal, which pass their own primary
 * size.
 */
@Composable
fun AusgabeDisplayLineText(
    line: DisplayLine,
    primarySize: Float,
    modifier: Modifier = Modifier,
) {
    // Option numbers like "#12" that are not glued to a preceding letter or digit
    val numberRegex = remember { Regex("""(?<![\p{L}\p{N}])#\d+""") }
    // A blank name falls back to "Produkt" before matching.
    val primary = line.name.ifBlank { "Produkt" }
    // "Pizza #3" matches "#3"; "A#3" does not, since the "#" follows a letter.
    val numberMatches = numberRegex.findAll(primary).toList()
    // Any match switches the name to ExtraBold; names without a match stay Bold.
    val hasOptionNumber = numberMatches.isNotEmpty()
    val hasComment = line.comment?.isNotBlank() == true
    // A null, empty or whitespace-only deposit label shows no second line.
    val dep = line.depositLabel?.trim().orEmpty()
    // Name with the deposit label and the comment below it, the label shrinking to fit one line
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (numberMatches.isNotEmpty()) {
            val highlighted = buildAnnotatedString {
                // Copies the text between matches unstyled and each match in orange. For "Pizza #3
                // extra", "#3" spans 6..7, so "Pizza " is copied, "#3" is styled, the cursor moves
                // to 8 and " extra" follows.
                var cursor = 0
                numberMatches.forEach { match ->
                    append(primary.substring(cursor, match.range.first))
                    withStyle(SpanStyle(color = Color.systemOrange)) {
                        append(match.value)
                    }
                    cursor = match.range.last + 1
                }
                // Skipped when the name ends in a match, because the cursor then equals the
                // length.
                if (cursor < primary.length) {
                    append(primary.substring(cursor))
                }
            }
            Text(
                text = highlighted,
                style = AppFont.system(
                    size = primarySize,
                    weight = if (hasOptionNumber) FontWeight.ExtraBold else FontWeight.Bold,
                ),
                color = Color.label,
                maxLines = 2,
            )
        } else {
            Text(
                text = primary,
                style = AppFont.system(
                    size = primarySize,
                    weight = if (hasOptionNumber) FontWeight.ExtraBold else FontWeight.Bold,
                ),
                color = Color.label,
                maxLines = 2,
            )
        }
        if (dep.isNotEmpty()) {
            // Scales with the name: 17 gives 10.5, raised to 12; 44.4 gives 27.5.
            val depSp = AusgabeDisplayView.clamp(primarySize * 0.62f, 12f, 34f)
            Text(
                text = dep,
                autoSize = TextAutoSize.StepBased(
                    minFontSize = (depSp * 0.7f).sp,
                    maxFontSize = depSp.sp,
                    stepSize = 0.5f.sp,
                ),
                color = Color.systemTeal,
                maxLines = 1,
                style = AppFont.system(depSp, FontWeight.Medium),
            )
        }
        // Shown only for non-blank comments, at no less than 13: a primary size of 17 gives 13
        // rather than 10.2.
        if (hasComment) {
            Text(
                text = line.comment.orEmpty(),
                color = Color.systemOrange,
                style = AppFont.system(
                    size = maxOf(13f, primarySize * 0.6f),
                    weight = FontWeight.Bold,
                ).copy(fontStyle = FontStyle.Italic),
                maxLines = 2,
            )
        }
    }
}

// Full-screen overlay shown while the display is disconnected: dims the screen,
// shows a reconnect spinner and, if allowed, an exit button.
@Composable
fun AusgabeDisplayDisconnectedOverlay(exitAllowed: Boolean = false, onExit: () -> Unit = {}) {
    // Stays over the screen while the host is lost. The spinner and text are static; this overlay
    // runs no reconnect logic itself.
    Box(modifier = Modifier.fillMaxSize()) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.92f))
                .pointerInput(Unit) { /* verschluckt alle Touches */ }
        )
        Box(modifier = Modifier.fillMaxSize().safeDrawingPadding(),
            contentAlignment = Alignment.Center) {
            Column(
                modifier = Modifier.padding(32.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                SymbolIcon(name = "wifi.exclamationmark", size = 60.dp, tint = Color.systemOrange)
                val style = AppFont.title2.weight(FontWeight.Bold)
                androidx.compose.material3.Text(text = "Verbindung zur Ausgabe unterbrochen",
                    color = Color.White, textAlign = TextAlign.Center, style = style)
                androidx.compose.foundation.layout.Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                    androidx.compose.material3.Text(text = "Wird wieder verbunden …",
                        color = Color.White.copy(alpha = 0.75f),
                        style = AppFont.headline)
                }
                // The exit button fades in only when the caller allows leaving.
                AnimatedVisibility(visible = exitAllowed, enter = fadeIn(animationSpec = tween(200, easing = EaseInOut)), exit = fadeOut(animationSpec = tween(200, easing = EaseInOut))) {
                    Button(onClick = { onExit() }, modifier = Modifier.padding(top = 6.dp), shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color.accentColor, contentColor = Color.White), content = { Text("Beenden") })
                }
            }
        }
    }
}

/**
 * Overlay for a refused registration. The default title and message ask for a rescan; the caller
 * passes a limit-specific text when the display limit is reached.
 */
@Composable
fun AusgabeDisplayRejectedOverlay(
    onClose: () -> Unit,
    title: String = "Kopplung abgelehnt",
    message: String = "Bitte den Code an der Ausgabe erneut scannen.",
) {
    Box(Modifier.fillMaxSize(), Alignment.TopStart) {
        // Blockiert alles darunter
        Box(
            Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.92f))
                .pointerInput(Unit) { detectTapGestures { } },
        )
        Box(Modifier.fillMaxSize().safeDrawingPadding(), contentAlignment = Alignment.Center) {
            Column(
                modifier = Modifier.padding(32.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                SymbolIcon("xmark.octagon.fill", tint = Color.systemRed, size = 60.dp)
                Text(title, style = AppFont.title2.weight(FontWeight.Bold), color = Color.White)
                Text(
                    message, style = AppFont.headline, color = Color.White.copy(alpha = 0.75f),
                    textAlign = TextAlign.Center,
                )
                // Closing is the only way out; the backdrop's tap detector takes taps and does
                // nothing with them.
                Button(
                    onClick = { onClose() },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.accentColor, contentColor = Color.White,
                    ),
                    shape = RoundedCornerShape(8.dp),
                    modifier = Modifier.padding(top = 6.dp),
                ) { Text("Schliessen") }
            }
        }
    }
}

/** Slide-down toast shown while [isPresented] is true; it hides itself after 2.5 seconds. */
@Composable
internal fun DisplayLockHintToast(
    isPresented: MutableState<Boolean>
) {
    // Keyed on the flag, so a true value starts the 2.5 s timer. Setting it true again while it is
    // already true keeps the running timer instead of restarting it.
    LaunchedEffect(isPresented.value) {
        // Turning the flag false cancels a running timer through the key change, and the new run
        // ends here.
        if (!isPresented.value) return@LaunchedEffect
        delay(2500)
        isPresented.value = false
    }

    // Fills the safe area and pushes the toast to the top with a weighted spacer.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The toast slides in from the top edge and fades in, and leaves the same way.
        AnimatedVisibility(
            visible = isPresented.value,
            enter = slideInVertically(
                animationSpec = tween(durationMillis = 200, easing = EaseInOut),
                initialOffsetY = { -it }
            ) + fadeIn(animationSpec = tween(durationMillis = 200, easing = EaseInOut)),
            exit = slideOutVertically(
                animationSpec = tween(durationMillis = 200, easing = EaseInOut),
                targetOffsetY = { -it }
            ) + fadeOut(animationSpec = tween(durationMillis = 200, easing = EaseInOut))
        ) {
            Text(
                text = DisplayLockHintToast.text,
                style = MaterialTheme.typography.titleMedium.copy(
                    fontWeight = FontWeight.SemiBold
                ),
                textAlign = TextAlign.Center,
                color = Color.White,
                modifier = Modifier
                    .widthIn(max = 720.dp)
                    .background(Color.Black.copy(alpha = 0.8f))
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            )
        }
        Spacer(modifier = Modifier.weight(1f))
    }
}

// Overlay that tells the user the connection was ended by the host, and
// offers a button to close it.
@Composable
fun AusgabeDisplayDisconnectedByHostOverlay(onClose: () -> Unit) {
    // Static overlay with a fixed message; the close button is its only action.
    Box(modifier = Modifier.fillMaxSize()) {
        // Dimmed backdrop that absorbs touches
        Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.92f)).pointerInput(Unit) { })
        Box(
            modifier = Modifier.fillMaxSize().safeDrawingPadding(),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier.padding(32.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                SymbolIcon("xmark.circle.fill", tint = Color.systemOrange, size = 60.dp)
                Text("Verbindung getrennt", color = Color.White, style = AppFont.title2.weight(FontWeight.Bold))
                Text(
                    "Die Ausgabe hat die Kopplung beendet. Zum erneuten Verbinden den Code an der Ausgabe neu scannen.",
                    color = Color.White.copy(alpha = 0.75f),
                    style = AppFont.headline,
                    textAlign = TextAlign.Center
                )
                Button(
                    onClick = { onClose() },
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.accentColor, contentColor = Color.White),
                    modifier = Modifier.padding(top = 6.dp)
                ) { Text("Schliessen") }
            }
        }
    }
}
