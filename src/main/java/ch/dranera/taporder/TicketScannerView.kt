/*
 * Runs the box-office door screen. A camera scanner passes each decoded code to the ticket
 * service, and the service's observable state drives what is drawn: selected performance, counter,
 * connection, scanned ticket and alert. TicketScannerView keeps a set of remembered flags, and
 * each flag replaces the scanner with another page through an early return, checked in a fixed
 * order. While any page or a scan result is open, the camera stops looking for codes.
 * PerformancePicker writes the service's selected performance id, and ConnectionBanner shows the
 * service's connection state with a retry. TicketSaleFlow runs the seat plan, the checkout and
 * sale creation for one performance, and ends on the sale's QR page.
 */
package ch.dranera.taporder

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import ch.dranera.taporder.core.AlertButton
import ch.dranera.taporder.core.AppAlertDialog
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.LocalLoginService
import ch.dranera.taporder.core.FullScreenCoverItem
import ch.dranera.taporder.core.LocalTicketService
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.isPhoneDevice
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.secondarySystemGroupedBackground
import ch.dranera.taporder.core.systemBlue
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.weight
import kotlinx.coroutines.launch

/**
 * The Abendkasse (box office) screen: scans tickets at the door for the chosen performance and
 * shows the scan counter (scanned/sold). A scanned ticket opens [TicketScanResultOverlay], where
 * the group is redeemed or the result closed. From the header open the scanned tickets
 * ([TicketsListView]), the seat sale of the chosen performance ([TicketSaleFlow]) and the last sales.
 * The session is the app's [LocalTicketService]: it starts here for [eventId] and stops when
 * the screen leaves.
 */
