/*
 * Drives the phone's screen while it works as card terminal. One CardTerminalViewState holds
 * everything; it is built once per pairing with its own new BarRelaySocket. The composable picks a
 * single screen from that state in a fixed priority: error, pairing confirmation, connecting,
 * TWINT QR, card prompt, Wertkarte scan, link scan, receipt, and finally the idle overview. Entry
 * starts the state and schedules dimming, and leaving runs CardTerminalDisposer. The Box then
 * layers, in drawing order, the disconnect capsule, lock hint, photo capture and dim cover above
 * the main column.
 */
package ch.dranera.taporder

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import ch.dranera.taporder.core.AlertButton
import ch.dranera.taporder.core.AppAlertDialog
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.KeepScreenOn
import ch.dranera.taporder.core.LocalActivity
import ch.dranera.taporder.core.OnChange
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.fmtChf
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.monospacedDigit
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.systemBackground
import ch.dranera.taporder.core.systemGreen
import ch.dranera.taporder.core.systemRed
import ch.dranera.taporder.core.weight

/**
 * This phone as card terminal of one or more stations, opened after scanning a station's
 * `bar_terminal_pair` code: confirms the pairing, then takes the stations' card and TWINT
 * charges, Wertkarte scans and photos, and shows their receipts, one request at a time.
 */
