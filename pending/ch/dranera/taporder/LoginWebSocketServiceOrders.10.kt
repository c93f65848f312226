package ch.dranera.taporder

import ch.dranera.taporder.core.array
import ch.dranera.taporder.core.dicts
import ch.dranera.taporder.core.string
import ch.dranera.taporder.core.value
import java.util.UUID
import kotlin.math.max
import org.json.JSONObject

/** An item hits this station when `order_point` is missing or 0 (Alle) or matches the
 *  viewer's orderPoint; a null viewer point shows everything; a negative point
 *  (Nicht an Ausgabe) never matches. */
internal fun stornoItemMatchesStation(orderPoint: Int?, viewerPoint: Int?): Boolean {
    // The order of checks matters: a negative point is rejected before the null-viewer check, so
    // "Nicht an Ausgabe" items stay hidden even for a viewer without a point.
    val point = orderPoint
    if (point == null) return true
    if (point < 0) return false
    if (point == 0) return true
    if (viewerPoint == null) return true
    return point == viewerPoint
}

/** Queues a storno notice for Ausgabe-role users. Items come from the message's
 *  `items[]` when present, otherwise from the order's cached items. Items are
 *  narrowed to this station (`stornoItemMatchesStation`) and to not-yet-served;
 *  the notice is skipped when none remain, when the cached order is already marked
 *  cancelled, or when a notice for the order is already queued. */
internal fun LoginWebSocketService.enqueueStornoNotice(json: JSONObject, order: ServerOrderModel) {
    val role = activeUser?.role ?: scannedUser?.role
    if (!LoginWebSocketService.isAusgabeRole(role)) return
    if (order.isCancelled) return
    // Only one notice per order may be queued; a repeated storno for the same order is dropped
    // until the queued one is dismissed.
    if (stornoNotices.any { it.orderId == order.id }) return
    val viewer = LoginWebSocketService.orderPoint(role)
    val items = mutableListOf<StornoNoticeItem>()
    val rawItems = json.array("items")
    // An empty `items` array counts as absent, so the cached items are used instead.
    if (rawItems != null && rawItems.length() > 0) {
        // Items supplied with the message: order_point/prep_status/name/quantity.
        for (raw in rawItems.dicts()) {
            val point = BonJSON.optInt(raw.value("order_point"))
            if (!stornoItemMatchesStation(point, viewer)) continue
            // A missing status counts as not served; "Served" or " served " is skipped too.
            val status = raw.string("prep_status").orEmpty().trim().lowercase()
            if (status == "served") continue
            val name = BonJSON.trimmedOrNil(raw.value("name")) ?: BonJSON.trimmedOrNil(raw.value("item_name")) ?: "Artikel"
            // Missing, zero or negative quantities show as 1, e.g. -2 → 1.
            val qty = max(1, BonJSON.optInt(raw.value("quantity")) ?: 1)
            items.add(StornoNoticeItem(name, qty))
        }
    } else {
        // No items in the message: fall back to the order's cached items.
        for (item in order.items) {
            if (!stornoItemMatchesStation(item.orderPoint, viewer)) continue
            if (item.prepStatus == PrepStatus.served) continue
            var displayName = item.itemName
            val base = item.parentName
            val variant = item.variantLabel
            // With parent "Bier" and variant "0,5 l" this gives "Bier – 0,5 l"; a variant equal to
            // itemName adds nothing.
            if (!base.isNullOrEmpty() && !variant.isNullOrEmpty()) {
                displayName = "$base – $variant"
            } else if (!variant.isNullOrEmpty() && variant != item.itemName) {
                displayName = "${item.itemName} – $variant"
            }
            items.add(StornoNoticeItem(displayName, max(1, item.quantity)))
        }
    }
    if (items.isEmpty()) return
    // A missing, zero or negative order_number falls back to the order id.
    val orderNumber = BonJSON.optInt(json.value("order_number")).takeIf { it != null && it > 0 } ?: order.id
    val tableId = BonJSON.trimmedOrNil(json.value("table_id")) ?: order.tableId
    val notice = StornoNoticeModel(
        id = UUID.randomUUID(),
        orderId = order.id,
        orderNumber = orderNumber,
        tableLabel = StornoNoticeModel.tableLabel(tableId, orderNumber),
        cancelledByName = BonJSON.trimmedOrNil(json.value("cancelled_by_name")) ?: order.cancelledByName,
        reason = BonJSON.trimmedOrNil(json.value("cancel_reason")) ?: BonJSON.trimmedOrNil(json.value("reason")),
        items = items.toList(),
    )
    // Appending keeps the oldest notice first, which currentStornoNotice and dismissal without an
    // id rely on.
    stornoNotices = stornoNotices + notice
}