@Composable
fun TicketScannerView(eventId: Int) {
    val service = LocalTicketService.current
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val permissionCenter = AppPermissionCenter.shared
    // Each page flag is held with remember, so it survives recomposition but starts again as false
    // when the screen leaves composition and comes back.
    val showRecentSales = remember { mutableStateOf(false) }
    // The Wertkarte section, where a scanned wallet card is looked up (ScannedTicket.walletCard).
    val showWalletPage = remember { mutableStateOf(false) }
    // This and walletOpenedBySwipe are only handed to walletPageAfterDelay, together with
    // showWalletPage, when the wallet icon is tapped.
    val walletInitialCode = remember { mutableStateOf<String?>(null) }
    val walletOpenedBySwipe = remember { mutableStateOf(false) }
    val showTicketsList = remember { mutableStateOf(false) }
    // The performance (session ref) whose seats are being sold; null while no sale is open.
    val saleSession = remember { mutableStateOf<String?>(null) }
    // The login service carries the pending targets of a tapped banner and the sidebar switches
    // for messages, support and the wallet.
    val login = LocalLoginService.current
    val showMessagesAbendkasse = remember { mutableStateOf(false) }
    val showSupportAbendkasse = remember { mutableStateOf(false) }
    // A tapped message banner opens its chat, room or thread, or its support ticket.
    LaunchedEffect(login.pendingChatPartnerAccount, login.pendingChatRoomId, login.pendingQuestionThreadOrderId) {
        // The effect is keyed on all three pending values, so it runs again whenever any of them
        // changes. It only raises the flag and never clears the pending values itself.
        if (login.pendingChatPartnerAccount != null || login.pendingChatRoomId != null || login.pendingQuestionThreadOrderId != null) showMessagesAbendkasse.value = true
    }
    LaunchedEffect(login.pendingSupportTicketId) { if (login.pendingSupportTicketId != null) showSupportAbendkasse.value = true }
    val scope = rememberCoroutineScope()
    // The scanner is created once, with the context and lifecycle owner of the first composition,
    // and then kept. Its coordinator sends every decoded code straight to service.submitTicket.
    val scanner = remember {
        AztecScannerViewController(context, lifecycleOwner).apply {
            scanDelegate = AztecScannerCoordinator(onScan = { service.submitTicket(it) })
        }
    }
    with(permissionCenter) { Bind() }
    // The key is the remembered scanner, which never changes, so viewDidLoad and then
    // viewWillAppear run once, in that order, when the screen enters. shutdown runs when the
    // screen leaves composition.
    DisposableEffect(scanner) {
        scanner.viewDidLoad()
        scanner.viewWillAppear()
        onDispose { scanner.shutdown() }
    }
    // The service session lives as long as this screen. If LocalTicketService supplies a different
    // service, the old one's stop runs before the new one's start.
    DisposableEffect(service) {
        service.start()
        onDispose { service.stop() }
    }
    // Runs again, in a new coroutine, whenever eventId changes. The coroutine is cancelled if the
    // screen leaves first.
    LaunchedEffect(eventId) { service.configureEvent(eventId) }
    // The camera only looks for codes while no result is open and no other page is.
    val scanning = service.scannedTicket == null && !showRecentSales.value && !showWalletPage.value && !showTicketsList.value &&
        saleSession.value == null && !showMessagesAbendkasse.value && !showSupportAbendkasse.value
    // The effect is keyed on the boolean, so it runs only when scanning flips. resetDebounce is
    // called on the delegate only when scanning turns back on.
    LaunchedEffect(scanning) {
        scanner.setScanningRequested(scanning)
        if (scanning) scanner.scanDelegate?.resetDebounce()
    }
    // Any camera state other than authorized shows the permission button instead of the preview.
    val cameraAllowed = permissionCenter.cameraState == AppPermissionCenter.PermissionState.authorized
    // A tablet takes cards through a paired phone (as the service station does).
    val terminal = remember { AbendkasseTerminalState() }
    // The terminal host is composed before the early returns below. It therefore stays in
    // composition while another page replaces the scanner.
    val terminalPossible = !isPhoneDevice()
    if (terminalPossible) AbendkasseTerminalHost(terminal, eventId)

    // Only one page replaces the whole screen. If several flags are set, the first check wins:
    // wallet, recent sales, tickets list, sale, messages, support. The early return also skips the
    // alert dialog at the end. The scanner and service effects above remain active.
    if (showWalletPage.value) {
        WalletView(isEmployeeMode = false) { showWalletPage.value = false }
        return
    }
    if (showRecentSales.value) {
        RecentSalesView(service = service, onClose = { showRecentSales.value = false })
        return
    }
    if (showTicketsList.value) {
        TicketsListView(service = service, onClose = { showTicketsList.value = false })
        return
    }
    // The relay is passed only while a phone is paired, that is, while pairingId is non-null;
    // otherwise the sale gets null.
    saleSession.value?.let { sessionRef ->
        TicketSaleFlow(service, sessionRef, eventId, terminal.relay.takeIf { terminal.pairingId.value != null }, onClose = { saleSession.value = null })
        return
    }
    // Returning the composable's Unit result works like calling it and then returning.
    if (showMessagesAbendkasse.value) return MessagesView(eventId, onClose = { showMessagesAbendkasse.value = false })
    if (showSupportAbendkasse.value) return SupportView { showSupportAbendkasse.value = false }
    Box(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The picker takes the width left over by the header icons.
                PerformancePicker(service, Modifier.weight(1f))
                // With a null counterText, the counter column is omitted entirely.
                service.counterText?.let { counter ->
                    Column(horizontalAlignment = Alignment.End) {
                        Text(counter, color = Color.label, style = AppFont.title2.weight(FontWeight.Bold))
                        Text("eingelöst", color = Color.secondaryLabel, style = AppFont.caption)
                    }
                }
                if (LocalLoginService.current.walletSidebarAvailable) {
                    // The tap does not set the flag directly. It launches walletPageAfterDelay in
                    // the screen's scope with the state holders it needs.
                    Box(Modifier.clickable { scope.launch { walletPageAfterDelay(walletInitialCode, walletOpenedBySwipe, showWalletPage) } }.padding(6.dp)) {
                        SymbolIcon("wallet.pass", contentDescription = "Wertkarte", tint = Color.systemBlue, size = 24.dp)
                    }
                }
                Box(Modifier.clickable { scope.launch { ticketsListAfterDelay(showTicketsList) } }.padding(6.dp)) {
                    SymbolIcon("list.bullet", contentDescription = "Gescannte Tickets", tint = Color.systemBlue, size = 24.dp)
                }
                // The sale icon appears only once a performance is selected. Its id becomes the
                // session ref as a string, for example id 42 opens the sale with "42".
                service.selectedPerformance?.let { performance ->
                    Box(Modifier.clickable { saleSession.value = performance.id.toString() }.padding(6.dp)) {
                        SymbolIcon("ticket", contentDescription = "Tickets verkaufen", tint = Color.systemBlue, size = 24.dp)
                    }
                }
                if (login.sidebarMessagesEnabled) Box(Modifier.clickable { scope.launch { messagesAbendkasseAfterDelay(showMessagesAbendkasse) } }.padding(6.dp)) {
                    SymbolIcon("bubble.left.and.bubble.right", contentDescription = "Nachrichten", tint = Color.systemBlue, size = 24.dp)
                }
                if (login.sidebarSupportEnabled) Box(Modifier.clickable { scope.launch { supportAbendkasseAfterDelay(showSupportAbendkasse) } }.padding(6.dp)) {
                    SymbolIcon("questionmark.circle", contentDescription = "Support", tint = Color.systemBlue, size = 24.dp)
                }
                if (terminalPossible) {
                    // The terminal's own state holders are passed so the helper can drive pairing
                    // and settings.
                    Box(Modifier.clickable { scope.launch { with(terminal) { openAbendkasseTerminalAfterDelay(pairingId, relay, pendingPairingId, showPairing, showSettings) } } }.padding(6.dp)) {
                        SymbolIcon("iphone.gen3.radiowaves.left.and.right", contentDescription = "Kartenterminal", tint = Color.systemBlue, size = 24.dp)
                    }
                }
                Box(Modifier.clickable { scope.launch { recentSalesAfterDelay(showRecentSales) } }.padding(6.dp)) {
                    SymbolIcon("clock.arrow.circlepath", contentDescription = "Letzte Verkäufe", tint = Color.systemBlue, size = 24.dp)
                }
            }
            // The banner draws nothing while the connection is Connected, so the layout shifts up.
            ConnectionBanner(service)
            // The preview is a square, up to 480 dp wide, clipped with a black backing.
            Box(
                modifier = Modifier.widthIn(max = 480.dp).fillMaxWidth().aspectRatio(1f)
                    .clip(RoundedCornerShape(20.dp)).background(Color.Black),
                contentAlignment = Alignment.Center,
            ) {
                if (cameraAllowed) {
                    // The factory asks the scanner for its view. Compose creates it when the box
                    // first shows it.
                    AndroidView(factory = { scanner.makeView(it) }, modifier = Modifier.fillMaxSize())
                    // A non-null frozenFrame is drawn over the live preview and cropped to fill
                    // the square.
                    scanner.frozenFrame?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                    AztecTargetOverlay()
                } else {
                    // Without camera permission, this pill asks the permission center for the
                    // camera.
                    Box(
                        Modifier.clip(RoundedCornerShape(50)).background(Color.systemBlue)
                            .clickable { permissionCenter.requestPermission(AppPermissionCenter.PermissionType.camera) }
                            .padding(horizontal = 20.dp, vertical = 12.dp),
                    ) { Text("Kamera erlauben", color = Color.White, style = AppFont.body.weight(FontWeight.SemiBold)) }
                }
                // The spinner sits over the preview or the pill while the service is processing a
                // scan.
                if (service.isProcessingScan) CircularProgressIndicator(color = Color.White)
            }
            Text("Ticket-Code in den Rahmen halten", color = Color.secondaryLabel, style = AppFont.subheadline)
        }
        // The result overlay is drawn over the column inside the same Box. A non-null
        // scannedTicket also keeps scanning false until confirm or cancel clears it.
        service.scannedTicket?.let { ticket ->
            TicketScanResultOverlay(
                ticket = ticket,
                selectedPerformanceId = service.selectedPerformance?.id,
                onConfirm = { service.confirmScannedGroup() },
                onCancel = { service.cancelScannedGroup() },
            )
        }
    }
    // Both OK and dismiss clear the alert by writing null back into the service, which hides the
    // dialog.
    val alert = service.alertMessage
    AppAlertDialog(
        visible = alert != null,
        title = "Ticket",
        message = alert,
        buttons = listOf(AlertButton("OK") { service.alertMessage = null }),
        onDismiss = { service.alertMessage = null },
    )
}

