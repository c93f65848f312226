/*
 * Chooses one full-screen view at a time from three scanned pairings, the stored onboarding flag
 * and the login service's session state, then draws the service's dialogs, the update gate, the
 * shift-start overlay and the banners above it in one Box. A session goes from the confirmed
 * scanned user (enteringUser), through enterCashDeskAfterDelay, which gets showCashDesk and
 * appUpdateGate, to the instructions screen, and after its start button to RoleScreen. Clearing
 * the active user resets all of these steps. staffMode turns the login role into the mode that
 * picks both the instructions and the role screen. LoginScreen runs the code scanner, and
 * LogoutHoldButton needs a press to be held before it logs out.
 */
package ch.dranera.taporder

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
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
import ch.dranera.taporder.core.rememberAppStorageBool
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.placeholderText
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.systemBlue
import ch.dranera.taporder.core.systemGroupedBackground
import ch.dranera.taporder.core.systemRed
import ch.dranera.taporder.core.weight
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Seconds the logout button must be held. */
private const val logoutHoldSeconds = 1.5

/**
 * Root of the app below the startup layers: routes on the login session (permissions, login with
 * the code scanner, scanned user, group login, instructions, role screen), opens a paired display or
 * the card terminal after its code is scanned, and lays the app-wide overlays on top.
 */
