package ch.dranera.taporder

import ch.dranera.taporder.core.dicts
import ch.dranera.taporder.core.value
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max

/**
 * Clears only the claim; table lists and payment results are kept.
 */
fun LoginWebSocketService.resetTableClaimState() {
    tablePaymentClaim = null
    tablePaymentLock = null
    pendingTableClaimRef = null
    tableClaimState = PaymentCommandState.Idle
}

fun LoginWebSocketService.resetTableTabsState() {
    loginTableTabsEnabled = false
    eventTables = emptyList()
    eventTablesLoadState = TableListLoadState.Idle
    eventTablesServerEnabled = false
    openTables = emptyList()
    openTablesLoadState = TableListLoadState.Idle
    tablePaymentClaim = null
    tableClaimState = PaymentCommandState.Idle
    tablePaymentLock = null
    tablePaymentState = TablePaymentState.Idle
    tableChanged = null
    lastTablePaymentResult = null
    orderSubmitFailureCode = null
    pendingTableClaimRef = null
    pendingTablePaidRef = null
    pendingTablePaymentDraft = null
}

fun LoginWebSocketService.syncLoginTableTabsFlag(dict: JSONObject) {
    // A missing key keeps the previous value rather than turning tabs off.
    if (!dict.has("table_tabs_enabled")) return
    loginTableTabsEnabled = LoginWebSocketService.handshakeBool(dict.value("table_tabs_enabled"))
}

fun LoginWebSocketService.handleEventTablesData(json: JSONObject) {
    if (json.value("ok") != true) {
        val message = BonJSON.trimmedOrNil(json.value("message"))
            ?: BonJSON.trimmedOrNil(json.value("error"))
        eventTablesLoadState = TableListLoadState.Failed(message ?: "Tische konnten nicht geladen werden.")
        return
    }
    eventTablesServerEnabled = BonJSON.boolVal(json.value("enabled"))
    eventTables = EventTableModel.parseList(json.value("tables"))
    eventTablesLoadState = TableListLoadState.Loaded
}

fun LoginWebSocketService.handleOpenTables(json: JSONObject) {
    if (json.value("ok") != true) {
        val message = BonJSON.trimmedOrNil(json.value("message"))
            ?: BonJSON.trimmedOrNil(json.value("error"))
        openTablesLoadState = TableListLoadState.Failed(message ?: "Offene Tische konnten nicht geladen werden.")
        return
    }
    openTables = OpenTableModel.parseList(json.value("tables"))
    openTablesLoadState = TableListLoadState.Loaded
}

fun LoginWebSocketService.handleOpenTablesChanged(json: JSONObject) {
    val eventId = BonJSON.intVal(json.value("event_id"))
    val currentEventId = activeUser?.eventId ?: scannedUser?.eventId ?: 0
    // An event id of 0 means unknown, so the reply is skipped only when both ids are known and
    // differ.
    if (eventId > 0 && currentEventId > 0 && eventId != currentEventId) return
    // Reload only when tabs are enabled or the list was already requested, so no unrequested fetch
    // starts.
    if (!tableTabsEnabled && openTablesLoadState == TableListLoadState.Idle) return
    loadOpenTables()
}

fun LoginWebSocketService.handlePaymentClaimTableResult(json: JSONObject) {
    // Ignore replies that belong to a different claim request.
    val requestRef = BonJSON.trimmedOrNil(json.value("client_ref"))
    // A reply with no client_ref, or one arriving while nothing is pending, is still accepted.
    if (requestRef != null && pendingTableClaimRef != null && requestRef != pendingTableClaimRef) return
    // Cleared for both success and failure, so a later reply for the same ref passes the check
    // above.
    pendingTableClaimRef = null

    val ok = json.value("ok") == true
    // The table number may arrive as a string or a number; a non-positive number counts as absent.
    val tableNumber = TableJSON.normalizedTableNumber(BonJSON.trimmedOrNil(json.value("table_number"))
        ?: BonJSON.intVal(json.value("table_number")).takeIf { it > 0 }?.toString())

    if (!ok) {
        val code = BonJSON.trimmedOrNil(json.value("code")).orEmpty()
        val message = BonJSON.trimmedOrNil(json.value("message"))
            ?: BonJSON.trimmedOrNil(json.value("error"))
            ?: if (code.isNotEmpty()) TableTabsLabel.errorText(code) else "Tisch konnte nicht übernommen werden."
        if (code == "TABLE_CLAIMED" || code == "PAYMENT_CLAIMED") {
            tablePaymentLock = TablePaymentLockInfo(
                tableNumber = tableNumber,
                claimedByName = BonJSON.trimmedOrNil(json.value("claimed_by_name")),
                claimAgeSeconds = BonJSON.optInt(json.value("claim_age_seconds")),
                message = message,
            )
        }
        tableClaimState = PaymentCommandState.Failed(message)
        return
    }

    // Insertion order follows the reply; a duplicate order id overwrites the earlier session.
    val sessions = LinkedHashMap<Int, OrderPaymentSession>()
    val sessionsValue = json.value("sessions")
    if (sessionsValue is JSONArray) {
        for (dict in dicts(sessionsValue)) {
            val orderId = BonJSON.intVal(dict.value("order_id"))
            if (orderId <= 0) continue
            sessions[orderId] = parsePaymentSession(dict)
            applyPaidQuantities(dict, orderId)
        }
    } else if (sessionsValue is JSONObject) {
        val keys = sessionsValue.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val dict = sessionsValue.value(key) as? JSONObject ?: continue
            // A positive order_id field wins over the map key; if both are non-positive the entry
            // is skipped.
            val orderId = BonJSON.intVal(dict.value("order_id")).takeIf { it > 0 }
                ?: BonJSON.intVal(key)
            if (orderId <= 0) continue
            sessions[orderId] = parsePaymentSession(dict)
            applyPaidQuantities(dict, orderId)
        }
    }

    // Without order_ids the claim uses the session ids in ascending order, for example 7, 3 gives
    // [3, 7].
    val orderIds = TableJSON.intList(json.value("order_ids")).ifEmpty { sessions.keys.sorted() }
    val updatedOrders = orders.toMutableList()
    var mutated = false
    for ((id, session) in sessions) {
        val index = updatedOrders.indexOfFirst { it.id == id }
        if (index < 0) continue
        updatedOrders[index] = updatedOrders[index].copy(paymentSession = session)
        mutated = true
    }
    // The list is reassigned only when at least one loaded order got a session.
    if (mutated) orders = updatedOrders

    tablePaymentClaim = TablePaymentClaim(tableNumber, orderIds, sessions.toMap())
    tablePaymentLock = null
    tableClaimState = PaymentCommandState.Ok
}