@Composable
fun CardTerminalView(pairing: BarTerminalPairing, onClose: () -> Unit) {
    val context = LocalContext.current
    val activity = LocalActivity.current
    // The remembered state captures its onClose lambda only once. Reading through
    // rememberUpdatedState makes that lambda call whichever onClose the caller passed most
    // recently.
    val currentOnClose by rememberUpdatedState(onClose)
    // Keyed on pairing: a new pairing object builds a new state with a new relay socket, while
    // plain recompositions reuse the existing one.
    val state = remember(pairing) {
        CardTerminalViewState(pairing, BarRelaySocket(), context, activity, onClose = { currentOnClose() })
    }
    KeepScreenOn()
    // Runs once per state, and scheduleDim is called only after start returns.
    LaunchedEffect(state) {
        state.start()
        state.scheduleDim()
    }
    // Cleanup goes to CardTerminalDisposer, which receives the activity as well as the state.
    DisposableEffect(state) { CardTerminalDisposer(state, activity) }
    // The relay's station list (terminal_stations): new stations hear what this phone can do.
    OnChange(state.relay.linkedStations) { stations -> state.stationsChanged(stations.map { it.pairing }) }
    // Back never closes directly. With lockDisconnect it only shows the lock hint; otherwise it
    // asks for confirmation. The capsule at the top applies the same rule.
    BackHandler { if (state.lockDisconnect) state.showLockHint() else state.showDisconnectConfirm = true }

    // Dark colours follow the state's applied terminal theme; the system setting is not read here.
    val dark = state.appliedTheme == TerminalColorScheme.dark
    val background = if (dark) Color.Black else Color.systemBackground
    val foreground = if (dark) Color.White else Color.label

    Box(
        Modifier.fillMaxSize().background(background)
            // Any touch wakes a dimmed screen and restarts the dim timer; nothing is consumed.
            .pointerInput(state) {
                awaitPointerEventScope {
                    while (true) {
                        // The Initial pass runs before the children's handlers, so a tap that a
                        // button or the scanner acts on also calls wake.
                        awaitPointerEvent(PointerEventPass.Initial)
                        state.wake()
                    }
                }
            },
    ) {
        Column(
            Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically),
        ) {
            // Copying the state values into local vals lets the when below smart-cast them to
            // non-null.
            val error = state.registerError
            val confirmName = state.confirmEventName
            val amount = state.activeChargeAmount
            val twint = state.twintQR
            val receipt = state.receiptURL
            // Branch order is the priority. A pending charge hides a scan request, either scanner
            // hides a receipt, and an error hides everything.
            when {
                error != null -> {
                    SymbolIcon("xmark.octagon.fill", size = 56.dp, tint = Color.systemRed)
                    Text(error, style = AppFont.title3, color = foreground, textAlign = TextAlign.Center)
                    // Leaving after an error stops the relay and closes straight away, without the
                    // disconnect confirmation.
                    TerminalButton("Schliessen", Color.accentColor) { state.relay.stop(); onClose() }
                }
                // While unconfirmed, a confirm name means the user must decide. Without one, the
                // connecting spinner below shows instead.
                !state.confirmed && confirmName != null -> {
                    SymbolIcon("iphone.gen3.radiowaves.left.and.right", size = 56.dp, tint = Color.accentColor)
                    Text("Als Kartenterminal koppeln?", style = AppFont.title2.weight(FontWeight.Bold), color = foreground)
                    Text(
                        "Dieses Handy nimmt dann die Kartenzahlungen für «$confirmName» an.",
                        style = AppFont.subheadline, color = Color.secondaryLabel, textAlign = TextAlign.Center,
                    )
                    TerminalButton("Koppeln", Color.accentColor) { state.acceptPairing() }
                    TerminalButton("Abbrechen", Color.secondaryLabel.copy(alpha = 0.3f)) { state.declinePairing() }
                }
                !state.confirmed -> {
                    CircularProgressIndicator()
                    Text("Verbinde mit der Station …", style = AppFont.headline, color = Color.secondaryLabel)
                }
                // The QR is used only together with an amount. A QR without an amount matches
                // neither this branch nor the card prompt, and the later branches decide.
                twint != null && amount != null -> {
                    Text(fmtChf(amount), style = monospacedDigit(AppFont.system(40, FontWeight.ExtraBold)), color = foreground)
                    Text("Mit TWINT scannen", style = AppFont.headline, color = Color.secondaryLabel)
                    TwintQRView(twint, Modifier.widthIn(max = 360.dp).fillMaxWidth().aspectRatio(1f))
                }
                amount != null -> {
                    SymbolIcon("wave.3.right.circle.fill", size = 72.dp, tint = Color.accentColor)
                    Text(fmtChf(amount), style = monospacedDigit(AppFont.system(44, FontWeight.ExtraBold)), color = foreground)
                    // A prompt from the reader service replaces the default instruction whenever
                    // it is not null.
                    Text(
                        StripeTapToPayService.shared.readerPrompt ?: "Karte oder Handy hinten ans Gerät halten",
                        style = AppFont.title3, color = Color.secondaryLabel, textAlign = TextAlign.Center,
                    )
                    // The charging station's name is added only when it is not empty.
                    if (state.activeStationName.isNotEmpty()) Text(state.activeStationName, style = AppFont.footnote, color = Color.secondaryLabel)
                }
                state.scanRequestId != null -> {
                    Text("Wertkarte scannen", style = AppFont.title2.weight(FontWeight.Bold), color = foreground)
                    // Each decoded string goes to handleScanned; scanHint, when set, appears in
                    // red under the camera.
                    TerminalScanner(Modifier.widthIn(max = 420.dp).fillMaxWidth().aspectRatio(1f)) { state.handleScanned(it) }
                    state.scanHint?.let { Text(it, style = AppFont.subheadline, color = Color.systemRed, textAlign = TextAlign.Center) }
                    TerminalButton("Abbrechen", Color.secondaryLabel.copy(alpha = 0.3f)) { state.cancelScan(notify = true) }
                }
                state.showLinkScanner -> {
                    Text("Weitere Station koppeln", style = AppFont.title2.weight(FontWeight.Bold), color = foreground)
                    Text("Kopplungscode der Station scannen", style = AppFont.subheadline, color = Color.secondaryLabel)
                    // Same scanner as the Wertkarte branch, but decoded strings go to
                    // handleLinkScanned and hints come from linkHint.
                    TerminalScanner(Modifier.widthIn(max = 420.dp).fillMaxWidth().aspectRatio(1f)) { state.handleLinkScanned(it) }
                    state.linkHint?.let { Text(it, style = AppFont.subheadline, color = Color.systemRed, textAlign = TextAlign.Center) }
                    TerminalButton("Abbrechen", Color.secondaryLabel.copy(alpha = 0.3f)) { state.closeLinkScanner() }
                }
                // The receipt QR stays up only while no charge, scan or link scanner is active.
                receipt != null -> {
                    Text("Quittung", style = AppFont.title2.weight(FontWeight.Bold), color = foreground)
                    QRCodeImageView(receipt, size = 260.dp)
                    Text("Code mit der Kamera scannen", style = AppFont.subheadline, color = Color.secondaryLabel)
                }
                else -> {
                    SymbolIcon(
                        "checkmark.circle.fill", size = 64.dp,
                        tint = if (state.relay.peerConnected) Color.systemGreen else Color.secondaryLabel,
                    )
                    // A positive cooldownRemaining is shown in seconds, for example "Bereit in 3
                    // s"; zero or less shows plain "Bereit".
                    Text(
                        if (state.cooldownRemaining > 0) "Bereit in ${state.cooldownRemaining} s" else "Bereit",
                        style = AppFont.title.weight(FontWeight.Bold), color = foreground,
                    )
                    // The primary station is named from the pairing this view was opened with; the
                    // suffix marks a lost relay connection.
                    Text(
                        state.stationName(pairing.pairing) + if (state.relay.peerConnected) "" else " – nicht verbunden",
                        style = AppFont.headline, color = Color.secondaryLabel,
                    )
                    // The waiting-request count is shown only on this idle screen.
                    if (state.queue.isNotEmpty()) {
                        Text("${state.queue.size} Anfrage(n) warten", style = AppFont.subheadline, color = Color.secondaryLabel)
                    }
                    // One row per linked extra station, with a green link icon while that station
                    // is connected. "Trennen" unlinks just that station, with no confirmation.
                    for (station in state.relay.linkedStations) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            SymbolIcon("link", size = 16.dp, tint = if (station.connected) Color.systemGreen else Color.secondaryLabel)
                            Text(" ${station.name.ifEmpty { "Station" }}", style = AppFont.subheadline, color = foreground)
                            Spacer(Modifier.size(8.dp))
                            Text(
                                "Trennen", style = AppFont.footnote, color = Color.systemRed,
                                modifier = Modifier.clickable { state.unlinkStation(station.pairing) },
                            )
                        }
                    }
                    state.linkError?.let { Text(it, style = AppFont.footnote, color = Color.systemRed, textAlign = TextAlign.Center) }
                }
            }
        }

        // The capsule is hidden before confirmation and during an error; in the error case, the
        // error's own button handles leaving.
        if (state.confirmed && state.registerError == null) {
            Box(Modifier.align(Alignment.TopEnd).safeDrawingPadding().padding(12.dp)) {
                CardTerminalDisconnectCapsule(title = "Trennen", icon = "xmark") {
                    if (state.lockDisconnect) state.showLockHint() else state.showDisconnectConfirm = true
                }
            }
        }
        if (state.lockHintVisible) {
            Text(
                KitchenPairingLock.lockedActionText,
                style = AppFont.footnote, color = Color.White,
                modifier = Modifier.align(Alignment.BottomCenter).safeDrawingPadding().padding(24.dp)
                    .clip(RoundedCornerShape(12.dp)).background(Color.Black.copy(alpha = 0.75f)).padding(12.dp),
            )
        }
        // The slot is "before" or "after". The photo is addressed to capturePairing, or to this
        // view's own pairing when that is unset.
        state.captureSlot?.let { slot ->
            WertkarteSingleCaptureView(title = if (slot == "before") "Foto vorher" else "Foto nachher") { image ->
                val target = state.capturePairing ?: pairing.pairing
                // A null image sends nothing. Slot and target are cleared either way, which
                // removes the capture view.
                image?.let { WertkartePhoto.base64(it) }?.let { state.replyCapturePhoto(target, slot, it) }
                state.captureSlot = null
                state.capturePairing = null
            }
        }
        // Drawn last, this cover sits over everything. Its click has no indication and only wakes,
        // so the first tap on a dimmed screen does not reach the controls underneath.
        if (state.isDimmed) {
            Box(
                Modifier.fillMaxSize().background(Color.Black)
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { state.wake() },
            )
        }
    }

    AppAlertDialog(
        visible = state.showDisconnectConfirm,
        title = "Terminal trennen?",
        message = "Das Handy dient danach nicht mehr als Kartenterminal.",
        buttons = listOf(
            AlertButton("Abbrechen", AlertButton.Role.Cancel) { state.showDisconnectConfirm = false },
            AlertButton("Trennen", AlertButton.Role.Destructive) { state.showDisconnectConfirm = false; state.disconnectSelf() },
        ),
        onDismiss = { state.showDisconnectConfirm = false },
    )
}