/** The performance the door admits; the counter and the mismatch check follow the choice. */
@Composable
private fun PerformancePicker(service: TicketWebSocketService, modifier: Modifier) {
    // The menu's open state is local to the picker.
    var open by remember { mutableStateOf(false) }
    val selected = service.selectedPerformance
    Box(modifier) {
        // Clicks are disabled while the service has no performances, so the menu cannot open
        // empty.
        Row(
            Modifier.clip(RoundedCornerShape(12.dp)).background(Color.secondarySystemGroupedBackground)
                .clickable(enabled = service.performances.isNotEmpty()) { open = true }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(selected?.displayLabel ?: "Keine Aufführung", color = Color.label, style = AppFont.headline, maxLines = 1, modifier = Modifier.weight(1f, fill = false))
            // The chevron appears only with two or more performances. With exactly one, the row
            // still opens a menu listing it.
            if (service.performances.size > 1) SymbolIcon("chevron.down", size = 14.dp, tint = Color.secondaryLabel)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Each item shows its label and scanned/sold, for example "Abend 1  12/80". A tap
            // writes that id into the service and closes the menu.
            service.performances.forEach { performance ->
                DropdownMenuItem(
                    text = { Text("${performance.displayLabel}  ${performance.scanned}/${performance.sold}") },
                    onClick = { service.selectedPerformanceId = performance.id; open = false },
                )
            }
        }
    }
}

