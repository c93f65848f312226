package ch.dranera.taporder

import android.util.Log
import ch.dranera.taporder.core.jsonArrayOf
import ch.dranera.taporder.core.jsonOf
import ch.dranera.taporder.core.value
import java.util.UUID
import org.json.JSONObject

// Order and payment command helpers that extend LoginWebSocketService:
// item preparation details, payment claims, progress and heartbeats, and table payment handling.
fun LoginWebSocketService.handleItemPrepDetail(json: JSONObject) {
    val requestedId = BonJSON.intVal(json.value("item_id"))
    // Only applies while a detail request is loading; a reply arriving after Loaded or Failed, or
    // with no request, is ignored.
    val loading = itemPrepDetailState as? ItemPrepDetailState.Loading ?: return
    val itemId = loading.itemId
    // Replies for another item are dropped as stale; an item_id of 0 is accepted as belonging to
    // the item currently loading.
    if (itemId != requestedId && requestedId != 0) return
    val detail = if (json.value("ok") == true) ItemPrepDetail.parse(json) else null
    if (detail == null) {
        // The server message wins, then the error text, then a fixed German fallback, so Failed
        // always carries a non-empty message.
        val message = BonJSON.trimmedOrNil(json.value("message"))
            ?: BonJSON.trimmedOrNil(json.value("error"))
            ?: "Details konnten nicht geladen werden."
        itemPrepDetailState = ItemPrepDetailState.Failed(itemId, message)
        return
    }
    itemPrepDetailState = ItemPrepDetailState.Loaded(detail)
}

fun LoginWebSocketService.sendPaymentCommand(payload: JSONObject): Boolean {
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) {
        return false
    }
    val text = encode(payload) ?: return false
    // True means the command was handed to the socket; a send error is only logged and does not
    // change the result.
    sendText(text)?.let { error -> Log.w("LoginWebSocketService", "payment command send error: $error") }
    return true
}

fun LoginWebSocketService.claimPayment(orderId: Int, force: Boolean = false): Boolean {
    if (orderId <= 0) return false
    paymentSessionOrderId = orderId
    paymentCommandState = PaymentCommandState.Working
    return sendPaymentCommand(
        jsonOf(
            "type" to "payment_claim",
            "client_ref" to java.util.UUID.randomUUID().toString(),
            "order_id" to orderId,
            "force" to force
        )
    )
}

fun LoginWebSocketService.savePaymentProgress(
    orderId: Int,
    paidItems: List<PaidItemEntry>? = null,
    accumulatedTip: Double? = null,
    splitMode: String? = null,
    splitPaidPersons: Int? = null,
    splitTotalPersons: Int? = null,
    step: java.util.Optional<String?>? = null,
    pendingMethod: java.util.Optional<String?>? = null,
    bonRedemptions: List<BonRedemptionDraft>? = null,
    walletRedemptions: List<WalletRedemptionDraft>? = null,
    paymentParts: List<PaymentPartDraft>? = null
): Boolean {
    if (orderId <= 0) return false
    return sendPaymentCommand(
        jsonOf(
            "type" to "payment_progress",
            "client_ref" to java.util.UUID.randomUUID().toString(),
            "order_id" to orderId
        ).also {
            // At most the first 10 bon drafts are sent; the rest are silently cut.
            bonRedemptions?.let { drafts ->
                it.put("bon_redemptions", jsonArrayOf(BonRedemptionDraft.payload(drafts.take(10))))
            }
            walletRedemptions?.let { drafts ->
                if (walletRedeemAvailable || drafts.isEmpty()) {
                    it.put("wallet_redemptions", jsonArrayOf(WalletRedemptionDraft.payload(drafts.filter { row -> row.amount > 0.001 })))
                }
            }
            paidItems?.let { items ->
                it.put("paid_items", jsonArrayOf(items.map { item ->
                    jsonOf(
                        "order_item_id" to item.orderItemId,
                        "paid_quantity" to maxOf(0, item.paidQuantity)
                    )
                }))
            }
            accumulatedTip?.let { tip -> it.put("accumulated_tip", maxOf(0.0, tip)) }
            paymentParts?.let { parts -> it.put("payment_parts", jsonArrayOf(PaymentPartDraft.payload(parts))) }
            splitMode?.let { mode -> it.put("split_mode", mode) }
            splitPaidPersons?.let { persons -> it.put("split_paid_persons", maxOf(0, persons)) }
            splitTotalPersons?.let { persons -> it.put("split_total_persons", maxOf(0, persons)) }
            // Three states: a null Optional leaves the field out, an empty Optional sends JSON
            // null to clear it, and a present Optional sends the value.
            if (step != null) it.put("payment_step", if (step.isPresent) step.get() else JSONObject.NULL)
            if (pendingMethod != null) it.put("payment_method_pending", if (pendingMethod.isPresent) pendingMethod.get() else JSONObject.NULL)
        }
    )
}