@Composable
fun ContentView() {
    // The one service read by every branch below; this file changes it only through its methods
    // and its settable fields.
    val service = LocalLoginService.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read and written through rememberAppStorageBool under this key. While false, the onboarding
    // screen replaces both the login screen and the role screens.
    var onboardingDone by rememberAppStorageBool("permissionsOnboardingDone", false)
    // These pairings are set only by a code scanned on the login screen. A non-null one takes over
    // the whole screen, and its close callback sets it back to null.
    var ausgabePairing by remember { mutableStateOf<AusgabeDisplayPairing?>(null) }
    var pickupPairing by remember { mutableStateOf<PickupStatusPairing?>(null) }
    var terminalPairing by remember { mutableStateOf<BarTerminalPairing?>(null) }
    // Kept as MutableState objects rather than delegated vars because they are passed to
    // enterCashDeskAfterDelay and showCashDeskAfterDelay, which receive the state itself.
    val showCashDesk = remember { mutableStateOf(false) }
    val appUpdateGate = remember { mutableStateOf<AppUpdateGate?>(null) }
    var enteringUser by remember { mutableStateOf<ScannedLoginUser?>(null) }
    // Becomes true only from the instructions screen's start button, and is the last step before
    // RoleScreen.
    var started by remember { mutableStateOf(false) }
    val user = service.activeUser

    LaunchedEffect(Unit) { AppSelfUpdater.checkForUpdate(context) }
    // The oldest open alert of the event lead goes to the alert window, unless a checkout holds
    // alerts back; its answer goes to the server.
    val alert = service.pendingAlerts.firstOrNull()
    // Keyed on both the alert and the checkout flag, so a checkout that starts hides the window,
    // and the same alert is shown again once the checkout ends.
    LaunchedEffect(alert, CheckoutFocus.shared.isActive) {
        if (alert == null || CheckoutFocus.shared.isActive) AppAlertWindowPresenter.shared.hide()
        else AppAlertWindowPresenter.shared.show(alert) { answer -> service.acknowledgeAlert(alert.id, answer, alert.requiresTextAnswer) }
    }
    // A confirmed user, or one a group login lets in directly, goes on to the instructions, or to
    // the update gate when the event needs a newer build.
    LaunchedEffect(enteringUser) {
        enteringUser?.let { enterCashDeskAfterDelay(200, it, appUpdateGate, showCashDesk) }
    }
    // The value is copied into enteringUser and cleared in the same step, so one auto-entered user
    // starts one entry. The null it leaves behind triggers a second run, which does nothing.
    LaunchedEffect(service.autoEnterUser) {
        service.autoEnterUser?.let { enteringUser = it; service.autoEnterUser = null }
    }
    // Logging out (by hand or forced) leads back to the login screen.
    LaunchedEffect(user == null) {
        // Keyed on whether a user exists, not on the user, so a switch between two logged-in users
        // resets nothing. Only a change to null, and the first composition without a user, run the
        // reset.
        if (user == null) {
            // Clearing all four steps means the next login again goes through confirmation, the
            // optional update gate and the instructions.
            enteringUser = null; showCashDesk.value = false; started = false; appUpdateGate.value = null
        }
    }

    // Children are drawn in order, so the screen chosen below lies beneath the dialogs, and
    // AppAlertWindowHost, drawn last, lies above all the others.
    Box(Modifier.fillMaxSize().background(Color.systemGroupedBackground)) {
        // Local copies of the delegated states, so the when branches can use them as non-null
        // values.
        val ausgabe = ausgabePairing
        val pickup = pickupPairing
        val terminal = terminalPairing
        // The first matching branch wins: pairings, then onboarding, then the started role screen,
        // then the instructions. Any other state, including a user who has not yet confirmed or
        // entered, shows the login screen.
        when {
            ausgabe != null -> AusgabeDisplayView(ausgabe, onClose = { ausgabePairing = null })
            pickup != null -> PickupStatusBoardView(pickup, onClose = { pickupPairing = null })
            terminal != null -> CardTerminalView(terminal, onClose = { terminalPairing = null })
            !onboardingDone -> PermissionsOnboardingView(AppPermissionCenter.shared, onContinue = { onboardingDone = true })
            user != null && started -> RoleScreen(user, onLogout = { service.requestLogout() })
            user != null && showCashDesk.value -> CashDeskInstructionsView(staffMode(user.role), onStart = { started = true })
            else -> LoginScreen(service, onScan = { code ->
                AusgabeDisplayPairing.parse(code)?.let { ausgabePairing = it; return@LoginScreen }
                PickupStatusPairing.parse(code)?.let { pickupPairing = it; return@LoginScreen }
                BarTerminalPairing.parse(code)?.let { terminalPairing = it; return@LoginScreen }
                service.submitToken(code)
            })
        }

        // The message has the role on one line and the shift on the next. With shift "S",
        // shiftFrom "F" and shiftTo "T" the second line is "S · F–T"; with no times it is "S",
        // because the empty join becomes null and is dropped; with no shift the line is left out.
        // Weiter closes the modal and then sets enteringUser, which starts the entry effect.
        service.scannedUser?.let { scanned ->
            AppAlertDialog(
                visible = true,
                title = scanned.name,
                message = listOfNotNull(
                    scanned.displayRole,
                    scanned.shift?.let { shift -> listOfNotNull(shift, listOfNotNull(scanned.shiftFrom, scanned.shiftTo).joinToString("–").ifEmpty { null }).joinToString(" · ") },
                ).joinToString("\n"),
                buttons = listOf(
                    AlertButton("Abbrechen", AlertButton.Role.Cancel) { service.dismissUserModal() },
                    AlertButton("Weiter") { service.dismissUserModal(); enteringUser = scanned },
                ),
                onDismiss = { service.dismissUserModal() },
            )
        }
        // The title falls back to the display role when no shift title exists. The pending token
        // is sent back together with the entered names.
        service.pendingGroupLogin?.let { pending ->
            GroupLoginNameDialog(
                title = pending.shiftTitle ?: pending.displayRole,
                onSubmit = { first, last -> service.submitGroupLogin(pending.token, first, last) },
                onCancel = { service.dismissPendingGroupLogin() },
            )
        }
        service.pendingGroupNameConfirm?.let { confirm ->
            val first = confirm.enteredName.trim().substringBefore(' ')
            val last = confirm.enteredName.trim().substringAfter(' ', "")
            // Each candidate gets a button that resolves with its id. "Neu als …" resolves with a
            // null id. Both use the same split names.
            AppAlertDialog(
                visible = true,
                title = "Bist du das?",
                message = "Zum Namen «${confirm.enteredName}» gibt es schon Einträge.",
                buttons = confirm.candidates.map { candidate ->
                    AlertButton(candidate.displayName) { service.resolveGroupNameConfirm(candidate.id, first, last) }
                } + listOf(
                    AlertButton("Neu als ${confirm.enteredName}") { service.resolveGroupNameConfirm(null, first, last) },
                    AlertButton("Abbrechen", AlertButton.Role.Cancel) { service.dismissGroupNameConfirm() },
                ),
                onDismiss = { service.dismissGroupNameConfirm() },
            )
        }
        // The confirm button discards the queued orders that pendingCount counts; cancel and
        // dismiss both keep them.
        service.logoutConfirm?.let { confirm ->
            AppAlertDialog(
                visible = true,
                title = "Abmelden?",
                message = "${confirm.pendingCount} Bestellung(en) sind noch nicht gesendet und gehen beim Abmelden verloren.",
                buttons = listOf(
                    AlertButton("Abbrechen", AlertButton.Role.Cancel) { service.cancelLogout() },
                    AlertButton("Abmelden", AlertButton.Role.Destructive) { service.confirmLogoutDiscardingQueue() },
                ),
                onDismiss = { service.cancelLogout() },
            )
        }
        // Both OK and dismiss clear the reason, which is what removes this dialog.
        service.forceLogoutReason?.let { reason ->
            AppAlertDialog(
                visible = true,
                title = "Abgemeldet",
                message = reason,
                onDismiss = { service.forceLogoutReason = null },
                buttons = listOf(AlertButton("OK") { service.forceLogoutReason = null }),
            )
        }
        // Continue clears the gate and then launches showCashDeskAfterDelay in the remembered
        // scope; logout clears it and asks the service to log out. The store button is offered
        // only while AppSelfUpdater has a pending release.
        appUpdateGate.value?.let { gate ->
            AppUpdateOverlay(
                minAppBuild = gate.minAppBuild,
                updateHard = gate.updateHard,
                storeAvailable = AppSelfUpdater.pendingRelease != null,
                onOpenStore = { AppSelfUpdater.install(context) },
                onContinue = { appUpdateGate.value = null; scope.launch { showCashDeskAfterDelay(showCashDesk) } },
                onLogout = { appUpdateGate.value = null; service.requestLogout() },
            )
        }
        val hint = service.shiftStartHint
        // Shown only on the role screen (started), and only while the service has not marked the
        // hint as shown for this session.
        if (user != null && started && hint != null && !service.shiftStartShownForSession) {
            ShiftStartOverlay(text = hint.text, onConfirm = { service.confirmShiftStartHint() })
        }
        // The message banner is pinned to the top and the self-update banner to the bottom, both
        // above whatever screen is active.
        IncomingMessageBanner(service, Modifier.align(Alignment.TopCenter))
        AppSelfUpdateBanner(Modifier.align(Alignment.BottomCenter).padding(16.dp))
        AppAlertWindowHost()
    }
}

