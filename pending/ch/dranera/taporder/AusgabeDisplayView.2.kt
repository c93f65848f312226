package ch.dranera.taporder

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.EaseInOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import ch.dranera.taporder.core.AlertButton
import ch.dranera.taporder.core.AppConfirmationDialog
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.KeepScreenOn
import ch.dranera.taporder.core.OnChange
import ch.dranera.taporder.core.systemBackground

@Composable
fun AusgabeDisplayView(pairing: AusgabeDisplayPairing, onClose: () -> Unit) {
    val socket = remember { DisplayRelaySocket() }
    val orders = remember { mutableStateOf<List<DisplayOrder>>(listOf()) }
    var title by remember { mutableStateOf("Ausgabe") }
    var everConnected by remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf<DisplayOrder?>(null) }
    // Latched to the tapped ticket so the sheet body survives the dismiss
    // animation after `selected` clears.
    val sheetOrder = remember { mutableStateOf<DisplayOrder?>(null) }

    // Runs after every composition but copies only a non-null selection, so sheetOrder keeps the
    // last tapped ticket while the sheet fades out.
    SideEffect {
        selected.value?.let { sheetOrder.value = it }
    }

    val showLockHint = remember { mutableStateOf(false) }
    val hostLoss = remember { DisplayHostLossWatch() }
    // Shown when the disconnect button in the header is tapped.
    var showDisconnectConfirm by remember { mutableStateOf(false) }
    // Stays true once set, so a later empty snapshot still counts as received.
    var snapshotReceived by remember { mutableStateOf(false) }
    val unpaidPrompt = remember { mutableStateOf<DisplayOrder?>(null) }
    val scope = rememberCoroutineScope()

    // BACK is always consumed: it only clears an open selection and never
    // navigates away.
    BackHandler {
        if (selected.value != null) selected.value = null
    }

    Box(Modifier.fillMaxSize().background(Color.systemBackground)) {
        Column(
            Modifier.fillMaxSize().safeDrawingPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            val dispTitle = title
            // Header controls stay hidden until the first snapshot arrives, and while the host has
            // locked or ended the session.
            val showDispHeader = snapshotReceived && !socket.lockedByHost && !socket.disconnectedByHost
            AusgabeDisplayHeader(
                dispTitle,
                showDispHeader,
                { Haptics.light(); showDisconnectConfirm = true },
                { attemptClose(socket, showLockHint, onClose) },
            )
            if (orders.value.isEmpty()) {
                AusgabeDisplayEmptyState(Modifier.fillMaxWidth().weight(1f))
            } else {
                // The grid gets the measured free height and width, after the header, to size its
                // tiles.
                BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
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
            AusgabeDisplaySelectedSheet(sheetOrder, socket, selected, unpaidPrompt, orders)
        }

        unpaidPrompt.value?.let { order ->
            UnpaidHandoverOverlay(
                UnpaidHandoverRequest(order.orderNumber, order.table) {},
                { handOverUnpaid(order, socket, orders, selected, unpaidPrompt) },
                { unpaidPrompt.value = null },
                confirmLabel = "Ausliefern",
            )
        }

        // Later children of the Box draw on top, so a host disconnect covers the sheet and the
        // unpaid prompt, and a rejected registration covers everything.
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
            AusgabeDisplayDisconnectedOverlay(hostLoss.exitAllowed, onClose)
        }

        AnimatedVisibility(
            visible = socket.registrationRejected,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(tween(200, easing = EaseInOut)),
            exit = fadeOut(tween(200, easing = EaseInOut)),
        ) {
            // The limit variant shows the host-reported count; every other rejection uses the
            // overlay's default text.
            if (socket.displayLimitReached) {
                AusgabeDisplayRejectedOverlay(
                    onClose,
                    "Höchstzahl erreicht",
                    "An dieser Ausgabe sind schon " + socket.displayLimitText +
                        " Anzeige-Geräte gekoppelt. Sobald dort ein Gerät getrennt wird, verbindet sich dieses Gerät von selbst.",
                )
            } else {
                AusgabeDisplayRejectedOverlay(onClose)
            }
        }
    }

    LaunchedEffect(Unit) {
        // The callback is assigned before `connect` below, so it is already in place when the
        // connection starts. An empty title from the host keeps the previous one, which starts as
        // "Ausgabe".
        socket.onOrders = { incoming, newTitle ->
            snapshotReceived = true
            orders.value = incoming
            if (newTitle.isNotEmpty()) title = newTitle
            // Drop the selection and the unpaid prompt once their ticket
            // is no longer part of the snapshot.
            val current = selected.value
            if (current != null && incoming.none { it.id == current.id }) {
                // Also hides the sheet, because AnimatedVisibility follows `selected`.
                selected.value = null
            }
            val prompt = unpaidPrompt.value
            if (prompt != null) {
                val fresh = incoming.firstOrNull { it.id == prompt.id }
                // A `paid` of null keeps the prompt open; only an explicit true, a vanished ticket
                // or the host no longer sending unpaid notices closes it.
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

    AppConfirmationDialog(
        showDisconnectConfirm,
        "Verbindung trennen?",
        "Dieses Gerät zeigt danach keine fertigen Bestellungen mehr. Zum erneuten Koppeln den Code der Ausgabe scannen.",
        listOf(
            AlertButton("Trennen", AlertButton.Role.Destructive) {
                disconnectSelf(socket, showLockHint, scope, onClose)
            },
            AlertButton("Abbrechen", AlertButton.Role.Cancel),
        ),
    ) { showDisconnectConfirm = false }

    KeepScreenOn()

    // The watch gets every change of hostConnected, including losses, so exitAllowed can follow
    // how long the host has been gone.
    OnChange(socket.hostConnected) { connected ->
        if (connected) everConnected = true
        hostLoss.update(connected)
    }

    // Keyed to Unit, so this runs once when the view leaves composition: it stops the watch before
    // closing the socket.
    DisposableEffect(Unit) {
        onDispose {
            hostLoss.cancel()
            socket.disconnect()
        }
    }
}
