/*
 * Renders a pickup board that lists order numbers in two columns, one for numbers in preparation
 * and one for numbers ready for pickup, and the settings screen that sets up such a board.
 * PickupStatusBoardView owns one DisplayRelaySocket and connects it once with the pairing. It
 * stores each incoming snapshot in state and passes it to PickupStatusColumns, which sizes the two
 * PickupStatusColumn instances from the measured space. The socket's flags hostConnected,
 * lockedByHost, disconnectedByHost and registrationRejected drive the operator strip, the
 * disconnect dialog and three full-screen overlays. Each column keeps its own displayed list,
 * which keeps departing numbers in their old slots until pruneLeaving handles them, and it tells
 * entries apart by the keys from pickupNumberEntries. PickupStatusSettingsView stands apart: it
 * shows the paired devices, a browser switch, and either a browser code or an app Aztec code.
 */
package ch.dranera.taporder

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ch.dranera.taporder.core.AlertButton
import ch.dranera.taporder.core.AppConfirmationDialog
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.KeepScreenOn
import ch.dranera.taporder.core.OnChange
import ch.dranera.taporder.core.SecureScreen
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.secondarySystemBackground
import ch.dranera.taporder.core.separator
import ch.dranera.taporder.core.systemBackground
import ch.dranera.taporder.core.systemGreen
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.systemRed
import ch.dranera.taporder.core.weight
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.launch

private const val PICKUP_STATUS_ANIMATION_MS = 250