/**
 * An incoming direct message, room message, support answer or order question as a banner over any
 * screen. A tap opens its chat, room, ticket or thread: the role screen picks up the pending signal.
 */
@Composable
private fun IncomingMessageBanner(service: LoginWebSocketService, modifier: Modifier) {
    // The when below shows only the first non-null source, so a direct message keeps a room
    // message, a support answer or an order question hidden until it is dismissed.
    val direct = service.incomingMessage
    val room = service.incomingRoomMessage
    val support = service.incomingSupportMessage
    val thread = service.incomingOrderThreadNotice
    when {
        // A tap first dismisses the banner and then sets the pending id that the role screen picks
        // up. The third argument only dismisses.
        direct != null -> TopNotificationBanner(direct.fromName, direct.text, { service.dismissIncomingMessage() }, modifier) {
            service.dismissIncomingMessage()
            service.pendingChatPartnerAccount = direct.senderAccountKey
        }
        room != null -> TopNotificationBanner(room.roomName, "${room.fromName}: ${room.text}", { service.dismissIncomingRoomMessage() }, modifier) {
            service.dismissIncomingRoomMessage()
            service.pendingChatRoomId = room.roomId
        }
        support != null -> TopNotificationBanner(support.authorName, support.text, { service.dismissIncomingSupportMessage() }, modifier) {
            service.dismissIncomingSupportMessage()
            service.pendingSupportTicketId = support.ticketId
        }
        thread != null -> TopNotificationBanner(thread.title, "${thread.fromLabel}: ${thread.text}", { service.dismissOrderThreadNotice() }, modifier) {
            service.dismissOrderThreadNotice()
            service.pendingQuestionThreadOrderId = thread.orderId
        }
    }
}

