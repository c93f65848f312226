package ch.dranera.taporder

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.zIndex

import ch.dranera.taporder.core.LocalLoginService
import ch.dranera.taporder.core.OnChange
import ch.dranera.taporder.core.fmt2
import ch.dranera.taporder.core.systemBackground
import ch.dranera.taporder.core.systemGreen
import ch.dranera.taporder.core.systemOrange

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Collected payment for all open orders of one table. Guards the opening
 * (connection, single-order progress), hosts the payment sheet and rebuilds
 * it when the table's orders change.
 */
@Composable
fun TablePaymentView(
    eventId: Int,
    request: TablePaymentRequest,
    /** Passed through to the payment host. */
    barRelay: BarRelaySocket? = null,
    onClose: () -> Unit,
    /** Called with the ids of the paid orders. */
    onCompleted: (List<Int>) -> Unit,
) {
    val service = LocalLoginService.current
    val scope = rememberCoroutineScope()

    val loaded = request.orders
    // This is seeded once from the request. Later changes to the orders arrive only through a
    // reload, not through recomposition with a new request.
    val latestOrders = remember { mutableStateOf(loaded) }
    val hostGeneration = remember { mutableStateOf(0) }
    /** Notice shown when the table changed or a reload failed. */
    val changeMessage = remember { mutableStateOf<String?>(null) }
    val isReloading = remember { mutableStateOf(false) }
    /** Bumped per reload request so the timeout only fires if that request
     *  is still the pending one. */
    val reloadToken = remember { mutableStateOf(0) }
    /** Non-null: the collective payment cannot start; the message is shown. */
    val startBlocker = remember { mutableStateOf<String?>(null) }
    /** Carry staged by the host when the table changed; consumed by the next reload. */
    val tpvCarry = remember { mutableStateOf<TablePaymentCarry?>(null) }
    /** Carry handed to the host as its initial cash. */
    val tpvCarryForHost = remember { mutableStateOf<TablePaymentCarry?>(null) }

    /** Money already collected: the change notice offers no close, only reload. */
    val collected = tpvCarry.value?.collected == true

    /** Title: table number and count of orders. */
    val title = "${request.tableNumber} \u00b7 ${latestOrders.value.size} Best."

    HoldsBackAlerts()

    Box(Modifier.fillMaxSize()) {
        // No open order left: show the closing dialog, reporting cash that
        // can no longer be assigned to any order.
        if (latestOrders.value.isEmpty()) {
            BackHandler(enabled = true) { onClose() }
            Box(Modifier.fillMaxSize().background(Color.systemBackground))
            val iCarry = tpvCarryForHost.value
            var iMessage = "An Tisch ${request.tableNumber} ist keine offene Bestellung mehr \u2013 alles ist bezahlt oder storniert."
            // The 0.001 threshold keeps floating-point residue from showing a refund of CHF 0.00.
            if (iCarry != null && iCarry.refundable > 0.001) {
                iMessage += "\n\nAus der vorherigen Zusammenstellung wurden CHF ${fmt2(iCarry.refundable)} " +
                    "kassiert (${iCarry.summary()}), die nun keiner Bestellung mehr zugeordnet werden k\u00f6nnen " +
                    "\u2013 bitte dem Gast bar zur\u00fcckgeben."
            }
            GateDialog(
                icon = "checkmark.seal.fill",
                iconColor = Color.systemGreen,
                title = "Nichts mehr offen",
                text = iMessage,
            ) { GateButton("OK", null, GateButtonStyle.primary, onClose) }
        } else {
            // Keyed to the generation so each rebuild gets a fresh host.
            key(hostGeneration.value) {
                TablePaymentHost(
                    eventId = eventId,
                    tableNumber = request.tableNumber,
                    title = title,
                    orders = latestOrders.value,
                    barRelay = barRelay,
                    initialCash = tpvCarryForHost.value,
                    onClose = onClose,
                    onPaid = {
                        onCompleted(latestOrders.value.map { it.id })
                    },
                    onTableChanged = { state ->
                        // The host reports a change of the table: stage its
                        // carry and raise the notice.
                        tpvOnTableChanged(request, tpvCarry, changeMessage, state)
                    },
                )
            }
        }

        // Host banner: live change / reload problem (neu laden / schliessen).
        changeMessage.value?.let { message ->
            BackHandler(enabled = true) {
                // Once money is collected, back reloads instead of closing, because closing would
                // drop the collected amount.
                if (collected) {
                    tpvReload(
                        service = service,
                        eventId = eventId,
                        request = request,
                        loadToken = reloadToken,
                        isReloading = isReloading,
                        changeMessage = changeMessage,
                        scope = scope,
                        carryLocked = collected,
                    )
                } else {
                    tpvClose(service, request, onClose)
                }
            }
            GateDialog(
                icon = "arrow.clockwise",
                iconColor = Color.systemOrange,
                title = "Tisch hat sich ge\u00e4ndert",
                text = message,
                modifier = Modifier.zIndex(95f),
            ) {
                GateButton("Neu laden", "arrow.clockwise", GateButtonStyle.primary) {
                    tpvReload(
                        service = service,
                        eventId = eventId,
                        request = request,
                        loadToken = reloadToken,
                        isReloading = isReloading,
                        changeMessage = changeMessage,
                        scope = scope,
                        carryLocked = collected,
                    )
                }
                // Close is offered only while nothing is collected, matching the back handling
                // above.
                if (!collected) {
                    GateButton("Schliessen", null, GateButtonStyle.quiet, action = {
                        tpvClose(service, request, onClose)
                    })
                }
            }
        }
        // Reload feedback over the sheet.
        if (isReloading.value) {
            // Layer order: change notice 95, reload overlay 96, start blocker 97. A start refusal
            // stays above everything else.
            Box(Modifier.fillMaxSize().zIndex(96f)) {
                BonBusyOverlay(text = "Tisch wird neu geladen \u2026", onCancel = null)
            }
        }
        // Fail-closed opening refusal (disconnected / single-order progress).
        startBlocker.value?.let { message ->
            BackHandler(enabled = true) { tpvClose(service, request, onClose) }
            GateDialog(
                icon = "exclamationmark.triangle.fill",
                iconColor = Color.systemOrange,
                title = "Sammelzahlung nicht m\u00f6glich",
                text = message,
                modifier = Modifier.zIndex(97f),
            ) {
                GateButton("OK", null, GateButtonStyle.primary) { tpvClose(service, request, onClose) }
            }
        }
    }

    // Check once on entry whether the collective payment may start.
    LaunchedEffect(Unit) { tpvCheckStart(service, startBlocker, latestOrders, tpvCarryForHost) }

    // Result of a reload started from the change notice; ignored unless
    // a reload is pending.
    OnChange(service.ordersLoadState) { result ->
        if (!isReloading.value) return@OnChange
        when (result) {
            OrdersLoadState.Loaded -> {
                isReloading.value = false
                // Only unpaid orders of this table are kept. A missing tableId is looked up as an
                // empty string.
                val unpaid = service.orders.filter {
                    it.isUnpaid &&
                        LoginWebSocketService.tableNumber(it.tableId ?: "") == request.tableNumber
                }
                // Amounts the staged carry had paid on orders that are no
                // longer open at the table are merged into its credit.
                var hostCarry: TablePaymentCarry? = null
                val pending = tpvCarry.value
                // The staged carry is taken and cleared before the merge, so it is applied to
                // exactly one rebuild. A later reload with no new table change starts the host
                // without it.
                tpvCarry.value = null
                if (pending != null) {
                    val unpaidIds = unpaid.mapTo(mutableSetOf()) { it.id }
                    // Money the carry had paid on orders that are no longer open moves into its
                    // credit. For example, paidByOrder {1: 10.00, 2: 5.00} with only order 1 still
                    // open gives 5.00, so a credit of 3.00 becomes 8.00.
                    val unrepresented = pending.paidByOrder
                        .filterKeys { it !in unpaidIds }
                        .values
                        .sum()
                    // paidByOrder is emptied, so per-order amounts never carry into the new host;
                    // all staged money reaches it as credit.
                    hostCarry = pending.copy(
                        credit = pending.credit + unrepresented, paidByOrder = emptyMap())
                }
                // This is null when nothing was staged, which also clears cash handed to a
                // previous host.
                tpvCarryForHost.value = hostCarry
                latestOrders.value = unpaid
                // The host is keyed to this generation. Bumping it discards the old host and
                // builds a new one from the fresh orders and the merged initial cash.
                hostGeneration.value += 1
                // With no order left, the closing dialog replaces the host, so no start check is
                // needed.
                if (unpaid.isNotEmpty()) {
                    // Re-run the start check against the fresh orders.
                    tpvCheckStart(service, startBlocker, latestOrders, tpvCarryForHost)
                }
            }
            is OrdersLoadState.Failed -> {
                isReloading.value = false
                changeMessage.value =
                    "Neu laden fehlgeschlagen: ${result.message}"
            }
            else -> {}
        }
    }
}