// Abholübersicht: verbindet den Display-Socket und die Host-Loss-Überwachung, zeigt die
// Overlays und die Trennen-Bestätigung.
@Composable
fun PickupStatusBoardView(
    pairing: PickupStatusPairing,
    onClose: () -> Unit,
) {
    // The socket is remembered, so the same connection object survives recomposition; it is
    // connected in the LaunchedEffect below and handed to PickupRelayDisposable when the board
    // leaves composition.
    val socket = remember { DisplayRelaySocket() }
    // Holds the latest snapshot; until the first onStatus callback it is a default
    // PickupStatusSnapshot().
    var status by remember { mutableStateOf(PickupStatusSnapshot()) }
    // Latches to true the first time hostConnected becomes true and never resets, so the
    // connection-lost overlay stays hidden during the initial connect.
    var everConnected by remember { mutableStateOf(false) }
    // Kept as a MutableState object rather than a delegated var because attemptClose,
    // disconnectSelf and DisplayLockHintToast all receive the same state instance.
    val lockHint = remember { mutableStateOf(false) }
    // Fed every hostConnected change in the OnChange below; its exitAllowed decides whether the
    // connection-lost overlay offers a Back button.
    val hostLossWatch = remember { DisplayHostLossWatch() }
    // Trennen in der Bedienleiste → Bestätigung → zurück zur Koppelung (onClose).
    var showDisconnectConfirm by remember { mutableStateOf(false) }
    // Becomes true with the first snapshot and then stays true; until then the disconnect capsule
    // is hidden.
    var snapshotReceived by remember { mutableStateOf(false) }
    // Passed to disconnectSelf so that work can be launched from the dialog button callback, which
    // runs outside composition.
    val scope = rememberCoroutineScope()

    // Deaktiviert: System-Zurück wird hier nicht abgefangen.
    BackHandler(enabled = false) {}

    // The Box stacks its children in declaration order: board, operator strip, lock toast, then
    // the three overlays, so each later overlay draws above everything before it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.systemBackground),
        contentAlignment = Alignment.TopStart,
    ) {
        // Drawn first, so the board sits beneath the strip and all overlays.
        PickupStatusColumns(
            status = status,
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding(),
        )

        // The weight(1f) spacer below the strip takes the remaining height, which pins the strip
        // to the top of the safe area.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The capsule shows only when all three conditions hold: snapshotReceived is true,
            // lockedByHost is false and disconnectedByHost is false; a lock arriving later hides
            // it again. The long-press close goes through attemptClose with lockHint instead of
            // calling onClose directly.
            PickupStatusOperatorStrip(
                hostConnected = socket.hostConnected,
                lockedByHost = socket.lockedByHost,
                showDisconnect = snapshotReceived && !socket.lockedByHost && !socket.disconnectedByHost,
                onDisconnect = {
                    Haptics.light()
                    showDisconnectConfirm = true
                },
                onClose = { attemptClose(socket, lockHint, onClose) },
            )
            Spacer(modifier = Modifier.weight(1f))
        }

        // Declared after the strip, so the toast draws over the board and strip but under the
        // overlays.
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
        ) { PickupStatusDisconnectedOverlay(exitAllowed = hostLossWatch.exitAllowed, onExit = onClose) }

        // Declared last, so when registrationRejected is set this overlay covers the other
        // overlays even if one of them is also visible; the connection-lost overlay above already
        // excludes disconnectedByHost, so those two never stack.
        androidx.compose.animation.AnimatedVisibility(
            visible = socket.registrationRejected,
            modifier = Modifier.fillMaxSize(),
            enter = androidx.compose.animation.fadeIn(androidx.compose.animation.core.tween(200, easing = androidx.compose.animation.core.EaseInOut)),
            exit = androidx.compose.animation.fadeOut(androidx.compose.animation.core.tween(200, easing = androidx.compose.animation.core.EaseInOut)),
        ) { PickupStatusRejectedOverlay(onClose = onClose) }
    }

    // Keyed on Unit, so this runs once while the board stays composed; the status handler is
    // assigned before connect is called.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // The second callback argument is ignored; each snapshot replaces status as a whole rather
        // than being merged.
        socket.onStatus = { snapshot, _ ->
            snapshotReceived = true
            status = snapshot
        }
        // Connects in the role "display" with the pairing id and secret taken from the
        // PickupStatusPairing.
        socket.connect(pairing.pairing, "display", pairing.secret)
    }
    // Vom Host gesperrt → Dialog schliessen.
    OnChange(socket.lockedByHost) { locked ->
        if (locked) showDisconnectConfirm = false
    }
    // The destructive button hands the disconnect to disconnectSelf; the cancel button has no
    // action of its own, and dismissing only clears the flag.
    AppConfirmationDialog(
        visible = showDisconnectConfirm,
        title = "Verbindung trennen?",
        message = "Dieser Bildschirm zeigt danach keine Abholnummern mehr. Zum erneuten Koppeln den Code der Ausgabe scannen.",
        buttons = listOf(
            AlertButton("Trennen", role = AlertButton.Role.Destructive) {
                // Receives the same socket, lockHint, coroutine scope and onClose as the rest of
                // the board.
                disconnectSelf(socket, lockHint, scope, onClose)
            },
            AlertButton("Abbrechen", role = AlertButton.Role.Cancel),
        ),
        onDismiss = {
            showDisconnectConfirm = false
        },
    )
    KeepScreenOn()
    // Erste Verbindung merken: erst danach gilt ein Verlust als Verbindungsverlust.
    // Zugleich die Host-Loss-Überwachung aktualisieren.
    OnChange(socket.hostConnected) { connected ->
        if (connected) everConnected = true
        // Unlike everConnected, which only latches on true, the watch receives every transition in
        // both directions.
        hostLossWatch.update(connected)
    }
    // Keyed on Unit, so PickupRelayDisposable is created once and serves as the effect's dispose
    // result when the board leaves composition.
    DisposableEffect(Unit) { PickupRelayDisposable(socket, hostLossWatch) }
}

/**
 * Top row of the board. A weighted spacer pushes the optional disconnect capsule and the host dot
 * to the trailing edge, and a long press of minimumDuration 1.2 anywhere on the row calls onClose.
 */