fun LoginWebSocketService.sendPaymentHeartbeat(orderId: Int): Boolean {
    if (orderId <= 0) return false
    // Heartbeats carry no client_ref, unlike claim, progress and release.
    return sendPaymentCommand(jsonOf("type" to "payment_heartbeat", "order_id" to orderId))
}

fun LoginWebSocketService.releasePayment(orderId: Int): Boolean {
    if (orderId <= 0) return false
    return sendPaymentCommand(
        jsonOf(
            "type" to "payment_release",
            "client_ref" to java.util.UUID.randomUUID().toString(),
            "order_id" to orderId
        )
    )
}

fun LoginWebSocketService.loadEventTables() {
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) {
        // The Failed state is set only when no tables are cached, so an existing list stays on
        // screen without an error.
        if (eventTables.isEmpty()) {
            eventTablesLoadState = TableListLoadState.Failed("Verbindung zum Server ist nicht bereit.")
        }
        return
    }
    eventTablesLoadState = TableListLoadState.Loading
    encode(jsonOf("type" to "load_event_tables"))?.let {
        sendText(it)?.let { error ->
            if (eventTablesLoadState is TableListLoadState.Loading) {
                eventTablesLoadState = TableListLoadState.Failed("Tische konnten nicht geladen werden.")
            }
            Log.w("LoginWebSocketService", "load_event_tables send error: $error")
        }
    }
}

fun LoginWebSocketService.loadOpenTables() {
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) {
        if (openTables.isEmpty()) {
            openTablesLoadState = TableListLoadState.Failed("Verbindung zum Server ist nicht bereit.")
        }
        return
    }
    openTablesLoadState = TableListLoadState.Loading
    encode(jsonOf("type" to "list_open_tables"))?.let {
        sendText(it)?.let { error ->
            if (openTablesLoadState is TableListLoadState.Loading) {
                openTablesLoadState = TableListLoadState.Failed("Offene Tische konnten nicht geladen werden.")
            }
            Log.w("LoginWebSocketService", "list_open_tables send error: $error")
        }
    }
}

fun LoginWebSocketService.claimTablePayment(tableNumber: String, force: Boolean = false): Boolean {
    // A table number that is empty after normalization is rejected before any state changes.
    val normalized = TableJSON.normalizedTableNumber(tableNumber).ifEmpty { return false }
    val clientRef = UUID.randomUUID().toString()
    // The ref is stored before sending so the reply can be matched, and a previous lock is
    // cleared. On a failed send the ref is reset and the state becomes Failed.
    pendingTableClaimRef = clientRef
    tablePaymentLock = null
    tableClaimState = PaymentCommandState.Working
    val payload = jsonOf(
        "type" to "payment_claim_table",
        "client_ref" to clientRef,
        "table_number" to normalized
    ).also { if (force) it.put("force", true) }
    val ok = sendPaymentCommand(payload)
    if (!ok) {
        pendingTableClaimRef = null
        tableClaimState = PaymentCommandState.Failed(
            "Keine Verbindung zum Server. Eine Sammelzahlung für einen Tisch braucht eine Verbindung – bitte kurz warten und erneut versuchen."
        )
    }
    return ok
}

fun LoginWebSocketService.sendPaymentHeartbeat(tableNumber: String): Boolean {
    val normalized = TableJSON.normalizedTableNumber(tableNumber).ifEmpty { return false }
    return sendPaymentCommand(jsonOf("type" to "payment_heartbeat", "table_number" to normalized))
}