/** Start gate:
 *  1. connection must be up - on loss the opening refuses (fail-closed);
 *  2. an order already carrying single-order progress must be collected
 *     individually first. */
private fun tpvCheckStart(
    service: LoginWebSocketService,
    startBlocker: MutableState<String?>,
    latestOrders: MutableState<List<ServerOrderModel>>,
    tpvCarryForHost: MutableState<TablePaymentCarry?>,
) {
    // The connection is checked first. While offline, the blocker shows only the connection
    // message, whatever progress the orders carry.
    if (service.connectionState != LoginWebSocketService.ConnectionState.Connected) {
        startBlocker.value =
            "Keine Verbindung zum Server. Die Sammelzahlung ist nur online m\u00f6glich " +
                "\u2013 bitte Verbindung pr\u00fcfen oder die Bestellungen einzeln kassieren."
        return
    }
    val progressed = latestOrders.value.filter { TablePaymentViewSupport.hasSingleProgress(it.payment) }
    if (progressed.isEmpty()) {
        // This clears a blocker raised by an earlier check, so a reload that removes the
        // progressed orders reopens the payment.
        startBlocker.value = null
        return
    }
    val list = progressed.joinToString(", ") { "#${it.id}" }
    var message =
        "Bestellung $list wird bereits einzeln kassiert (Teilzahlung, Trinkgeld, " +
            "Bon oder Wertkarte angerechnet). Bitte diese Bestellung zuerst einzeln " +
            "abschliessen \u2013 danach ist die Sammelzahlung f\u00fcr den Rest m\u00f6glich."
    val iCarry = tpvCarryForHost.value
    // The note about the saved interim amount appears only when the carry holds money.
    if (iCarry != null && iCarry.hasMoney) {
        message += "\n\nDer bereits kassierte Zwischenstand (${iCarry.summary()}) " +
            "wird am Tisch gespeichert und beim n\u00e4chsten \u00abAlles bezahlen\u00bb wieder angerechnet."
    }
    startBlocker.value = message
}

