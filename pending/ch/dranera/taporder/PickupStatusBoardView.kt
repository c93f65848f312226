package ch.dranera.taporder

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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

private const val PICKUP_STATUS_ANIMATION_MS = 250

// Abholübersicht: verbindet den Display-Socket und die Host-Loss-Überwachung, zeigt die
// Overlays und die Trennen-Bestätigung.
@Composable
fun PickupStatusBoardView(
    pairing: PickupStatusPairing,
    onClose: () -> Unit,
) {
    val socket = remember { DisplayRelaySocket() }
    var status by remember { mutableStateOf(PickupStatusSnapshot()) }
    var everConnected by remember { mutableStateOf(false) }
    val lockHint = remember { mutableStateOf(false) }
    val hostLossWatch = remember { DisplayHostLossWatch() }
    // Trennen in der Bedienleiste → Bestätigung → zurück zur Koppelung (onClose).
    var showDisconnectConfirm by remember { mutableStateOf(false) }
    // This is never reset in this view. After the first snapshot it stays true for the view's
    // lifetime.
    var snapshotReceived by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Deaktiviert: System-Zurück wird hier nicht abgefangen.
    BackHandler(enabled = false) {}

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.systemBackground),
        contentAlignment = Alignment.TopStart,
    ) {
        // The columns are drawn first and sit under the strip, the toast and the overlays.
        PickupStatusColumns(
            status = status,
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding(),
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            PickupStatusOperatorStrip(
                hostConnected = socket.hostConnected,
                lockedByHost = socket.lockedByHost,
                snapshotReady = snapshotReceived && !socket.lockedByHost && !socket.disconnectedByHost,
                onLock = {
                    Haptics.light()
                    showDisconnectConfirm = true
                },
                onClose = { attemptClose(socket, lockHint, onClose) },
            )
            Spacer(modifier = Modifier.weight(1f))
        }

        // The toast is placed after the strip and before the overlays, so an overlay hides it.
        DisplayLockHintToast(lockHint)

        // Vom Host getrennt.
        androidx.compose.animation.AnimatedVisibility(
            visible = socket.disconnectedByHost,
            modifier = Modifier.fillMaxSize(),
            enter = androidx.compose.animation.fadeIn(androidx.compose.animation.core.tween(200, easing = androidx.compose.animation.core.EaseInOut)),
            exit = androidx.compose.animation.fadeOut(androidx.compose.animation.core.tween(200, easing = androidx.compose.animation.core.EaseInOut)),
        ) { PickupStatusDisconnectedByHostOverlay(onClose = onClose) }

        // Host-Verbindungsverlust nach bereits bestehender Verbindung.
        androidx.compose.animation.AnimatedVisibility(
            visible = !socket.disconnectedByHost && everConnected && !socket.hostConnected,
            modifier = Modifier.fillMaxSize(),
            enter = androidx.compose.animation.fadeIn(androidx.compose.animation.core.tween(200, easing = androidx.compose.animation.core.EaseInOut)),
            exit = androidx.compose.animation.fadeOut(androidx.compose.animation.core.tween(200, easing = androidx.compose.animation.core.EaseInOut)),
        ) { PickupStatusDisconnectedOverlay(exitAllowed = hostLossWatch.exitAllowed, onClose = onClose) }

        // Box draws later children above earlier ones, so a rejected registration covers the
        // columns, the strip and both disconnect overlays.
        androidx.compose.animation.AnimatedVisibility(
            visible = socket.registrationRejected,
            modifier = Modifier.fillMaxSize(),
            enter = androidx.compose.animation.fadeIn(androidx.compose.animation.core.tween(200, easing = androidx.compose.animation.core.EaseInOut)),
            exit = androidx.compose.animation.fadeOut(androidx.compose.animation.core.tween(200, easing = androidx.compose.animation.core.EaseInOut)),
        ) { PickupStatusRejectedOverlay(onClose = onClose) }
    }

    androidx.compose.runtime.LaunchedEffect(Unit) {
        // The status callback is set before connecting so that the first snapshot after connecting
        // is not missed. With the Unit key, this runs once while the view stays in composition.
        socket.onStatus = { snapshot, _ ->
            snapshotReceived = true
            status = snapshot
        }
        socket.connect(pairing.pairing, "display", pairing.secret)
    }
    // Vom Host gesperrt → Dialog schliessen.
    OnChange(socket.lockedByHost) { locked ->
        if (locked) showDisconnectConfirm = false
    }
    AppConfirmationDialog(
        visible = showDisconnectConfirm,
        title = "Verbindung trennen?",
        message = "Dieser Bildschirm zeigt danach keine Abholnummern mehr. Zum erneuten Koppeln den Code der Ausgabe scannen.",
        buttons = listOf(
            AlertButton("Trennen", role = AlertButton.Role.Destructive) {
                // The scope is passed on so the disconnect can still run after the dialog closes.
                disconnectSelf(socket, lockHint, scope, onClose)
            },
            AlertButton("Abbrechen", role = AlertButton.Role.Cancel),
        ),
        onDismiss = {
            showDisconnectConfirm = false
        },
    )
    // The display stays awake for as long as this view is shown.
    KeepScreenOn()
    // Erste Verbindung merken: erst danach gilt ein Verlust als Verbindungsverlust.
    // Zugleich die Host-Loss-Überwachung aktualisieren.
    OnChange(socket.hostConnected) { connected ->
        if (connected) everConnected = true
        hostLossWatch.update(connected)
    }
    // When the view leaves composition, the socket and the host-loss watch are released together.
    // The socket is created inside remember, so each entry into composition gets its own socket.
    DisposableEffect(Unit) {
        onDispose {
            onDisposeSocket(socket, hostLossWatch)
        }
    }
}