fun LoginWebSocketService.releaseTablePayment(tableNumber: String): Boolean {
    val normalized = TableJSON.normalizedTableNumber(tableNumber).ifEmpty { return false }
    // The local claim is only dropped if it belongs to the same normalized table.
    if (tablePaymentClaim?.tableNumber == normalized) tablePaymentClaim = null
    pendingTableClaimRef = null
    tableClaimState = PaymentCommandState.Idle
    return sendPaymentCommand(
        jsonOf(
            "type" to "payment_release",
            "client_ref" to UUID.randomUUID().toString(),
            "table_number" to normalized
        )
    )
}

fun LoginWebSocketService.markTablePaid(draft: TablePaymentDraft) {
    // Earlier table-change and wallet-failure results are cleared before validation, so a rejected
    // draft does not show stale details.
    tableChanged = null
    markPaidWalletFailure = null
    if (draft.tableNumber.isEmpty() || draft.orderIds.isEmpty()) {
        tablePaymentState = TablePaymentState.Failed(
            code = "ORDER_IDS_REQUIRED",
            userMessage = TableTabsLabel.errorText("ORDER_IDS_REQUIRED")
        )
        return
    }
    if (!tableTabsEnabled) {
        tablePaymentState = TablePaymentState.Failed(
            code = "TABLE_TABS_DISABLED",
            userMessage = TableTabsLabel.errorText("TABLE_TABS_DISABLED")
        )
        return
    }
    if (draft.walletRedemptions.isNotEmpty() && !walletRedeemAvailable) {
        tablePaymentState = TablePaymentState.Failed(
            code = "WALLET_DISABLED",
            userMessage = PaymentMethodLabel.walletErrorFallback("WALLET_DISABLED")
        )
        return
    }
    if (connectionState == LoginWebSocketService.ConnectionState.Connected && socketTask != null) {
        val payload = draft.payload
        val text = encode(payload) ?: run {
            tablePaymentState = TablePaymentState.Failed(
                code = null,
                userMessage = "Sammelzahlung konnte nicht gesendet werden."
            )
            return
        }
        // Ref and draft are stored before sendText so a reply or a newer payment during the send
        // can be recognized by the check below.
        pendingTablePaidRef = draft.clientRef
        pendingTablePaymentDraft = draft
        tablePaymentState = TablePaymentState.Pending
        val socketError = sendText(text)
        // Table payments are not buffered: report a send failure unless this payment
        // has meanwhile been resolved or replaced by another one.
        if (socketError != null && pendingTablePaidRef == draft.clientRef) {
            tablePaymentState = TablePaymentState.Failed(
                code = "TABLE_OFFLINE",
                userMessage = "Keine Verbindung zum Server. Eine Sammelzahlung für einen Tisch braucht eine Verbindung – bitte kurz warten und erneut versuchen."
            )
            Log.w("LoginWebSocketService", "mark_paid_table send error (nicht gepuffert): $socketError")
        }
        return
    }
    // No buffering fallback for table payments; the failure goes back to the UI.
    tablePaymentState = TablePaymentState.Failed(
        code = "TABLE_OFFLINE",
        userMessage = "Keine Verbindung zum Server. Eine Sammelzahlung für einen Tisch braucht eine Verbindung – bitte kurz warten und erneut versuchen."
    )
}

fun LoginWebSocketService.markTablePaid(
    tableNumber: String,
    orderIds: List<Int>,
    paymentMethod: String? = null,
    tip: Double = 0.0,
    bonRedemptions: List<BonRedemptionDraft> = emptyList(),
    walletRedemptions: List<WalletRedemptionDraft> = emptyList(),
    photos: List<PaymentPhotoPayload> = emptyList(),
    clientRef: String? = null,
    paymentParts: List<PaymentPartDraft>? = null
) {
    markTablePaid(TablePaymentDraft(
        tableNumber = tableNumber,
        orderIds = orderIds,
        paymentMethod = paymentMethod,
        tip = tip,
        bonRedemptions = bonRedemptions,
        walletRedemptions = walletRedemptions,
        photos = photos,
        clientRef = clientRef ?: UUID.randomUUID().toString(),
        paymentParts = paymentParts
    ))
}

fun LoginWebSocketService.resetTablePaymentState() {
    tablePaymentState = TablePaymentState.Idle
    tableChanged = null
}