fun LoginWebSocketService.handleMarkPaidTableResult(json: JSONObject) {
    // Ignore replies that belong to a different payment request.
    val requestRef = BonJSON.trimmedOrNil(json.value("client_ref"))
    val pendingRef = pendingTablePaidRef
    if (requestRef != null && pendingRef != null && requestRef != pendingRef) return

    val ok = json.value("ok") == true
    val code = BonJSON.trimmedOrNil(json.value("code"))
    val draft = pendingTablePaymentDraft
    val tableNumber = BonJSON.trimmedOrNil(json.value("table_number"))?.let { TableJSON.normalizedTableNumber(it) }
        ?: BonJSON.intVal(json.value("table_number")).takeIf { it > 0 }?.toString()
        ?: draft?.tableNumber
        ?: tablePaymentClaim?.tableNumber
        ?: ""
    val orderIds = TableJSON.intList(json.value("order_ids")).ifEmpty { draft?.orderIds.orEmpty() }

    // ALREADY_PAID is not treated as a failure: it falls through and produces a normal result.
    if (!ok && code != "ALREADY_PAID") {
        val isWalletFailure = code?.startsWith("WALLET_") == true
        val message = BonJSON.trimmedOrNil(json.value("message"))
            ?: BonJSON.trimmedOrNil(json.value("error"))
            ?: code?.let(TableTabsLabel::errorText)
            ?: "Sammelzahlung konnte nicht verbucht werden."

        if (code == "TABLE_CHANGED") {
            tableChanged = TableChangedInfo(
                tableNumber = tableNumber,
                orderIds = TableJSON.intList(json.value("order_ids_now")),
                message = message,
            )
        }
        if (code == "TABLE_CLAIMED" || code == "PAYMENT_CLAIMED") {
            tablePaymentLock = TablePaymentLockInfo(
                tableNumber = tableNumber,
                claimedByName = BonJSON.trimmedOrNil(json.value("claimed_by_name")),
                claimAgeSeconds = BonJSON.optInt(json.value("claim_age_seconds")),
                message = message,
            )
        }
        // Cleared on non-wallet failures, so a stale wallet error is not shown for a different
        // failure.
        markPaidWalletFailure = if (isWalletFailure) {
            WalletFailureInfo.parse(json, code ?: "", message)
        } else null
        tablePaymentState = TablePaymentState.Failed(code, message)
        return
    }

    // Negative amounts are clamped, so -2.5 becomes 0.0.
    val total = max(0.0, BonJSON.doubleVal(json.value("total")))
    val bonAmount = max(0.0, BonJSON.doubleVal(json.value("bon_amount")))
    val walletAmount = max(0.0, BonJSON.doubleVal(json.value("wallet_amount")))
    val depositAmount = max(0.0, BonJSON.doubleVal(json.value("deposit_amount")))
    // method is preferred, then payment_method, then the method from the pending draft.
    val paymentMethod = BonJSON.trimmedOrNil(json.value("method"))
        ?: BonJSON.trimmedOrNil(json.value("payment_method"))
        ?: draft?.paymentMethod
    // Only an ALREADY_PAID failure reaches here with ok false, so any such reply counts as already
    // paid.
    val alreadyPaid = !ok || BonJSON.boolVal(json.value("already_paid")) || code == "ALREADY_PAID"

    val result = TablePaymentResult(
        tableNumber = tableNumber,
        orderIds = orderIds,
        total = total,
        bonAmount = bonAmount,
        walletAmount = walletAmount,
        depositAmount = depositAmount,
        paymentMethod = paymentMethod,
        alreadyPaid = alreadyPaid,
    )

    pendingTablePaidRef = null
    // The claim is dropped only when it is for the table just paid, so a claim on another table
    // survives.
    if (tablePaymentClaim?.tableNumber == tableNumber) {
        tablePaymentClaim = null
        tableClaimState = PaymentCommandState.Idle
    }
    tablePaymentLock = null
    markPaidWalletFailure = null
    lastTablePaymentResult = result
    tablePaymentState = TablePaymentState.Succeeded(result)
    // Refresh only when the open table list was already requested.
    if (openTablesLoadState != TableListLoadState.Idle) {
        loadOpenTables()
    }
}