/** The notice currently shown — the oldest, so popups appear in the order they
 *  came in. Null when the queue is empty. */
internal val LoginWebSocketService.currentStornoNotice: StornoNoticeModel? get() = stornoNotices.firstOrNull()

/** Drops a notice once acknowledged: the one with [id], or the displayed (oldest)
 *  one when [id] is null. */
internal fun LoginWebSocketService.dismissStornoNotice(id: UUID? = null) {
    if (id != null) {
        // An unknown id leaves the queue unchanged.
        stornoNotices = stornoNotices.filter { it.id != id }
        return
    }
    if (stornoNotices.isNotEmpty()) stornoNotices = stornoNotices.drop(1)
}

/** Handles `{action:"storno_order_result"}` with the fields `order_id`,
 *  `deposit_amount`, `deposit_returned_amount` and `wallet_amount`: sets the
 *  cached order's deposit/wallet amounts to the returned values and stores a
 *  [StornoOutcome]. On failure the server's error, or a fallback text, is kept. */
internal fun LoginWebSocketService.handleStornoOrderResult(json: JSONObject) {
    // Only a boolean true counts as success; any other value takes the failure path.
    if (json.value("ok") == true) {
        val orderId = BonJSON.intVal(json.value("order_id"))
        val summary = StornoOutcome(
            orderId = orderId,
            depositAmount = max(0.0, BonJSON.doubleVal(json.value("deposit_amount"))),
            depositReturnedAmount = max(0.0, BonJSON.doubleVal(json.value("deposit_returned_amount"))),
            walletAmount = max(0.0, BonJSON.doubleVal(json.value("wallet_amount"))),
        )
        // Without a positive order id, no outcome is stored and no order is touched, but the state
        // still becomes Ok.
        if (orderId > 0) {
            lastStornoOutcome = summary
            // Mirror the refund amounts onto the cached order. Only overwrite the
            // fields the reply actually carries, so a previously-known amount stays.
            val idx = orders.indexOfFirst { it.id == orderId }
            if (idx >= 0) {
                var updated = orders[idx]
                if (json.has("deposit_amount")) updated = updated.copy(depositAmount = summary.depositAmount)
                if (json.has("deposit_returned_amount")) updated = updated.copy(depositReturnedAmount = summary.depositReturnedAmount)
                if (json.has("wallet_amount")) updated = updated.copy(walletAmount = summary.walletAmount)
                // The list is copied and reassigned rather than changed in place.
                val list = orders.toMutableList()
                list[idx] = updated
                orders = list
            }
        }
        stornoState = PaymentCommandState.Ok
        return
    }
    val code = BonJSON.trimmedOrNil(json.value("code"))
    // The code-specific text is shown only when the server sends no error text.
    val fallback = if (code == "STORNO_REASON_REQUIRED") {
        "Bitte einen Grund für den Storno angeben."
    } else {
        "Storno fehlgeschlagen."
    }
    val message = BonJSON.trimmedOrNil(json.value("error")) ?: fallback
    stornoState = PaymentCommandState.Failed(message)
}