@Composable
fun PickupStatusOperatorStrip(
    hostConnected: Boolean,
    lockedByHost: Boolean = false,
    showDisconnect: Boolean = false,
    onDisconnect: () -> Unit = {},
    onClose: () -> Unit
) {
    // The dot fades over 200 ms between green and the secondary label colour at half its own
    // alpha.
    val dotColor by animateColorAsState(
        targetValue = if (hostConnected) Color.systemGreen
                      else Color.secondaryLabel.copy(alpha = Color.secondaryLabel.alpha * 0.5f),
        animationSpec = tween(200, easing = EaseInOut),
        label = "hostDot"
    )

    // heightIn keeps the row at least 36 dp tall, so the long-press area stays usable when the
    // capsule is hidden.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 36.dp)
            // Closing the strip requires a long press.
            .displayLongPressGesture(minimumDuration = 1.2, action = { onClose() }),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Absorbs all free width so the capsule and dot sit at the end of the row.
        Spacer(Modifier.weight(1f))

        if (showDisconnect) {
            // The capsule is drawn at 80 % opacity with 4 dp of vertical padding.
            Box(
                modifier = Modifier
                    .padding(vertical = 4.dp)
                    .alpha(0.8f),
                contentAlignment = Alignment.TopStart
            ) {
                // loading is fixed to false here, so the capsule always shows its idle form.
                CardTerminalDisconnectCapsule(
                    title = "Verbindung trennen",
                    icon = "link.badge.minus",
                    loading = false,
                    accessibilityLabel = "Verbindung trennen",
                    action = onDisconnect
                )
            }
        }

        // An 8 dp circle inset 14 dp from the trailing edge; its colour comes from the animated
        // dotColor.
        Box(
            modifier = Modifier
                .padding(end = 14.dp)
                .size(8.dp)
                .clip(CircleShape)
                .background(dotColor)
        )
    }
}

/**
 * Full-screen notice for when the host ended the pairing; its only exit is the button, which calls
 * onClose.
 */
@Composable
fun PickupStatusDisconnectedByHostOverlay(onClose: () -> Unit) {
    // Full-screen scrim with the message centered on top.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // At 0.92 alpha the scrim nearly hides the board; it has no safe-drawing padding, so it
        // also covers the system bar areas.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.92f))
                .pointerInput(Unit) { })
        // Only the message layer is inset by safeDrawingPadding, so the text and button stay clear
        // of bars and cutouts.
        Box(modifier = Modifier.fillMaxSize().safeDrawingPadding(), contentAlignment = Alignment.Center) {
            Column(
                modifier = Modifier.padding(32.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                SymbolIcon("xmark.circle.fill", size = 60.dp, tint = Color.systemOrange)
                Text(
                    "Verbindung getrennt",
                    color = Color.White,
                    style = AppFont.title2.weight(FontWeight.Bold),
                )
                Text(
                    "Die Ausgabe hat die Kopplung beendet. Zum erneuten Verbinden den Code an der Ausgabe neu scannen.",
                    color = Color.White.copy(alpha = 0.75f),
                    style = AppFont.headline,
                    textAlign = TextAlign.Center,
                )
                Button(
                    onClick = { onClose() },
                    modifier = Modifier.padding(top = 6.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(contentColor = Color.White, containerColor = Color.accentColor),
                ) { Text("Zurück zur Startseite", style = AppFont.headline.weight(FontWeight.SemiBold)) }
            }
        }
    }
}

/**
 * Overlay shown while the host connection is lost after having existed once. Its lighter 0.55
 * scrim leaves the board faintly visible, and a Back button appears only when exitAllowed is true.
 */
@Composable
fun PickupStatusDisconnectedOverlay(
    exitAllowed: Boolean = false,
    onExit: () -> Unit = {},
) {
    Box(
        Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.55f))
                .pointerInput(Unit) {
                    detectTapGestures {
                        // Consumes taps so they don't reach the board beneath.
                    }
                },
        )
        Box(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding(),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // No progress value is given, so the indicator spins indeterminately for as long
                // as the overlay is visible.
                CircularProgressIndicator(
                    modifier = Modifier.size(36.dp),
                    color = Color.White,
                    strokeWidth = 3.dp,
                )
                Text(
                    "Verbindung zur Ausgabe unterbrochen …",
                    color = Color.White,
                    style = AppFont.title3.weight(FontWeight.SemiBold),
                )
                // Fades the Back button in or out over 200 ms whenever exitAllowed changes,
                // without closing the overlay.
                AnimatedVisibility(
                    visible = exitAllowed,
                    enter = fadeIn(tween(200, easing = EaseInOut)),
                    exit = fadeOut(tween(200, easing = EaseInOut)),
                ) {
                    Button(
                        onClick = { onExit() },
                        modifier = Modifier.padding(top = 6.dp),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.accentColor,
                            contentColor = Color.White,
                        ),
                    ) {
                        Text("Zurück")
                    }
                }
            }
        }
    }
}

/**
 * Full-screen notice for a rejected registration; the OK button calls onClose.
 */