/** Connection state of the ticket server; a failed connection can be retried. */
@Composable
private fun ConnectionBanner(service: TicketWebSocketService) {
    val state = service.connectionState
    // Returning early leaves nothing in the layout for the connected state.
    if (state == TicketWebSocketService.ConnectionState.Connected) return
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.systemOrange.copy(alpha = 0.15f)).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Failed carries a message, which is shown in brackets. Every other non-connected state
        // shows a spinner: CheckingInternet gets its own text, and the rest get the server text.
        when (state) {
            is TicketWebSocketService.ConnectionState.Failed -> {
                SymbolIcon("wifi.exclamationmark", size = 20.dp, tint = Color.systemOrange)
                Text("Keine Verbindung zum Ticket-Server (${state.message})", color = Color.label, style = AppFont.subheadline, modifier = Modifier.weight(1f))
                // Retrying goes to the service. The banner follows whatever connectionState it
                // reports next.
                Text("Erneut", color = Color.systemBlue, style = AppFont.headline, modifier = Modifier.clickable { service.retryConnection() })
            }
            else -> {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                Text(
                    if (state == TicketWebSocketService.ConnectionState.CheckingInternet) "Internetverbindung wird geprüft …" else "Verbindung zum Ticket-Server …",
                    color = Color.secondaryLabel, style = AppFont.subheadline,
                )
            }
        }
    }
}

/**
 * Selling seats of one performance: the seat plan holds the chosen seats, the checkout opens over
 * it, the paid method creates the sale, and its QR (with the buyer's e-mail) closes the flow.
 */
@Composable
private fun TicketSaleFlow(service: TicketWebSocketService, sessionRef: String, eventId: Int, relay: BarRelaySocket?, onClose: () -> Unit) {
    // Holds the chosen seats while the checkout is open; null closes it.
    var checkout by remember { mutableStateOf<List<SaleSelection>?>(null) }
    // Holds the created sale and the number of selected tickets. Once set, it replaces the whole
    // flow.
    var sale by remember { mutableStateOf<Pair<SaleCreateResult, Int>?>(null) }
    var saleError by remember { mutableStateOf<String?>(null) }
    // The QR page replaces the plan and checkout. Its onDone closes the whole flow, not just the
    // page.
    sale?.let { (created, count) ->
        TicketSaleQRView(created.url, count, created.saleToken, created.collectOnDevice, onDone = onClose)
        return
    }
    Box(Modifier.fillMaxSize()) {
        // The plan's second proceed value is ignored; only the selections open the checkout.
        TicketSalePlanView(service, sessionRef, onClose = onClose, onProceed = { selections, _ -> checkout = selections })
        // checkout is the cover's item, and the content receives those selections. The seat map is
        // read from the service on each composition.
        FullScreenCoverItem(checkout) { selections ->
            val seatmap = service.saleSeatmap
            // A missing seat map falls back to an empty label, "CHF", no payment methods and no
            // photo confirmation. onPaid ignores its second and third values. Success stores the
            // result with the ticket count, for example three selections give 3. A failure without
            // a message uses the fixed fallback text.
            TicketCheckoutView(
                selections = selections,
                sessionLabel = seatmap?.sessionLabel.orEmpty(),
                currency = seatmap?.currency ?: "CHF",
                paymentMethods = seatmap?.paymentMethods.orEmpty(),
                twintQrPath = seatmap?.twintQrPath,
                wertkarteRequiresPhotoConfirmation = seatmap?.wertkarteConfirmPhoto == true,
                relay = relay,
                eventId = eventId,
                onCancel = { checkout = null },
                onPaid = { method, _, _ ->
                    service.createSale(selections, sessionRef, method) { result ->
                        result.onSuccess { sale = it to selections.size }
                            .onFailure { saleError = it.message ?: "Tickets konnten nicht erstellt werden." }
                    }
                },
            )
        }
    }
    // A failed sale leaves checkout set, so closing this dialog returns to the open checkout.
    AppAlertDialog(
        visible = saleError != null,
        title = "Verkauf",
        message = saleError,
        buttons = listOf(AlertButton("OK") { saleError = null }),
        onDismiss = { saleError = null },
    )
}