@Composable
private fun TerminalButton(title: String, color: Color, onClick: () -> Unit) {
    // Pill button with white text on the given colour, capped at 420 dp wide like the scanners.
    Text(
        title,
        style = AppFont.headline,
        color = Color.White,
        textAlign = TextAlign.Center,
        modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth().clip(RoundedCornerShape(50)).background(color)
            .clickable(onClick = onClick).padding(vertical = 15.dp),
    )
}

/** Camera scanner for Aztec/QR codes, as on the login screen. */
@Composable
internal fun TerminalScanner(modifier: Modifier, onScan: (String) -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val currentOnScan by rememberUpdatedState(onScan)
    // Built once per composition and not rebuilt if context or lifecycleOwner change. The
    // coordinator forwards through currentOnScan, so a new onScan still takes effect.
    val scanner = remember {
        AztecScannerViewController(context, lifecycleOwner).apply {
            scanDelegate = AztecScannerCoordinator(onScan = { currentOnScan(it) })
        }
    }
    // Calls the controller in the order load, appear, then start scanning; shutdown runs when the
    // scanner leaves composition.
    DisposableEffect(scanner) {
        scanner.viewDidLoad()
        scanner.viewWillAppear()
        scanner.setScanningRequested(true)
        onDispose { scanner.shutdown() }
    }
    Box(modifier.clip(RoundedCornerShape(20.dp)).background(Color.Black), contentAlignment = Alignment.Center) {
        AndroidView(factory = { scanner.makeView(it) }, modifier = Modifier.fillMaxSize())
        // A frozen frame held by the controller is drawn over the live camera view, cropped to
        // fill the box; the target overlay stays on top.
        scanner.frozenFrame?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        AztecTargetOverlay()
    }
}