/** The staff mode that a login role opens. */
internal fun staffMode(role: String): StaffMode {
    // Checks run in order and the first match wins. For example, " Kasse Bar " normalizes to
    // "kasse bar", which starts with "kasse" and becomes kasse before the bar check is reached,
    // unless the Ausgabe or Stand check, which get the raw role, matched it first.
    val normalized = role.trim().lowercase()
    return when {
        normalized.contains("abendkasse") -> StaffMode.abendkasse
        LoginWebSocketService.isAusgabeRole(role) -> StaffMode.ausgabe
        StandRole.matches(role) -> StaffMode.stand
        normalized.startsWith("kasse") -> StaffMode.kasse
        normalized.contains("bar") -> StaffMode.bar
        else -> StaffMode.service
    }
}

/** Login: the code scanner, the connection state with retry, and resuming the last login. */
@Composable
private fun LoginScreen(service: LoginWebSocketService, onScan: (String) -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val permissionCenter = AppPermissionCenter.shared
    // The scanner is remembered once, so its delegate reads onScan through this State and always
    // calls the latest lambda.
    val currentOnScan by rememberUpdatedState(onScan)
    // Each decoded code goes to ContentView's onScan, which tries the display, pickup and terminal
    // parsers in that order. The first one that accepts the code returns early, and only a code
    // that none accept is sent as a login token.
    val scanner = remember {
        AztecScannerViewController(context, lifecycleOwner).apply {
            scanDelegate = AztecScannerCoordinator(onScan = { currentOnScan(it) })
        }
    }
    with(permissionCenter) { Bind() }
    // Runs the scanner's start calls once, in this order, and shuts it down when the login screen
    // leaves the composition, for example once the role screen or a pairing replaces it.
    DisposableEffect(scanner) {
        scanner.viewDidLoad()
        scanner.viewWillAppear()
        scanner.setScanningRequested(true)
        onDispose { scanner.shutdown() }
    }
    // The last login is offered only while nobody is logged in.
    val recent = remember(service.activeUser) { if (service.activeUser == null) RecentLoginStore.load() else null }
    // Without camera permission the box shows only a request button in place of the preview; the
    // scanner effect above has already run either way.
    val cameraAllowed = permissionCenter.cameraState == AppPermissionCenter.PermissionState.authorized

    Column(
        modifier = Modifier.fillMaxSize().statusBarsPadding().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Anmelden", style = AppFont.largeTitle.weight(FontWeight.Bold))
        Text("Persönlichen Code in den Rahmen halten", color = Color.secondaryLabel, style = AppFont.subheadline)
        Box(
            modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth().aspectRatio(1f)
                .clip(RoundedCornerShape(20.dp)).background(Color.Black),
            contentAlignment = Alignment.Center,
        ) {
            if (cameraAllowed) {
                AndroidView(factory = { scanner.makeView(it) }, modifier = Modifier.fillMaxSize())
                // A frozen frame, when present, covers the live preview, and the target overlay is
                // drawn above both.
                scanner.frozenFrame?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                AztecTargetOverlay()
            } else {
                PillButton("Kamera erlauben") { permissionCenter.requestPermission(AppPermissionCenter.PermissionType.camera) }
            }
        }
        ConnectionStatusRow(service.connectionState, onRetry = { service.retryConnection() })
        recent?.let { entry ->
            PillButton("Weiter als ${entry.displayName} (noch ${entry.remainingLabel})") {
                // The session is marked as resumed before the stored token and names are
                // submitted.
                RecentLoginStore.markSessionResumed()
                service.submitToken(entry.token, entry.firstName, entry.lastName)
            }
        }
    }
}

@Composable
private fun ConnectionStatusRow(state: LoginWebSocketService.ConnectionState, onRetry: () -> Unit) {
    // Only Failed and Disconnected show their own message, in red with a retry button. The other
    // states show fixed grey text.
    val (text, failed) = when (state) {
        is LoginWebSocketService.ConnectionState.CheckingInternet -> "Internet wird geprüft …" to false
        is LoginWebSocketService.ConnectionState.Connecting -> "Verbinde mit Server …" to false
        is LoginWebSocketService.ConnectionState.Connected -> "Verbunden" to false
        is LoginWebSocketService.ConnectionState.Failed -> state.message to true
        is LoginWebSocketService.ConnectionState.Disconnected -> state.message to true
    }
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(text, color = if (failed) Color.systemRed else Color.secondaryLabel, style = AppFont.footnote)
        if (failed) PillButton("Erneut versuchen", onClick = onRetry)
    }
}