/** Change reported by the host: stage the carry for the next reload and
 *  raise the notice unless one is already shown. */
private fun tpvOnTableChanged(
    request: TablePaymentRequest,
    tpvCarry: MutableState<TablePaymentCarry?>,
    changeMessage: MutableState<String?>,
    carry: TablePaymentCarry,
) {
    tpvCarry.value = carry
    // The carry is always replaced first, so a change reported while a notice is open still stages
    // the newest carry.
    if (changeMessage.value != null) return // one notice at a time
    var message = "Die Bestellungen an Tisch ${request.tableNumber} haben sich " +
        "ge\u00e4ndert (neu geschrieben, einzeln bezahlt oder storniert). Die " +
        "Sammelzahlung wird mit dem aktuellen Stand neu aufgebaut; bereits " +
        "kassierte Positionen bleiben an ihrer Bestellung gespeichert."
    if (carry.hasMoney) {
        message += "\n\nAus dieser Zusammenstellung wird \u00fcbernommen: ${carry.summary()}."
    }
    if (carry.collected) {
        message += "\n\nSchliessen ist erst nach dem Abschluss der Zahlung m\u00f6glich " +
            "\u2013 sonst ginge kassiertes Geld verloren."
    }
    changeMessage.value = message
}

/** Reload (neu laden): fires a fresh orders load for the table, with a
 *  timeout. */
private fun tpvReload(
    service: LoginWebSocketService,
    eventId: Int,
    request: TablePaymentRequest,
    loadToken: MutableState<Int>,
    isReloading: MutableState<Boolean>,
    changeMessage: MutableState<String?>,
    scope: CoroutineScope,
    carryLocked: Boolean,
) {
    // The open notice is dismissed right away. It reappears only with the offline message or with
    // a reload result.
    changeMessage.value = null
    if (service.connectionState != LoginWebSocketService.ConnectionState.Connected) {
        changeMessage.value = "Keine Verbindung zum Server \u2013 bitte sp\u00e4ter erneut laden."
        return
    }
    isReloading.value = true
    // Each request gets a new token, so its timer can tell whether it is still the latest one.
    loadToken.value += 1
    val token = loadToken.value
    service.loadOrders(eventId, request.tableNumber)
    // A reply is the ordersLoadState change handled by the root; only a
    // request that STAYS pending for 8 s closes the busy state.
    scope.launch {
        delay(8_000L)
        // The token check stops the timer of an earlier reload from ending a later reload that is
        // still pending. A reply that already cleared isReloading also disarms it.
        if (isReloading.value && loadToken.value == token) {
            isReloading.value = false
            changeMessage.value = if (carryLocked) {
                "Keine Antwort vom Server. Bitte erneut laden \u2013 der bereits " +
                    "kassierte Zwischenstand wartet auf die neue Zusammenstellung."
            } else {
                "Keine Antwort vom Server. Bitte erneut laden oder die " +
                    "Sammelzahlung schliessen."
            }
        }
    }
}