@Composable
fun PickupStatusRejectedOverlay(onClose: () -> Unit) {
    Box(Modifier.fillMaxSize()) {
        // Dimmed backdrop that swallows touches to the content beneath
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = .92f))
                .pointerInput(Unit) {
                    detectTapGestures {}
                },
        )
        Box(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding(),
            contentAlignment = Alignment.Center,
        ) {
            // The same 32 dp padding and 14 dp spacing as the host-disconnect overlay, so the two
            // notices line up.
            Column(
                Modifier.padding(32.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                SymbolIcon("xmark.octagon.fill", tint = Color.systemRed, size = 60.dp)
                Text("Kopplung abgelehnt", color = Color.White, style = AppFont.title2.weight(FontWeight.Bold))
                Text(
                    "Bitte den Code an der Ausgabe erneut scannen.",
                    color = Color.White.copy(alpha = .75f),
                    style = AppFont.headline,
                    textAlign = TextAlign.Center,
                )
                Button(
                    onClick = { onClose() },
                    modifier = Modifier.padding(top = 6.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.accentColor, contentColor = Color.White),
                    shape = RoundedCornerShape(8.dp),
                ) { Text("OK") }
            }
        }
    }
}

/**
 * BoxWithConstraints measures the space left after the caller's modifier, for example after
 * safe-drawing padding, and exposes it to the content as maxWidth and maxHeight.
 */
@Composable
fun PickupStatusColumns(status: PickupStatusSnapshot, modifier: Modifier = Modifier) {
    BoxWithConstraints(modifier) { PickupStatusColumnsContent(status) }
}

@Composable
private fun BoxWithConstraintsScope.PickupStatusColumnsContent(
    snapshot: PickupStatusSnapshot,
) {
    // All sizes below come from the measured space, so the layout rescales whenever the
    // constraints change.
    val boxWidth = maxWidth
    val boxHeight = maxHeight
    // The preparing column gets a fixed 42 % of the width; the ready column takes the rest through
    // weight(1f).
    val preparingWidth = boxWidth * 0.42f
    // 3.5 % of the width clamped to 20..40: 800 dp gives 28, 400 dp gives 14 and is raised to 20,
    // 1200 dp gives 42 and is capped at 40.
    val scaleFactor = max(20f, min(boxWidth.value * 0.035f, 40f))
    // 2.2 times the scale factor, used as the header height in dp; with a factor of 28 the header
    // is 61.6 dp tall.
    val iconSize = scaleFactor * 2.2f

    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The preparing column is not emphasised, which selects its empty-state text and is passed
        // to the number-font calculation.
        PickupStatusColumn(
            title = "In Zubereitung",
            icon = "flame.fill",
            numbers = snapshot.preparing,
            tint = Color.systemOrange,
            emphasis = false,
            size = DpSize(preparingWidth, boxHeight),
            headerFont = scaleFactor,
            headerHeight = iconSize,
            modifier = Modifier
                .width(preparingWidth)
                .fillMaxHeight(),
        )

        // A 1 dp divider that runs the full height between the columns.
        Box(
            modifier = Modifier
                .width(1.dp)
                .fillMaxHeight()
                .background(Color.separator),
        )

        // The DpSize given for font sizing is 58 % of the width, while the laid-out width comes
        // from weight(1f), which is what remains after the 42 % column and the 1 dp divider. The
        // tint is a fixed RGB green rather than Color.systemGreen.
        PickupStatusColumn(
            title = "Abholbereit",
            icon = "checkmark.circle.fill",
            numbers = snapshot.ready,
            tint = Color(0.13f, 0.68f, 0.31f),
            emphasis = true,
            size = DpSize(boxWidth * 0.58f, boxHeight),
            headerFont = scaleFactor,
            headerHeight = iconSize,
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
        )
    }
}

// Repeated numbers get a running index so every entry id stays unique.
fun pickupNumberEntries(numbers: List<Int>): List<PickupNumberEntry> {
    // Counts how often each number has appeared so far in this list.
    val seen = mutableMapOf<Int, Int>()
    // For [5, 7, 5] the keys are "5#0", "7#0" and "5#1"; an empty list gives no entries. A key
    // stays the same as long as the number keeps its occurrence rank.
    return numbers.map { number ->
        val index = seen[number] ?: 0
        seen[number] = index + 1
        PickupNumberEntry(key = "$number#$index", n = number)
    }
}