/** Handles `{action:"update_order_items_result"}`. */
internal fun LoginWebSocketService.handleUpdateOrderItemsResult(json: JSONObject) {
    if (json.value("ok") == true) {
        editOrderState = PaymentCommandState.Ok
        insufficientStock = null
        itemNotAllowed = null
    } else {
        // Each code check runs on its own, so a code sets at most one of the two details.
        if (json.string("code") == "INSUFFICIENT_STOCK") {
            // The server sends the structured stock fields; they are kept as they come.
            val info = InsufficientStockInfo(
                itemName = json.string("item_name") ?: "Artikel",
                available = LoginWebSocketService.numberInt(json.value("available")) ?: 0,
                requested = LoginWebSocketService.numberInt(json.value("requested")) ?: 0,
                fallback = json.string("error") ?: "",
            )
            noteInsufficientStock(info, itemId = BonJSON.intVal(json.value("item_id")))
            this.insufficientStock = info
        }
        if (json.string("code") == "ITEM_NOT_ALLOWED_FOR_ROLE") {
            noteItemNotAllowed(json, "Änderung fehlgeschlagen.")
        }
        // The server's error text wins over the fallback for every failure code.
        editOrderState = PaymentCommandState.Failed(json.string("error") ?: "Änderung fehlgeschlagen.")
    }
}

/** Handles `{action:"publish_order_result"}`. Only a failure is surfaced as a
 *  message; success clears it. */
internal fun LoginWebSocketService.handlePublishOrderResult(json: JSONObject) {
    // Any reply without ok:true counts as failure.
    publishOrderFailed = if (json.value("ok") == true) null
        else (json.string("error") ?: "Die Bestellung konnte nicht an die Ausgabe gemeldet werden.")
}

/** Handles a successful payment release: a reply with `table_number` clears the
 *  matching table claim, otherwise the payment session is reset. */
internal fun LoginWebSocketService.handlePaymentReleaseResult(json: JSONObject) {
    if (json.value("ok") != true) return
    val table = BonJSON.trimmedOrNil(json.value("table_number"))
    if (table != null) {
        // Only a claim for the same normalized table is cleared, but the claim state resets either
        // way.
        if (tablePaymentClaim?.tableNumber == TableJSON.normalizedTableNumber(table)) {
            tablePaymentClaim = null
        }
        tableClaimState = PaymentCommandState.Idle
        return
    }
    // A release without table_number resets the whole payment session.
    paymentSession = null
    paymentSessionOrderId = 0
    paymentCommandState = PaymentCommandState.Idle
}

/** Records who released the payment claim of an order and drops the own payment
 *  lock when it belongs to that order. */
internal fun LoginWebSocketService.handlePaymentClaimReleased(json: JSONObject) {
    val orderId = LoginWebSocketService.numberInt(json.value("order_id")) ?: 0
    // A missing or non-positive order id leaves every released-by field untouched.
    if (orderId <= 0) return
    releasedPaymentBy = json.string("released_by")?.trim()
    releasedPaymentRequestedBy = json.string("requested_by")?.trim()
    releasedPaymentOrderId = orderId
    val lock = paymentLock
    // The own lock and takeover state are kept when the release is for another order.
    if (lock != null && lock.orderId == orderId) {
        paymentLock = null
        takeoverRequestState = PaymentCommandState.Idle
    }
}

/** `{type:"payment_takeover_dismissed"}` — records who dismissed the takeover
 *  request for the order. */
internal fun LoginWebSocketService.handlePaymentTakeoverDismissed(json: JSONObject) {
    val orderId = LoginWebSocketService.numberInt(json.value("order_id")) ?: 0
    if (orderId <= 0) return
    dismissedTakeoverBy = json.string("decided_by")?.trim()
    dismissedTakeoverOrderId = orderId
}

/** `{action:"payment_takeover_result"}` — ok:true marks the request as sent,
 *  ok:false is surfaced as failure text. */
internal fun LoginWebSocketService.handlePaymentTakeoverResult(json: JSONObject) {
    // A blank error string uses the fallback text.
    val message = json.string("error")?.trim()
    takeoverRequestState = if (json.value("ok") == true) PaymentCommandState.Ok
    else PaymentCommandState.Failed(
        if (message.isNullOrEmpty()) "Anfrage konnte nicht gesendet werden." else message
    )
}