/** Close: release the table payment at the server, then dismiss. */
private fun tpvClose(
    service: LoginWebSocketService,
    request: TablePaymentRequest,
    onClose: () -> Unit,
) {
    // The table payment is released at the server before the view is dismissed.
    service.releaseTablePayment(request.tableNumber)
    onClose()
}

/**
 * Shows a busy overlay over [content] while awaiting the server's result of
 * a collective payment, and forwards success, failure or a missing reply
 * (20 s timeout or lost connection).
 */
@Composable
fun TablePaymentResultHandlers(
    service: LoginWebSocketService,
    awaiting: MutableState<Boolean>,
    /** Called on success. */
    onSucceeded: () -> Unit,
    /** Called with message and code on failure. */
    onFailed: (message: String, code: String?) -> Unit,
    /** Called with a hint when no reply arrives. */
    onNoReply: (message: String) -> Unit,
    content: @Composable () -> Unit,
) {
    Box {
        content()
        if (awaiting.value) {
            Box(Modifier.matchParentSize().zIndex(95f)) {
                BonBusyOverlay(
                    text = "Sammelzahlung wird verbucht \u2026",
                    onCancel = {
                        tpvGiveUpWaiting(
                            awaiting,
                            service,
                            onNoReply,
                            "Keine R\u00fcckmeldung vom Server. Bitte in den Bestellungen " +
                                "pr\u00fcfen, ob die Zahlung angekommen ist; sonst erneut abschliessen.",
                        )
                    },
                )
            }
        }
    }

    // The result is only applied while waiting.
    OnChange(service.tablePaymentState) { result ->
        if (!awaiting.value) return@OnChange
        when (result) {
            is TablePaymentState.Succeeded -> {
                awaiting.value = false
                onSucceeded()
            }
            is TablePaymentState.Failed -> {
                awaiting.value = false
                onFailed(result.message, result.code)
            }
            else -> {}
        }
    }

    // Timeout: no reply after 20 s -> stop waiting and show the hint.
    LaunchedEffect(awaiting.value) {
        // This effect restarts whenever awaiting changes. Clearing awaiting cancels a running
        // timer, and the check here keeps the false case from starting one.
        if (!awaiting.value) return@LaunchedEffect
        delay(20_000L)
        if (!isActive) return@LaunchedEffect
        tpvGiveUpWaiting(
            awaiting,
            service,
            onNoReply,
            "Keine R\u00fcckmeldung vom Server. Bitte in den Bestellungen pr\u00fcfen, " +
                "ob die Zahlung angekommen ist; sonst erneut abschliessen.",
        )
    }
    // And on disconnect while a confirmation is pending.
    OnChange(service.connectionState) { connection ->
        if (awaiting.value && connection != LoginWebSocketService.ConnectionState.Connected) {
            tpvGiveUpWaiting(
                awaiting,
                service,
                onNoReply,
                "Verbindung unterbrochen. Keine R\u00fcckmeldung vom Server. " +
                    "Bitte in den Bestellungen pr\u00fcfen, ob die Zahlung angekommen ist; " +
                    "sonst erneut abschliessen.",
            )
        }
    }
}

/** Stops waiting: clears awaiting, resets the table payment state and
 *  reports the message. */
private fun tpvGiveUpWaiting(
    awaiting: MutableState<Boolean>,
    service: LoginWebSocketService,
    onNoReply: (String) -> Unit,
    message: String,
) {
    // Cancel, timeout and disconnect can all fire for one wait. This guard lets only the first one
    // reset the state and report.
    if (!awaiting.value) return
    awaiting.value = false
    // Awaiting is already false here, so a late result is no longer applied by the result handler.
    service.resetTablePaymentState()
    onNoReply(message)
}