// Eine Spalte der Abholtafel: Kopf mit Symbol und Titel, darunter die
// Abholnummern, die beim Ändern der Liste animiert erscheinen und verschwinden.
@Composable
fun PickupStatusColumn(
    title: String,
    icon: String,
    numbers: List<Int>,
    tint: Color,
    emphasis: Boolean,
    size: DpSize,
    headerFont: Float,
    headerHeight: Float,
    modifier: Modifier = Modifier,
) {
    // The target size comes from PickupStatusColumns.numberFont for the current count, size and
    // emphasis, and is animated over 250 ms; the State object itself is handed to PickupGridItem.
    val numberFontState = animateFloatAsState(
        targetValue = PickupStatusColumns.numberFont(numbers.size, size, emphasis),
        animationSpec = tween(250, easing = EaseInOut),
        label = "numberFont",
    )
    val numberFont by numberFontState
    val scope = rememberCoroutineScope()
    // Initialised from the first numbers only; later changes reach shown solely through the
    // LaunchedEffect below.
    val shownState = remember { mutableStateOf(pickupNumberEntries(numbers)) }
    var shown by shownState
    // Maps each departing entry key to the generation of the batch in which it started leaving;
    // this state is shared with pruneLeaving and PickupGridItem.
    val leavingState = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    var leaving by leavingState
    // Incremented once per batch of newly departing entries, so each prune job carries its own
    // generation number.
    var leaveGeneration by remember { mutableStateOf(0) }
    // Seeded with the keys present at first composition and passed to both pruneLeaving and
    // PickupGridItem.
    val appeared = remember { pickupNumberEntries(numbers).mapTo(HashSet()) { it.key } }

    // Restarts on every new numbers list, cancelling the previous run; prune jobs are launched in
    // the remembered scope, so a restart does not cancel them.
    LaunchedEffect(numbers) {
        // Neue Nummern erscheinen sofort; verschwundene bleiben an ihrer bisherigen Stelle.
        val target = pickupNumberEntries(numbers)
        val targetKeys = target.mapTo(HashSet()) { it.key }
        // Entries on screen that are missing from the new list, including entries that were
        // already leaving.
        val leavingEntries = shown.filterNot { it.key in targetKeys }

        val merged = target.toMutableList()
        for (entry in leavingEntries) {
            // Each departing entry returns to its old index, capped at the list end. For shown [3,
            // 5, 8] and new numbers [3, 8], 5#0 goes back to index 1, giving [3, 5, 8]. For shown
            // [3, 5] and an empty list, 3 goes to 0 and 5 to 1.
            merged.add(shown.indexOf(entry).coerceAtMost(merged.size), entry)
        }
        shown = merged
        // A number that came back is in targetKeys, so its key leaves the map and it shows as a
        // normal entry again.
        leaving = leaving.filterKeys { it !in targetKeys }

        // Verschwundene Zahlen bleiben kurz stehen, statt sofort aus dem
        // Raster zu verschwinden.
        val newLeaving = leavingEntries.filterNot { leaving.containsKey(it.key) }
        if (newLeaving.isNotEmpty()) {
            leaveGeneration += 1
            val generation = leaveGeneration
            leaving = leaving + newLeaving.associate { it.key to generation }
            // Runs outside the effect's own coroutine and receives the states themselves, so it
            // works on current values rather than on this run's snapshot.
            scope.launch {
                pruneLeaving(newLeaving, appeared, generation, leavingState, shownState)
            }
        }
    }

    // The header row and the grid or empty text stack from the top; the grid or spacers take the
    // height left below the header.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Kopf mit Symbol und Titel.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(tint.copy(alpha = 0.1f))
                .height(headerHeight.dp)
                .padding(horizontal = 22.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SymbolIcon(icon, size = headerFont.dp, tint = tint)
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = tint,
                autoSize = TextAutoSize.StepBased((0.7f * headerFont).sp, headerFont.sp, 0.5.sp),
                maxLines = 1,
                style = AppFont.system(headerFont, FontWeight.ExtraBold),
            )
        }

        // Checks shown rather than numbers, so the grid stays while departing entries are still
        // listed.
        if (shown.isEmpty()) {
            // Leere Spalte: Hinweistext mittig zwischen zwei Abstandhaltern.
            Spacer(modifier = Modifier.weight(1f))
            // The emphasised ready column and the preparing column show different empty messages.
            Text(
                text = if (emphasis) "Noch nichts abholbereit" else "Keine offenen Bestellungen",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                color = Color.secondaryLabel,
                textAlign = TextAlign.Center,
                style = AppFont.title3,
            )
            Spacer(modifier = Modifier.weight(1f))
        } else {
            // Die Spaltenbreite des Rasters folgt der animierten Zahlengröße.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = (numberFont * 1.9f).dp),
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentPadding = PaddingValues(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Items are keyed by the unique entry key, so each item keeps its identity when
                // entries move. The grid's minimum cell width is 1.9 times the animated number
                // font.
                itemsIndexed(items = shown, key = { _, entry -> entry.key }) { index, _ ->
                    PickupGridItem(shown, index, appeared, this@Column, leavingState, emphasis, tint, numberFontState)
                }
            }
        }
    }
}