@Composable
private fun PillButton(title: String, onClick: () -> Unit) {
    // A corner size of 50 percent gives the box fully rounded ends at any height.
    Box(
        modifier = Modifier.clip(RoundedCornerShape(50)).background(Color.systemBlue)
            .clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 12.dp),
    ) {
        Text(title, color = Color.White, style = AppFont.body.weight(FontWeight.SemiBold))
    }
}

/** Name entry of a group login (a shared device code): first and last name of the person. */
@Composable
private fun GroupLoginNameDialog(title: String, onSubmit: (String, String) -> Unit, onCancel: () -> Unit) {
    // The names live only in this dialog. The login button appears once both are non-blank, and
    // the names are trimmed when they are submitted.
    var first by remember { mutableStateOf("") }
    var last by remember { mutableStateOf("") }
    GateDialog(icon = "person.2.fill", iconColor = Color.systemBlue, title = title, text = "Bitte Vor- und Nachnamen eingeben.") {
        NameField(first, "Vorname") { first = it }
        NameField(last, "Nachname") { last = it }
        if (first.isNotBlank() && last.isNotBlank()) {
            GateButton("Anmelden", null, GateButtonStyle.primary) { onSubmit(first.trim(), last.trim()) }
        }
        GateButton("Abbrechen", null, GateButtonStyle.quiet, onCancel)
    }
}

@Composable
private fun NameField(value: String, placeholder: String, onChange: (String) -> Unit) {
    // The placeholder is drawn under the text field only while the value is empty.
    BasicTextField(
        value = value,
        onValueChange = onChange,
        textStyle = AppFont.body.copy(color = Color.label),
        singleLine = true,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Color.systemGroupedBackground).padding(12.dp),
        decorationBox = { inner ->
            Box {
                if (value.isEmpty()) Text(placeholder, color = Color.placeholderText, style = AppFont.body)
                inner()
            }
        },
    )
}

/** The screen of the logged-in role, under a header with the user and the hold-to-logout button. */
@Composable
private fun RoleScreen(user: ScannedLoginUser, onLogout: () -> Unit) {
    // The same staffMode mapping as the instructions screen, so both show the same mode for a
    // role.
    val mode = staffMode(user.role)
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(user.name, style = AppFont.headline.weight(FontWeight.SemiBold))
                Text(user.displayRole, color = Color.secondaryLabel, style = AppFont.footnote)
            }
            LogoutHoldButton(onLogout)
        }
        // The weight gives the mode's view all the height left below the header.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            when (mode) {
                StaffMode.ausgabe -> KitchenView(eventId = user.eventId, orderDetail = { order, onClose -> OrderDetailView(order, onClose) })
                StaffMode.abendkasse -> TicketScannerView(eventId = user.eventId)
                // In service mode, going back from the menu asks for a logout.
                StaffMode.service -> MenuOrderView(mode, user.eventId, onBack = onLogout)
                StaffMode.bar, StaffMode.kasse, StaffMode.stand -> BarMainView(user.eventId, BarStation.fromRaw(mode.name)!!)
            }
        }
    }
}

/** Logs out after the button has been held for [logoutHoldSeconds]; letting go cancels. */
@Composable
private fun LogoutHoldButton(onLogout: () -> Unit) {
    // Timer job and elapsed progress are shared with trackLogoutHold, which also gets the scope,
    // the hold length and the latest onLogout.
    val holdTimer = remember { mutableStateOf<Job?>(null) }
    val progress = remember { mutableStateOf(0.0) }
    val scope = rememberCoroutineScope()
    val currentOnLogout = rememberUpdatedState(onLogout)
    Column(
        modifier = Modifier.clip(RoundedCornerShape(50)).background(Color.systemRed)
            .pointerInput(Unit) { awaitEachGesture { trackLogoutHold(holdTimer, scope, progress, logoutHoldSeconds, currentOnLogout) } }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Abmelden (halten)", color = Color.White, style = AppFont.footnote.weight(FontWeight.SemiBold))
        // The bar appears once progress is above zero, and it fills as progress divided by
        // logoutHoldSeconds, so 0.75 gives a half-full bar.
        if (progress.value > 0) {
            Spacer(Modifier.padding(2.dp))
            LinearProgressIndicator(progress = { (progress.value / logoutHoldSeconds).toFloat() }, color = Color.White)
        }
    }
}