/**
 * Aztec-Payload für den Abholstatus-Bildschirm, gebaut von [PickupStatusPairing].
 */
fun pickupStatusAztecPayload(eventId: Int, pairingId: String, secret: String): String =
    PickupStatusPairing.codePayload(eventId, pairingId, secret)

/**
 * Einrichtung eines Abholstatus-Bildschirms dieses Events: Geräteliste,
 * Browser-Schalter und der Code für Browser oder App.
 */
@Composable
fun PickupStatusSettingsView(
    eventId: Int,
    relay: DisplayRelaySocket,
    browserEnabled: MutableState<Boolean>,
    pairingId: String,
    secret: String,
    onClose: () -> Unit,
) {
    // Here system back closes the settings screen, whereas the board leaves its BackHandler
    // disabled.
    BackHandler(onBack = onClose)
    SecureScreen()

    // Built from pairingId and secret as query values on every composition; it is not remembered.
    val statusUrl = "https://app.pickup-board.example/status.php?p=$pairingId&s=$secret"
    // Der Payload hängt nur von Event und Pairing ab.
    val aztecPayload = remember(eventId, pairingId, secret) {
        // Recomputed only when eventId, pairingId or secret changes.
        pickupStatusAztecPayload(eventId, pairingId, secret)
    }
    // 240 dp when the screen is at least 600 dp wide, otherwise 180 dp; a 411 dp wide phone gets
    // 180.
    val qrSize = (if (LocalConfiguration.current.screenWidthDp >= 600) 240 else 180).dp

    Column(Modifier.fillMaxSize().background(Color.systemBackground)) {
        // The header band gets the panel background and status-bar padding, so it extends under
        // the status bar.
        Box(Modifier.fillMaxWidth().background(Color.appPanelBackground).statusBarsPadding()) {
            SidebarPageHeader("Statusbildschirm", onClose)
        }
        // weight(1f) gives the scrolling area all the height below the header;
        // navigationBarsPadding is applied inside the scroll padding.
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(20.dp),
            modifier = Modifier.fillMaxWidth().weight(1f)
                .verticalScroll(rememberScrollState()).padding(18.dp).navigationBarsPadding(),
        ) {
            // Lists the paired devices, with singular and plural labels passed in.
            DisplayDevicesSection(relay, "Bildschirm", "Bildschirme")
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                    .background(Color.secondarySystemBackground).padding(horizontal = 14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The toggle writes browserEnabled, and the branch below reads it, so flipping the
                // switch swaps the code card on the next composition.
                DisplayBrowserToggleRow(browserEnabled,
                    "Zeigt einen QR-Code, mit dem fast jedes Gerät – auch ein Fernseher oder " +
                        "Smart-TV – den Bestellstatus im Browser öffnen kann – ohne App.")
            }
            // Exactly one card is shown: the browser link code when enabled, otherwise the app
            // card with the Aztec payload, both at qrSize.
            if (browserEnabled.value) {
                DisplayBrowserCodeCard(
                    url = statusUrl,
                    size = qrSize,
                    description = "QR-Code scannen oder den Link auf dem Fernseher, " +
                        "Smart-TV-Browser oder einem Tablet ohne App öffnen. Auch die App erkennt " +
                        "diesen Code.",
                )
            } else {
                // App: Code mit dem Aztec-Payload.
                DisplayAppCodeCard(payload = aztecPayload, size = qrSize)
            }
            // The last section of the scrolling column.
            PairingProtectionSection()
        }
    }
}
