package ch.dranera.taporder

import android.util.Log
import ch.dranera.taporder.LoginWebSocketService.ConnectionState
import ch.dranera.taporder.LoginWebSocketService.UnansweredDepositRequest
import ch.dranera.taporder.core.AppPrefs
import ch.dranera.taporder.core.anyList
import ch.dranera.taporder.core.array
import ch.dranera.taporder.core.dict
import ch.dranera.taporder.core.dicts
import ch.dranera.taporder.core.jsonArrayOf
import ch.dranera.taporder.core.jsonOf
import ch.dranera.taporder.core.string
import ch.dranera.taporder.core.value
import java.net.URI
import java.util.Date
import java.util.UUID
import kotlin.math.max
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

fun LoginWebSocketService.loadMenu(eventId: Int, menuId: Int = 0, mode: String = "grid") {
    // Stored before the connection check, even when offline, so that refreshMenuInBackground later
    // asks for the same mode ("bar" or the default) that the screen last chose.
    lastMenuMode = mode
    if (connectionState != ConnectionState.Connected) {
        // Offline with a menu already in menuData keeps showing it as Loaded and returns; only
        // when no menu exists at all does the screen get the not-ready failure text.
        menuLoadState = if (menuData != null) MenuLoadState.Loaded else MenuLoadState.Failed("Verbindung zum Server ist nicht bereit.")
        return
    }
    val payload = jsonOf(
        "type" to "load_menu"
    )
    // Zero or negative ids are left out of the frame, and only the mode "bar" is written; any
    // other mode, including the default "grid", sends no mode key at all.
    if (eventId > 0) payload.put("event_id", eventId)
    if (menuId > 0) payload.put("menu_id", menuId)
    if (mode == "bar") payload.put("mode", "bar")
    val text = encode(payload)
    // When encode cannot build the text the state fails before menuData is cleared, so an earlier
    // menu object is still held.
    if (text == null) {
        menuLoadState = MenuLoadState.Failed("Speisekarten-Anfrage konnte nicht erzeugt werden.")
        return
    }
    // The old menu is dropped and the request time is stamped before sending;
    // reapplyRecentStockChanges later replays only stock changes received at or after this stamp
    // onto the new menu.
    menuLoadState = MenuLoadState.Loading
    menuData = null
    menuRequestSentAt = System.currentTimeMillis()
    // A non-null result from sendText is the send error text; on success the state stays Loading
    // until handleMenuData passes the reply to applyMenuMessage.
    sendText(text)?.let { error ->
        menuLoadState = MenuLoadState.Failed("Speisekarte konnte nicht angefordert werden: $error")
    }
}

/**
 * Refreshes the menu without touching menuLoadState or menuData, so the current menu stays on
 * screen until applyMenuMessage stores the new one; offline or on encode failure it does nothing,
 * and a send error is ignored.
 */
fun LoginWebSocketService.refreshMenuInBackground(eventId: Int, menuId: Int = 0) {
    if (connectionState != ConnectionState.Connected) return
    val payload = jsonOf(
        "type" to "load_menu"
    )
    if (eventId > 0) payload.put("event_id", eventId)
    if (menuId > 0) payload.put("menu_id", menuId)
    // Reuses the mode remembered by loadMenu, so a bar screen keeps receiving the bar menu when a
    // settings change or a role error triggers a background refresh.
    if (lastMenuMode == "bar") payload.put("mode", "bar")
    encode(payload)?.let {
        // The stamp moves only when a frame was actually built, keeping the replay window of
        // reapplyRecentStockChanges tied to the newest request.
        menuRequestSentAt = System.currentTimeMillis()
        sendText(it)
    }
}

/**
 * Returns the menu to its initial state; clearing recentStockChanges and menuRequestSentAt keeps a
 * later load from replaying stock changes of an earlier session, and the event settings are
 * dropped together with the menu.
 */
fun LoginWebSocketService.resetMenuLoadState() {
    menuLoadState = MenuLoadState.Idle
    menuData = null
    recentStockChanges = mutableMapOf()
    menuRequestSentAt = null
    eventSettings = null
}

/**
 * Sends one order as a submit_order frame, or hands it to persistOrder when it cannot be sent, and
 * reports the outcome through orderSubmitState; the server's answer is handled by
 * handleOrderResult.
 */
fun LoginWebSocketService.submitOrder(
    eventId: Int,
    employeeId: Int?,
    tableId: String,
    price: Double,
    items: List<OrderItemPayload>,
    notes: String? = null,
    notifyStations: Boolean = true,
    pickupToken: String? = null,
    ageCheck: AgeCheckConfirmation? = null,
    tableTab: Boolean = false
) {
    // An empty cart fails before any pending ref or blocking notice is changed.
    if (items.isEmpty()) {
        orderSubmitState = OrderSubmitState.Failed("Keine Artikel zum Bestellen.")
        return
    }
    // Idempotency: one fresh client_ref per logical order.
    val clientRef = UUID.randomUUID().toString()
    // handleOrderResult ignores replies whose client_ref differs from pendingOrderRef, and
    // markOrderPaid names a queued order by this same ref when it has no order id yet.
    pendingOrderRef = clientRef
    // Kept so that a PICKUP_NUMBER_ failure in handleOrderResult can parse the pickup number from
    // the table id that was sent with this order.
    pendingOrderTableId = tableId
    // The blocking and role-restriction notices of a previous attempt are cleared, so the screen
    // only shows those that belong to this order.
    tableBlocked = null
    itemNotAllowed = null
    val payload = jsonOf(
        "type" to "submit_order",
        "event_id" to eventId,
        "table_id" to tableId,
        "price" to price,
        "client_ref" to clientRef,
        "items" to jsonArrayOf(items.map { orderItemPayloadDict(it) }),
        // Stand roles notify the stations even when the caller asked for a silent order.
        "notify_stations" to (
            notifyStations ||
            StandRole.matches(activeUser?.role ?: scannedUser?.role)
        )
    )
    // Optional keys are added only when set: employee_id when not null, notes and pickup_token
    // when not empty, age_check when given, and table_tab only when true.
    if (employeeId != null) payload.put("employee_id", employeeId)
    if (!notes.isNullOrEmpty()) payload.put("notes", notes)
    if (!pickupToken.isNullOrEmpty()) payload.put("pickup_token", pickupToken)
    if (ageCheck != null) payload.put("age_check", ageCheck.payload)
    if (tableTab) payload.put("table_tab", true)
    // Offline (or no socket yet): queue locally.
    val socket = socketTask
    // Queued orders report Submitted with order id 0 and the client ref; a later markOrderPaid
    // with order id 0 then sends order_client_ref taken from pendingOrderRef.
    if (connectionState != ConnectionState.Connected || socket == null) {
        persistOrder(payload)
        orderSubmitState = OrderSubmitState.Submitted(0, clientRef)
        return
    }
    val text = encode(payload)
    if (text == null) {
        // Encoding failed locally: still offer the offline queue
        persistOrder(payload)
        orderSubmitState = OrderSubmitState.Submitted(0, clientRef)
        return
    }
    // Submitting lasts until handleOrderResult sets Submitted with the server's order id, or
    // Failed.
    orderSubmitState = OrderSubmitState.Submitting
    // A send error queues the same payload and reports the order as submitted offline, the same
    // outcome as the offline branch above.
    sendText(text)?.let { error ->
        persistOrder(payload)
        orderSubmitState = OrderSubmitState.Submitted(0, clientRef)
        Log.w("LoginWebSocketService", "submitOrder send error → queued: $error")
    }
}

/**
 * Turns one cart line into the item object of submit_order; JSONObject.put throws JSONException
 * for a unit price that is NaN or infinite, and the annotation passes that on to the caller.
 */
@Throws(JSONException::class)
fun orderItemPayloadDict(item: OrderItemPayload): JSONObject {
    // item_id and quantity are always present; the other keys appear only when set, so a plain
    // line of two becomes {"item_id": id, "quantity": 2}.
    val dict = jsonOf(
        "item_id" to item.itemId,
        "quantity" to item.quantity
    )
    val notes = item.notes
    if (!notes.isNullOrEmpty()) dict.put("notes", notes)
    val variantLabel = item.variantLabel
    if (!variantLabel.isNullOrEmpty()) dict.put("variant_label", variantLabel)
    // unit_price is sent whenever it is not null, a price of zero included.
    item.unitPrice?.let { dict.put("unit_price", it) }
    // Custom line item, routed by custom_order_point.
    val customName = item.customName
    if (!customName.isNullOrEmpty()) dict.put("custom_name", customName)
    item.customOrderPoint?.let { dict.put("custom_order_point", it) }
    return dict
}

/**
 * Holds the same text as WALLET_PENDING_TOPUPS_KEY, which is the key that loadPendingWalletTopups
 * and savePendingWalletTopups read and write.
 */
const val pendingWalletTopupsKey = "pending_wallet_topups_v1"

/**
 * Error codes that handleWalletTopupResult treats as a final rejection of a top-up; a failure with
 * any other code leaves the entry in the outbox for a later retry.
 */
private val walletTopupDefiniteCodes: Set<String> = setOf(
    "WALLET_NOT_FOUND",
    "WALLET_WRONG_EVENT",
    "WALLET_BLOCKED",
    "WALLET_EXPIRED",
    "WALLET_LIMIT",
    "WALLET_FORBIDDEN",
    "WALLET_INVALID_CODE",
    "WALLET_INVALID_AMOUNT",
    "WALLET_DISABLED",
)

/**
 * Asks the server to publish an existing order; ids of zero or less return false without sending,
 * otherwise the result of sendPaymentCommand is returned and the reply arrives in
 * handlePublishOrderResult.
 */
fun LoginWebSocketService.publishOrder(orderId: Int): Boolean {
    if (orderId <= 0) return false
    return sendPaymentCommand(
        jsonOf(
            "type" to "publish_order",
            "client_ref" to UUID.randomUUID().toString(),
            "order_id" to orderId
        )
    )
}

/**
 * With pendingOrderRef cleared, handleOrderResult no longer filters by client_ref and accepts the
 * next order reply whatever ref it carries.
 */
fun LoginWebSocketService.resetOrderSubmitState() {
    orderSubmitState = OrderSubmitState.Idle
    pendingOrderRef = null
}

// Scope: with tableId the table's orders, with includeAllWhenNoTable all
// event orders, otherwise the current operator's own orders ("mine").
fun LoginWebSocketService.loadOrders(eventId: Int, tableId: String? = null, includeAllWhenNoTable: Boolean = false, pickupOnly: Boolean = false, silent: Boolean = false) {
    // Offline, a silent refresh leaves the visible list state as it is while a normal call reports
    // the failure; lastOrdersQuery is not updated in this case.
    if (connectionState != ConnectionState.Connected || socketTask == null) {
        if (!silent) ordersLoadState = OrdersLoadState.Failed("Keine Verbindung zum Server.")
        return
    }
    // Stored before sending so that reloadOrders and handleOrderCreatedBroadcast can repeat
    // exactly this query later.
    lastOrdersQuery = OrdersQuery(eventId, tableId, includeAllWhenNoTable, pickupOnly)
    // Silent refreshes keep an already loaded list visible.
    if (!silent || ordersLoadState != OrdersLoadState.Loaded) {
        ordersLoadState = OrdersLoadState.Loading
    }
    // The server is asked for at most 100 orders per list.
    val payload = jsonOf(
        "type" to "list_orders",
        "event_id" to eventId,
        "limit" to 100
    )
    if (pickupOnly) payload.put("pickup_only", true)
    // The current operator's role travels along as viewer_role.
    val viewerRole = activeUser?.role ?: scannedUser?.role
    if (!viewerRole.isNullOrBlank()) payload.put("viewer_role", viewerRole)
    // A table id of only spaces counts as no table, so the call falls through to the all or mine
    // scope.
    val table = tableId?.trim().orEmpty()
    when {
        table.isNotEmpty() -> {
            payload.put("table_id", table)
            payload.put("scope", "table:$table")
        }
        includeAllWhenNoTable -> payload.put("scope", "all")
        else -> {
            // Without an employee id the mine scope is sent without an employee_id key.
            val employeeId = activeUser?.employeeId ?: scannedUser?.employeeId
            if (employeeId != null) payload.put("employee_id", employeeId)
            payload.put("scope", "mine")
        }
    }
    // ordersScope repeats the scope written into the frame; for example a tableId of " 12 " gives
    // "table:12".
    ordersScope = when {
        table.isNotEmpty() -> "table:$table"
        includeAllWhenNoTable -> "all"
        else -> "mine"
    }
    // An encode failure reports Failed even for silent refreshes, unlike the offline branch at the
    // top.
    val text = encode(payload)
    if (text == null) {
        ordersLoadState = OrdersLoadState.Failed("Anfrage konnte nicht erstellt werden.")
        return
    }
    sendText(text)?.let { error ->
        // A failed silent refresh must not overwrite the visible list.
        if (silent) {
            Log.w("LoginWebSocketService", "list_orders (silent) send error: $error")
            return
        }
        ordersLoadState = OrdersLoadState.Failed(error)
    }
}

// Requests the table's orders to decide the table gate; pendingTableGate
// marks the table whose answer is awaited.
fun LoginWebSocketService.requestTableGate(eventId: Int, tableId: String) {
    val table = tableId.trim()
    // An empty table id sets a gate result with no unpaid order at once, without a request and
    // without touching pendingTableGate.
    if (table.isEmpty()) {
        tableGate = TableGateResult(table, null)
        return
    }
    // With table tabs enabled there is no gate at scan time.
    if (tableTabsEnabled) {
        // With table tabs the gate is answered at once with no unpaid order, and pendingTableGate
        // is reset so no gate answer is awaited.
        pendingTableGate = null
        tableGate = TableGateResult(table, null)
        return
    }
    if (connectionState != ConnectionState.Connected) {
        // Offline: fail-open here.
        pendingTableGate = null
        // Unlike the other early exits, this result passes true as its third argument.
        tableGate = TableGateResult(table, null, true)
        return
    }
    // The table is marked before loadOrders sends a normal, non-silent table query, so
    // ordersLoadState goes to Loading while the gate is being checked.
    pendingTableGate = table
    loadOrders(eventId, tableId = table)
}

/**
 * Builds and sends a mark_paid frame for one order; bon and wallet payments that lack an order id
 * or a live connection are refused, plain payments are buffered with persistOrder, and the reply
 * is handled by handleMarkPaidResult.
 */
internal fun LoginWebSocketService.markOrderPaid(
    orderId: Int,
    eventId: Int,
    tableId: String,
    paymentMethod: String?,
    tip: Double,
    paymentPhotos: List<PaymentPhotoPayload>,
    bonRedemptions: List<BonRedemptionDraft>,
    walletRedemptions: List<WalletRedemptionDraft> = emptyList(),
    paymentParts: List<PaymentPartDraft>? = null
) {
    // A negative tip is sent as 0, and every call carries a fresh client_ref of its own.
    val body = jsonOf(
        "type" to "mark_paid",
        "client_ref" to UUID.randomUUID().toString(),
        "event_id" to eventId,
        "table_id" to tableId,
        "tip" to maxOf(0.0, tip)
    )
    // Without an order id (queued offline) the payment names its order by the submit's client_ref.
    if (orderId > 0) body.put("order_id", orderId) else pendingOrderRef?.let { body.put("order_client_ref", it) }
    // An empty payment method is left out just like a null one.
    paymentMethod?.takeIf { it.isNotEmpty() }?.let { body.put("payment_method", it) }
    // A null parts list leaves the key out, while an empty list sends an empty array.
    paymentParts?.let { body.put("payment_parts", jsonArrayOf(PaymentPartDraft.payload(it))) }
    if (paymentPhotos.isNotEmpty()) {
        body.put(
            "payment_photos",
            jsonArrayOf(paymentPhotos.map { jsonOf("kind" to it.kind, "mime" to it.mime, "data_base64" to it.dataBase64) })
        )
    }
    if (bonRedemptions.isNotEmpty()) {
        // Höchstens 10 Bons pro Zahlung übertragen.
        body.put("bon_redemptions", jsonArrayOf(BonRedemptionDraft.payload(bonRedemptions.take(10))))
    }
    // Nur Wertkarten-Einlösungen mit positivem Betrag, höchstens eine pro Zahlung.
    val walletSet = walletRedemptions
        .filter { it.amount > 0.001 }
        .take(1)
    // Example: wallet drafts of 0.0, 12.50 and 5.00 leave only the 12.50 entry, because amounts of
    // 0.001 or less are filtered out before the first remaining one is taken.
    if (walletSet.isNotEmpty()) {
        body.put("wallet_redemptions", jsonArrayOf(WalletRedemptionDraft.payload(walletSet)))
    }
    // Result fields of an earlier payment are cleared before any early return, so a failure
    // reported below is never mixed with an older summary.
    markPaidFailureCode = null
    lastMarkPaidBonSummary = null
    lastMarkPaidWalletSummary = null
    markPaidWalletFailure = null
    lastMarkPaidWasAlreadyPaid = false
    // handleMarkPaidResult reads this flag to accept an ALREADY_PAID answer as success when the
    // attempt carried bons or a wallet amount.
    markPaidCarriesRedemptions = bonRedemptions.isNotEmpty() || walletSet.isNotEmpty()

    fun walletOrderError(): String = "Keine Verbindung. Wertkarten können nur online gelesen, aufgeladen und eingelöst werden."

    // Wallet checks run in this order and the first failing one wins: no order id, redeeming
    // disabled, then offline; for example orderId 0 reports WALLET_ORDER_REQUIRED even while
    // offline.
    if (walletSet.isNotEmpty()) {
        if (orderId <= 0) {
            markPaidFailureCode = "WALLET_ORDER_REQUIRED"
            markPaidState = MarkPaidState.Failed(PaymentMethodLabel.walletErrorFallback("WALLET_ORDER_REQUIRED"))
            return
        }
        if (!walletRedeemAvailable) {
            markPaidFailureCode = "WALLET_DISABLED"
            markPaidState = MarkPaidState.Failed(PaymentMethodLabel.walletErrorFallback("WALLET_DISABLED"))
            return
        }
        if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) {
            markPaidFailureCode = "WALLET_OFFLINE"
            markPaidState = MarkPaidState.Failed(walletOrderError())
            return
        }
    }

    fun bonOrderError(): String = "Keine Verbindung. Bons können nur online eingelöst werden – bitte die Verbindung prüfen und erneut abschliessen, oder die Bons entfernen."

    // Bon checks follow the wallet checks; in the offline case they set no failure code, only the
    // message.
    if (bonRedemptions.isNotEmpty()) {
        if (orderId <= 0) {
            markPaidFailureCode = "BON_ORDER_REQUIRED"
            markPaidState = MarkPaidState.Failed(PaymentMethodLabel.bonErrorFallback("BON_ORDER_REQUIRED"))
            return
        }
        if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) {
            markPaidFailureCode = null
            markPaidState = MarkPaidState.Failed(bonOrderError())
            return
        }
    }
    // The buffered payment ends in Pending, the same state a sent payment shows while it waits for
    // the reply.
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) {
        // Offline: nur Zahlungen ohne Bons/Wertkarten erreichen diese Stelle und werden gepuffert.
        persistOrder(body)
        markPaidState = MarkPaidState.Pending
        return
    }

    // Pending is set before encoding, so an encode failure then turns it into Failed without
    // buffering the payment.
    markPaidState = MarkPaidState.Pending
    val payload = encode(body)
    if (payload == null) {
        markPaidState = MarkPaidState.Failed("Bezahlung konnte nicht gesendet werden.")
        return
    }
    // Only payments without bons or wallet amounts may fall back to the offline buffer after a
    // send error.
    val allowOfflineBonQueue = bonRedemptions.isEmpty() && walletSet.isEmpty()
    val err = sendText(payload)
    // Without a send error the state stays Pending until handleMarkPaidResult answers; a buffered
    // payment also stays Pending.
    if (err != null) {
        if (allowOfflineBonQueue) {
            persistOrder(body)
            Log.w("LoginWebSocketService", "markOrderPaid send error → queued: $err")
        } else {
            // A wallet payment gets WALLET_OFFLINE with the wallet text, a bon payment no code
            // with the bon text.
            markPaidFailureCode = if (walletSet.isNotEmpty()) "WALLET_OFFLINE" else null
            markPaidState = MarkPaidState.Failed(if (walletSet.isNotEmpty()) walletOrderError() else bonOrderError())
            Log.w("LoginWebSocketService", "markOrderPaid send error (Bons/Wertkarte, nicht gepuffert): $err")
        }
    }
}

/**
 * Clears the state and failure info but keeps the bon and wallet summaries and the
 * markPaidCarriesRedemptions flag.
 */
internal fun LoginWebSocketService.resetMarkPaidState() {
    markPaidState = MarkPaidState.Idle
    markPaidFailureCode = null
    markPaidWalletFailure = null
}

/** Sendet eine Bon-Prüfung an den Server; true, sobald die Anfrage an den Socket übergeben wurde. */
internal fun LoginWebSocketService.requestBonQuote(
    items: List<BonQuoteLine>,
    orderId: Int = 0,
    redemptions: List<BonRedemptionDraft>
): Boolean {
    // Without redemptions there is nothing to check: the quote returns to Idle and false is
    // returned without sending.
    if (redemptions.isEmpty()) {
        pendingBonQuoteRef = null
        bonQuoteState = BonQuoteState.Idle
        return false
    }
    // The quote needs either an existing order or cart lines to price the bons against.
    if (orderId <= 0 && items.isEmpty()) {
        pendingBonQuoteRef = null
        bonQuoteState = BonQuoteState.Failed(null, "Keine Positionen für die Bon-Prüfung.")
        return false
    }
    val ref = UUID.randomUUID().toString()
    val payload = jsonOf(
        "type" to "bon_quote",
        "client_ref" to ref,
        "bon_redemptions" to jsonArrayOf(
            BonRedemptionDraft.payload(redemptions.take(10))
        )
    )
    // items is always written, as an empty array when only an order id is given; each quantity is
    // raised to at least 1 and a negative unit price to 0.
    if (orderId > 0) payload.put("order_id", orderId)
    payload.put("items", jsonArrayOf(items.map { line ->
        val entry = jsonOf(
            "index" to line.index,
            "item_id" to line.itemId,
            "quantity" to maxOf(1, line.quantity)
        )
        line.unitPrice?.let { entry.put("unit_price", maxOf(0.0, it)) }
        entry
    }))

    // The connection is checked only after the payload is built, and a failure leaves no pending
    // ref behind.
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) {
        pendingBonQuoteRef = null
        bonQuoteState = BonQuoteState.Failed(null, "Keine Verbindung. Bons können nur online geprüft werden.")
        return false
    }
    val encoded = encode(payload)
    if (encoded == null) {
        pendingBonQuoteRef = null
        bonQuoteState = BonQuoteState.Failed(null, "Bon-Prüfung konnte nicht gesendet werden.")
        return false
    }
    // The ref is stored before sending so handleBonQuoteResult can match the reply.
    pendingBonQuoteRef = ref
    bonQuoteState = BonQuoteState.Loading
    val err = sendText(encoded)
    // The failure is written only while this request is still the pending one; true is returned
    // either way once a frame was handed to sendText, so a send error shows only in bonQuoteState.
    if (err != null && pendingBonQuoteRef == ref) {
        pendingBonQuoteRef = null
        bonQuoteState = BonQuoteState.Failed(null, "Bon-Prüfung konnte nicht gesendet werden.")
        Log.w("LoginWebSocketService", "bon_quote send error: $err")
    }
    return true
}

internal fun LoginWebSocketService.resetBonQuoteState() {
    pendingBonQuoteRef = null
    bonQuoteState = BonQuoteState.Idle
}

/**
 * Accepts the reply for the pending bon quote: a reply without client_ref is taken as the answer,
 * one with another ref is dropped, and without a pending ref every reply is ignored.
 */
internal fun LoginWebSocketService.handleBonQuoteResult(json: JSONObject) {
    val pending = pendingBonQuoteRef ?: return
    val echoed = string(json, "client_ref")
    if (echoed != null && echoed != pending) return          // Antwort auf eine andere Anfrage ignorieren
    pendingBonQuoteRef = null
    // ok must be the Boolean true; a string "true" or the number 1 count as failure.
    if (value(json, "ok") == true) {
        bonQuoteState = BonQuoteState.Ready(BonQuote.parse(json))
    } else {
        // Message order: the server's message, then error, then the fallback text for the code, or
        // for an empty code when none is given.
        val code = BonJSON.trimmedOrNil(value(json, "code"))
        val message = BonJSON.trimmedOrNil(value(json, "message"))
            ?: BonJSON.trimmedOrNil(value(json, "error"))
            ?: PaymentMethodLabel.bonErrorFallback(code ?: "")
        bonQuoteState = BonQuoteState.Failed(code, message)
    }
}

// ────────────────────────────── Bons ─────────────────────────────────────────

/** Incremental `bons_changed` update: only keys present in the payload change a bon;
 *  a `quantity_total` of 0 or less clears the total.*/
internal fun LoginWebSocketService.handleBonsChanged(json: JSONObject) {
    // Without event settings there is no bon list to update, so the push is dropped.
    val current = eventSettings ?: return
    val updates = dicts(array(json, "bons"))
    if (updates.isEmpty()) return
    val bons = current.bons.toMutableList()
    var changed = false
    for (update in updates) {
        val id = BonJSON.intVal(value(update, "id"))
        // Ids of zero or less and bons not already in the list are skipped, so this update never
        // adds new bons.
        if (id <= 0) continue
        val index = bons.indexOfFirst { it.id == id }
        if (index < 0) continue
        var next = bons[index]
        if (update.has("quantity_used")) {
            // A negative used count is stored as 0.
            next = next.copy(quantityUsed = maxOf(0, BonJSON.intVal(value(update, "quantity_used"))))
            changed = true
        }
        if (update.has("quantity_total")) {
            // Example: quantity_total 50 sets 50, while 0 or -1 clear the total to null.
            next = next.copy(quantityTotal = BonJSON.optInt(value(update, "quantity_total"))?.takeIf { it > 0 })
            changed = true
        }
        bons[index] = next
    }
    // changed is set whenever a key is present, even when the value is unchanged, so eventSettings
    // is then replaced by a copy.
    if (changed) {
        eventSettings = current.copy(bons = bons)
    }
}

/** Depot-Rückgabe senden. Ohne aktive Verbindung sofort ``Failed``. Doppelsend-Schutz über
 *  Fingerprint und clientRef. */
fun LoginWebSocketService.sendDepositReturn(
    lines: List<DepositReturnLine>,
    method: DepositRefundMethod,
    refundRef: String?,
    orderId: Int?,
    note: String?,
    clientRef: String?
): Boolean {
    // While a return is Working no new frame is built: the call returns true only when the new
    // data has the same fingerprint as the running return, so a double tap counts as the same
    // request, and false otherwise.
    if (depositReturnState is DepositCommandState.Working) {
        // Idempotenter Retry: gleicher Inhalt wie die laufende Rückgabe → kein neues Frame.
        val safeLines = lines.filter { it.quantity > 0 }
        val trimmedRef = refundRef?.let { depositPrefix(it.trim(), 64) }
        val safeOrderId = (orderId ?: 0).takeIf { it > 0 }
        val fp = LoginWebSocketService.depositReturnFingerprint(safeLines, method, trimmedRef, safeOrderId)
        return pendingDepositReturnRef != null && pendingDepositReturnFingerprint == fp
    }
    depositReturnFailureCode = null
    // Lines with a quantity of zero or less are dropped before any check.
    val safeLines = lines.filter { it.quantity > 0 }
    if (safeLines.isEmpty()) {
        depositReturnState = DepositCommandState.Failed("Bitte mindestens ein Stück Geschirr erfassen.")
        return false
    }
    // More than 20 remaining lines are refused before sending.
    if (safeLines.size > 20) {
        depositReturnFailureCode = "DEPOSIT_TOO_MANY_LINES"
        depositReturnState = DepositCommandState.Failed(DepositLabel.errorText("DEPOSIT_TOO_MANY_LINES"))
        return false
    }
    if (safeLines.any { !it.isValid }) {
        depositReturnFailureCode = "DEPOSIT_INVALID_QUANTITY"
        depositReturnState = DepositCommandState.Failed(DepositLabel.errorText("DEPOSIT_INVALID_QUANTITY"))
        return false
    }
    // Ein Bon-Abgleich braucht eine Beleg-Referenz, eine Guthaben-Gutschrift eine Kunden-Referenz.
    if (method == DepositRefundMethod.bon) {
        val trimmed = refundRef?.trim()
        if (trimmed.isNullOrEmpty()) {
            depositReturnFailureCode = "DEPOSIT_BON_REQUIRED"
            depositReturnState = DepositCommandState.Failed(
                DepositLabel.errorText("DEPOSIT_BON_REQUIRED")
            )
            return false
        }
    }
    if (method == DepositRefundMethod.wallet) {
        val trimmed = refundRef?.trim()
        if (trimmed.isNullOrEmpty()) {
            depositReturnFailureCode = "DEPOSIT_WALLET_REQUIRED"
            depositReturnState = DepositCommandState.Failed(
                DepositLabel.errorText("DEPOSIT_WALLET_REQUIRED")
            )
            return false
        }
    }
    // Eine Karten-Erstattung wird nicht als Frame gesendet.
    if (method == DepositRefundMethod.card) {
        depositReturnFailureCode = "DEPOSIT_CARD_VIA_HTTP"
        depositReturnState = DepositCommandState.Failed(
            DepositLabel.errorText("DEPOSIT_CARD_VIA_HTTP")
        )
        return false
    }
    // Offline returns fail without buffering, and clearing the pending ref makes
    // handleDepositReturnResult ignore any later reply.
    if (connectionState != ConnectionState.Connected || socketTask == null) {
        pendingDepositReturnRef = null
        depositReturnState = DepositCommandState.Failed(
            "Depot-Rückgaben sind nur mit Verbindung möglich – sonst würde dieselbe Rückgabe doppelt gebucht."
        )
        return false
    }
    // The refund reference is trimmed and passed through depositPrefix with 64, and an order id of
    // zero or less is dropped, in the same way as in the retry branch so fingerprint and frame
    // agree.
    val trimmedRef = refundRef?.let { depositPrefix(it.trim(), 64) }
    val safeOrderId = (orderId ?: 0).takeIf { it > 0 }
    val fp = LoginWebSocketService.depositReturnFingerprint(safeLines, method, trimmedRef, safeOrderId)
    // Reuses the ref of an unanswered identical return when the caller passes that same ref,
    // otherwise the caller's ref or a new UUID.
    val ref = depositReturnClientRef(clientRef, fp)
    val frame = jsonOf(
        "type" to "deposit_return",
        "client_ref" to ref,
        "lines" to jsonArrayOf(DepositReturnLine.payload(safeLines)),
        "refund_method" to method.rawValue
    ).apply {
        // refund_ref is sent whenever it is not empty, also for cash returns; the note is trimmed
        // and passed through depositPrefix with 255.
        if (!trimmedRef.isNullOrEmpty()) put("refund_ref", trimmedRef)
        if (safeOrderId != null) put("order_id", safeOrderId)
        val trimmedNote = note?.trim()
        if (!trimmedNote.isNullOrEmpty()) put("note", depositPrefix(trimmedNote, 255))
    }
    // On encode failure the pending fields are cleared and the state fails; nothing is sent.
    val text = encode(frame) ?: run {
        pendingDepositReturnRef = null
        pendingDepositReturnFingerprint = null
        depositReturnState = DepositCommandState.Failed("Rückgabe konnte nicht gesendet werden.")
        return false
    }
    unansweredDepositReturn = null // eine neue Abfrage macht eine offene Antwort hinfällig
    // Ref and fingerprint are stored before sending so handleDepositReturnResult and the retry
    // check at the top can find them.
    pendingDepositReturnRef = ref
    pendingDepositReturnFingerprint = fp
    depositReturnState = DepositCommandState.Working
    val sendError = sendText(text)
    if (sendError != null && pendingDepositReturnRef == ref) {
        // Frame evtl. rausgegangen: die Antwort kann noch kommen. Als unbeantwortet merken,
        // damit ein Retry mit derselben Ref nicht doppelt bucht.
        unansweredDepositReturn = UnansweredDepositRequest(ref, fp, Date())
        pendingDepositReturnRef = null
        pendingDepositReturnFingerprint = null
        depositReturnState = DepositCommandState.Failed(
            "Depot-Rückgaben sind nur mit Verbindung möglich – sonst würde dieselbe Rückgabe doppelt gebucht."
        )
        Log.w("LoginWebSocketService", "deposit_return send error: $sendError")
    }
    // true is returned whenever a frame was handed to sendText, even after a send error; the
    // caller reads depositReturnState for the outcome.
    return true
}

// Fingerprint für den Doppelsend-Detektor: Positionen nach typeId sortiert.
fun LoginWebSocketService.Companion.depositReturnFingerprint(
    lines: List<DepositReturnLine>,
    method: DepositRefundMethod,
    refundRef: String?,
    orderId: Int?
): String {
    // Example: lines type 3 × 2 and type 1 × 1 with ref R1 and no order give <rawValue of
    // method>|R1|0|1:1,3:2; sorting by typeId makes the input order irrelevant, and the same
    // typeId twice gives two separate entries.
    val wares = lines.sortedBy { it.typeId }.joinToString(",") { "${it.typeId}:${it.quantity}" }
    return "${method.rawValue}|${refundRef ?: ""}|${orderId ?: 0}|$wares"
}

// Die Ref einer unbeantworteten Rückgabe mit gleichem Fingerprint wiederverwenden, sonst die
// angefragte Ref (gekürzt) oder eine frische UUID.
fun LoginWebSocketService.depositReturnClientRef(requested: String?, fingerprint: String): String {
    val requestedTrimmed = requested?.trim().orEmpty()
    // Without a requested ref a fresh UUID is used, even when an unanswered return is remembered.
    if (requestedTrimmed.isEmpty()) return UUID.randomUUID().toString()
    val pending = unansweredDepositReturn
    // The remembered ref is reused only when both the content and the requested ref match it.
    if (pending != null && pending.fingerprint == fingerprint && requestedTrimmed == pending.ref) {
        return pending.ref
    }
    // A requested ref equal to a remembered ref whose content differs is replaced by a fresh UUID,
    // so changed content never travels under the old ref; any other request is passed through
    // depositPrefix with 64.
    val sanitized = if (requestedTrimmed.isNotEmpty() && pending?.ref != requestedTrimmed) {
        depositPrefix(requestedTrimmed, 64)
    } else UUID.randomUUID().toString()
    return sanitized
}

/** Rückgabe-Zustand zurücksetzen; eine noch laufende Rückgabe wird als unbeantwortet gemerkt. */
fun LoginWebSocketService.resetDepositReturnState() {
    if (depositReturnState is DepositCommandState.Working) {
        // Die Antwort kann noch kommen: als unbeantwortet merken, damit ein Retry nicht doppelt bucht.
        pendingDepositReturnRef?.let {
            unansweredDepositReturn =
                UnansweredDepositRequest(ref = it, fingerprint = pendingDepositReturnFingerprint ?: "", at = Date())
        }
    }
    // Pending ref and fingerprint are cleared in every case, so handleDepositReturnResult ignores
    // later replies to the running return.
    pendingDepositReturnRef = null
    pendingDepositReturnFingerprint = null
    depositReturnState = DepositCommandState.Idle
    depositReturnFailureCode = null
}

/** Depot-Rückgabe stornieren. Idempotenter Retry analog zur Rückgabe. Ohne Verbindung sofort
 *  Fehlschlag. */
fun LoginWebSocketService.cancelDepositReturn(
    id: Int,
    reason: String? = null,
    clientRef: String? = null
): Boolean {
    // Ids of zero or less return false without touching any state.
    if (id <= 0) return false
    if (depositCancelState is PaymentCommandState.Working) {
        // Idempotenter Retry: derselbe Storno läuft noch.
        return pendingDepositCancelRef != null && pendingDepositCancelId == id
    }
    // Offline cancels fail at once and clear the pending ref and id.
    if (connectionState != ConnectionState.Connected || socketTask == null) {
        pendingDepositCancelRef = null
        pendingDepositCancelId = null
        depositCancelState = PaymentCommandState.Failed(
            "Depot-Rückgaben sind nur mit Verbindung möglich – sonst würde dieselbe Rückgabe doppelt gebucht."
        )
        return false
    }
    // Die Ref eines unbeantworteten Stornos derselben Rückgabe wiederverwenden.
    val cached = unansweredDepositCancel
    // The unanswered record stores the return id as its fingerprint, so a cancel of the same
    // return reuses the earlier ref; otherwise the caller's trimmed ref is passed through
    // depositPrefix with 64, or a new UUID is made.
    val ref = if (cached != null && cached.fingerprint == id.toString()) {
        cached.ref
    } else {
        val requested = clientRef?.trim()
        if (requested.isNullOrEmpty()) UUID.randomUUID().toString() else depositPrefix(requested, 64)
    }
    val frame = jsonOf(
        "type" to "deposit_return_cancel",
        "client_ref" to ref,
        "return_id" to id
    ).apply {
        val trimmedReason = reason?.trim()
        // The reason is trimmed and passed through depositPrefix with 255; an empty reason is left
        // out.
        if (!trimmedReason.isNullOrEmpty()) put("reason", depositPrefix(trimmedReason, 255))
    }
    // On encode failure no pending fields have been set yet, so only the state changes.
    val text = encode(frame) ?: run {
        depositCancelState = PaymentCommandState.Failed("Storno konnte nicht gesendet werden.")
        return false
    }
    // A new cancel clears the unanswered record before the pending fields are set.
    unansweredDepositCancel = null
    pendingDepositCancelRef = ref
    pendingDepositCancelId = id
    depositCancelState = PaymentCommandState.Working
    val sendError = sendText(text)
    if (sendError != null && pendingDepositCancelRef == ref) {
        // Frame evtl. rausgegangen: die Antwort kann noch kommen. Als unbeantwortet merken,
        // damit ein Retry dieselbe Ref verwendet.
        unansweredDepositCancel = UnansweredDepositRequest(ref, id.toString(), Date())
        pendingDepositCancelRef = null
        pendingDepositCancelId = null
        depositCancelState = PaymentCommandState.Failed(
            "Depot-Rückgaben sind nur mit Verbindung möglich – sonst würde dieselbe Rückgabe doppelt gebucht."
        )
        Log.w("LoginWebSocketService", "deposit_return_cancel send error: $sendError")
    }
    // true after a send attempt, with the outcome in depositCancelState, as in sendDepositReturn.
    return true
}

/** Depot-Rückgaben vom Server anfordern (limit 1…200, scope „mine" oder sonst „all"). */
fun LoginWebSocketService.loadDepositReturns(limit: Int = 100, scope: String = "all") {
    // Example: limit 500 is sent as 200 and 0 as 1, and any scope other than "mine", "Mine"
    // included, is sent as "all".
    if (connectionState == ConnectionState.Connected && socketTask != null) {
        val frame = encode(
            jsonOf(
                "type" to "list_deposit_returns",
                "limit" to limit.coerceIn(1, 200),
                "scope" to if (scope == "mine") "mine" else "all"
            )
        )
        // An encode failure leaves the list state untouched and sends nothing.
        if (frame != null) {
            depositReturnsLoadState = DepositListState.Loading
            val sendError = sendText(frame)
            if (sendError != null) {
                depositReturnsLoadState =
                    DepositListState.Failed("Rückgaben konnten nicht geladen werden.")
                Log.w("LoginWebSocketService", "list_deposit_returns send error: $sendError")
            }
        }
        return
    }
    // Ohne Verbindung: einen leeren oder ladenden Stand als Fehler anzeigen.
    if (depositReturnsLoadState == DepositListState.Idle ||
        depositReturnsLoadState == DepositListState.Loading
    ) {
        // Only an Idle or Loading list is turned into this failure; a Loaded or Failed list keeps
        // its state.
        depositReturnsLoadState = DepositListState.Failed(
            "Keine Verbindung – Rückgaben können nur online geladen werden."
        )
    }
}

/** Alle Depot-Zustände und Listen zurücksetzen. */
fun LoginWebSocketService.resetDepositState() {
    // Clears every deposit field including the unanswered records, so retries after this no longer
    // reuse earlier refs; lastSubmittedTotals and lastStornoOutcome are cleared with it.
    pendingDepositReturnRef = null
    pendingDepositCancelRef = null
    pendingDepositReturnFingerprint = null
    pendingDepositCancelId = null
    unansweredDepositReturn = null
    unansweredDepositCancel = null
    depositReturnState = DepositCommandState.Idle
    depositReturnFailureCode = null
    depositCancelState = PaymentCommandState.Idle
    depositReturns = emptyList()
    depositSummary = emptyList()
    depositListTypes = emptyList()
    depositReturnsLoadState = DepositListState.Idle
    lastSubmittedTotals = null
    lastStornoOutcome = null
}

fun LoginWebSocketService.handleDepositReturnResult(json: JSONObject) {
    // Without a pending return every reply is ignored; a reply without client_ref is taken as the
    // answer to the pending one.
    val pending = pendingDepositReturnRef ?: return
    val ref = string(json, "client_ref")
    if (ref != null && ref != pending) return
    pendingDepositReturnRef = null
    pendingDepositReturnFingerprint = null
    // A reply settles the request, so the unanswered record used for retries is dropped as well.
    unansweredDepositReturn = null
    if (value(json, "ok") == true) {
        depositReturnFailureCode = null
        // DepositReturnOutcome.parse reads the booked result from the whole reply object.
        depositReturnState = DepositCommandState.Succeeded(DepositReturnOutcome.parse(json))
        // Nachladen, sofern die Liste bereits angefordert wurde.
        if (depositReturnsLoadState != DepositListState.Idle) loadDepositReturns()
    } else {
        val code = BonJSON.trimmedOrNil(value(json, "code"))
        // Error text order: message, then error, then the label for the code.
        val errorMsg = BonJSON.trimmedOrNil(value(json, "message"))
            ?: BonJSON.trimmedOrNil(value(json, "error"))
        depositReturnFailureCode = code
        depositReturnState = DepositCommandState.Failed(errorMsg ?: DepositLabel.errorText(code ?: ""))
        // Bei DEPOSIT_EXCEEDS_OPEN immer nachladen.
        if (code == "DEPOSIT_EXCEEDS_OPEN") loadDepositReturns()
    }
}

fun LoginWebSocketService.handleDepositReturnCancelResult(json: JSONObject) {
    // Same matching rule as for returns: a pending ref is required and the echoed client_ref must
    // be absent or equal.
    val pending = pendingDepositCancelRef ?: return
    val ref = string(json, "client_ref")
    if (ref != null && ref != pending) return
    pendingDepositCancelRef = null
    pendingDepositCancelId = null
    unansweredDepositCancel = null
    if (value(json, "ok") == true) {
        depositCancelState = PaymentCommandState.Ok
        // The list is reloaded only when it has been requested before, that is when its state is
        // no longer Idle.
        if (depositReturnsLoadState != DepositListState.Idle) loadDepositReturns()
    } else {
        val code = BonJSON.trimmedOrNil(value(json, "code")) ?: ""
        val errorMsg = BonJSON.trimmedOrNil(value(json, "message"))
            ?: BonJSON.trimmedOrNil(value(json, "error"))
        depositCancelState = PaymentCommandState.Failed(errorMsg ?: DepositLabel.errorText(code))
    }
}

fun LoginWebSocketService.handleDepositReturnsList(json: JSONObject) {
    // Any reply that is not ok turns the list state into Failed, with a generic text when neither
    // message, error nor code is present.
    if (value(json, "ok") != true) {
        val code = BonJSON.trimmedOrNil(value(json, "code")) ?: ""
        val errorMsg = BonJSON.trimmedOrNil(value(json, "message"))
            ?: BonJSON.trimmedOrNil(value(json, "error"))
        depositReturnsLoadState = DepositListState.Failed(
            errorMsg ?: if (code.isEmpty()) "Rückgaben konnten nicht geladen werden." else DepositLabel.errorText(code)
        )
        return
    }
    depositReturns = DepositReturnRecord.parseList(value(json, "returns"))
    depositSummary = DepositSummaryEntry.parseList(value(json, "summary"))
    // Deposit types are replaced only when the reply carries a types array; otherwise the previous
    // types stay.
    if (value(json, "types") is JSONArray) {
        depositListTypes = DepositTypeModel.parseList(value(json, "types"))
    }
    depositReturnsLoadState = DepositListState.Loaded
}

fun LoginWebSocketService.handleDepositChanged(json: JSONObject) {
    // Example: a push for event 5 while event 7 is selected is ignored; a zero on either side
    // counts as a match.
    val pushEventId = BonJSON.intVal(value(json, "event_id"))
    val selectedEventId = (activeUser ?: scannedUser)?.eventId ?: 0
    val matches = pushEventId <= 0 || selectedEventId <= 0 || pushEventId == selectedEventId
    if (matches && depositReturnsLoadState != DepositListState.Idle) loadDepositReturns()
}

fun LoginWebSocketService.handleDepositRequestError(json: JSONObject, target: String) {
    // Handles server rejections of deposit requests: no client_ref is compared, the target name
    // alone picks the flow to fail, and only a flow that is still running changes.
    val code = BonJSON.trimmedOrNil(value(json, "code")) ?: ""
    val errorMsg = BonJSON.trimmedOrNil(value(json, "message"))
        ?: BonJSON.trimmedOrNil(value(json, "error"))
        ?: if (code.isEmpty()) "Anfrage wurde vom Server abgewiesen." else DepositLabel.errorText(code)
    when (target) {
        "deposit_return" -> {
            if (depositReturnState !is DepositCommandState.Working) return
            pendingDepositReturnRef = null
            pendingDepositReturnFingerprint = null
            unansweredDepositReturn = null
            // An empty code is stored as null.
            depositReturnFailureCode = code.ifEmpty { null }
            depositReturnState = DepositCommandState.Failed(errorMsg)
        }
        "deposit_return_cancel" -> {
            if (depositCancelState !is PaymentCommandState.Working) return
            pendingDepositCancelRef = null
            pendingDepositCancelId = null
            unansweredDepositCancel = null
            depositCancelState = PaymentCommandState.Failed(errorMsg)
        }
        else -> {
            // Any other target only fails a list that is still loading.
            if (depositReturnsLoadState is DepositListState.Loading) {
                depositReturnsLoadState = DepositListState.Failed(errorMsg)
            }
        }
    }
}

/**
 * Turns running deposit commands into failures when no reply can come; the running return and
 * cancel are kept as unanswered records so a retry reuses their refs.
 */
fun LoginWebSocketService.failUnansweredDepositRequests() {
    if (depositReturnState is DepositCommandState.Working) {
        pendingDepositReturnRef?.let {
            unansweredDepositReturn = LoginWebSocketService.UnansweredDepositRequest(it, pendingDepositReturnFingerprint ?: "", Date())
        }
        pendingDepositReturnRef = null
        pendingDepositReturnFingerprint = null
        // NO_REPLY marks that the outcome is unknown, which a server rejection never sets.
        depositReturnFailureCode = "NO_REPLY"
        depositReturnState = DepositCommandState.Failed(
            "Keine Rückmeldung vom Server. Bitte in «Letzte Rückgaben» prüfen, ob die Rückgabe verbucht wurde; sonst erneut verbuchen."
        )
    }
    if (depositCancelState is PaymentCommandState.Working) {
        // An unanswered cancel is recorded only when both ref and id are known.
        val ref = pendingDepositCancelRef; val depId = pendingDepositCancelId
        if (ref != null && depId != null) {
            unansweredDepositCancel = LoginWebSocketService.UnansweredDepositRequest(ref, depId.toString(), Date())
        }
        pendingDepositCancelRef = null
        pendingDepositCancelId = null
        depositCancelState = PaymentCommandState.Failed(
            "Keine Rückmeldung vom Server. Bitte in «Letzte Rückgaben» prüfen, ob die Rückgabe storniert wurde; sonst erneut stornieren."
        )
    }
    if (depositReturnsLoadState is DepositListState.Loading) {
        depositReturnsLoadState = DepositListState.Failed(
            "Keine Verbindung – Rückgaben können nur online geladen werden."
        )
    }
}

// ════════════════════════════════════════════════════════════════════
// Vorbereitungsdauer-Statistik (durchschnittliche Dauer je Artikel).
fun LoginWebSocketService.loadItemPrepStats(eventId: Int) {
    // Invalid events and offline calls return without any state change; the stats request has no
    // loading state.
    if (eventId <= 0) return
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) return
    // Send errors are ignored; the data arrives in handleItemPrepStats.
    val payload = encode(jsonOf("type" to "load_item_prep_stats", "event_id" to eventId)) ?: return
    sendText(payload)
}

fun LoginWebSocketService.handleItemPrepStats(json: JSONObject) {
    // A reply that is not ok keeps the previous stats.
    if (value(json, "ok") != true) return
    val arr = array(json, "stats") ?: return
    val items = dicts(arr) ?: return
    // The map is rebuilt from scratch, so items missing from the reply disappear; for a repeated
    // item_id the last entry wins.
    val map = mutableMapOf<Int, ItemPrepStat>()
    for (o in items) {
        val itemId = itemStatInt(value(o, "item_id"))
        // Entries whose item id reads as zero or less are skipped.
        if (itemId <= 0) continue
        map[itemId] = ItemPrepStat(
            itemId = itemId,
            averageSeconds = itemStatInt(value(o, "avg_seconds")),
            minSeconds = itemStatInt(value(o, "min_seconds")),
            maxSeconds = itemStatInt(value(o, "max_seconds")),
            sampleCount = itemStatInt(value(o, "sample_count"))
        )
    }
    // The whole map is replaced at once; sample_size is taken only when it parses as an Int, any
    // other type keeps the previous value.
    itemPrepStats = map
    (value(json, "sample_size") as? Int)?.let { prepStatsSampleSize = it }
}

/**
 * Examples: 12 gives 12, 12.9 gives 12, "7" gives 7, "7.5" gives 0 and null gives 0.
 */
private fun itemStatInt(o: Any?): Int = when (o) {
    is Int -> o
    is Number -> o.toInt()
    is String -> o.toIntOrNull() ?: 0
    else -> 0
}

// -- Detailansicht eines Artikels ---------------------------
fun LoginWebSocketService.loadItemPrepDetail(itemId: Int) {
    if (itemId <= 0) return

    // The frame is built first; no connection, no socket or an encode failure all end in the same
    // Failed state for the item.
    val payload = encode(jsonOf("type" to "load_item_prep_detail", "item_id" to itemId))
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null || payload == null) {
        itemPrepDetailState = ItemPrepDetailState.Failed(itemId, "Keine Verbindung zum Server.")
        return
    }

    itemPrepDetailState = ItemPrepDetailState.Loading(itemId)
    // Each request gets a new sequence number; the timeout and failure branches below act only
    // while this number is still the latest.
    itemPrepDetailRequestSeq += 1
    val seq = itemPrepDetailRequestSeq
    val accepted = sendText(payload) == null
    if (accepted) {
        // Nach 10 s ohne Antwort als fehlgeschlagen markieren.
        scope.launch {
            // After 10 s without an answer the still-loading item becomes Failed; a newer request
            // or a received reply makes this check do nothing.
            kotlinx.coroutines.delay(10_000)
            val cur = itemPrepDetailState
            if (seq == itemPrepDetailRequestSeq && cur is ItemPrepDetailState.Loading && cur.itemId == itemId) {
                itemPrepDetailState = ItemPrepDetailState.Failed(itemId, "Details konnten nicht geladen werden.")
            }
        }
    } else {
        // A send error fails the item at once, under the same sequence and item check.
        val cur = itemPrepDetailState
        if (seq == itemPrepDetailRequestSeq && cur is ItemPrepDetailState.Loading && cur.itemId == itemId) {
            itemPrepDetailState = ItemPrepDetailState.Failed(itemId, "Keine Verbindung zum Server.")
        }
    }
}

fun LoginWebSocketService.resetItemPrepDetail() {
    // Idle makes handleItemPrepDetail ignore late replies, because it accepts a reply only while
    // the state is Loading.
    itemPrepDetailState = ItemPrepDetailState.Idle
}

// Order and payment command helpers that extend LoginWebSocketService:
// item preparation details, payment claims, progress and heartbeats, and table payment handling.
fun LoginWebSocketService.handleItemPrepDetail(json: JSONObject) {
    // A missing or zero item_id in the reply is accepted for the item that is loading; any other
    // id must match it.
    val requestedId = BonJSON.intVal(json.value("item_id"))
    val loading = itemPrepDetailState as? ItemPrepDetailState.Loading ?: return
    val itemId = loading.itemId
    if (itemId != requestedId && requestedId != 0) return
    // A reply that is not ok, or that ItemPrepDetail.parse cannot read, becomes a failure for the
    // loading item.
    val detail = if (json.value("ok") == true) ItemPrepDetail.parse(json) else null
    if (detail == null) {
        val message = BonJSON.trimmedOrNil(json.value("message"))
            ?: BonJSON.trimmedOrNil(json.value("error"))
            ?: "Details konnten nicht geladen werden."
        itemPrepDetailState = ItemPrepDetailState.Failed(itemId, message)
        return
    }
    itemPrepDetailState = ItemPrepDetailState.Loaded(detail)
}

/**
 * Shared sender for payment frames: false only when offline or when the frame cannot be encoded; a
 * send error is only logged and still returns true.
 */
fun LoginWebSocketService.sendPaymentCommand(payload: JSONObject): Boolean {
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) {
        return false
    }
    val text = encode(payload) ?: return false
    sendText(text)?.let { error -> Log.w("LoginWebSocketService", "payment command send error: $error") }
    return true
}

fun LoginWebSocketService.claimPayment(orderId: Int, force: Boolean = false): Boolean {
    // Invalid ids return false without any state change.
    if (orderId <= 0) return false
    // paymentSessionOrderId is set before sending so handlePaymentClaimResult can attach a
    // PAYMENT_CLAIMED lock notice to this order.
    paymentSessionOrderId = orderId
    paymentCommandState = PaymentCommandState.Working
    // force is always sent, as false by default.
    val ok = sendPaymentCommand(
        jsonOf(
            "type" to "payment_claim",
            "client_ref" to java.util.UUID.randomUUID().toString(),
            "order_id" to orderId,
            "force" to force
        )
    )
    if (!ok) {
        paymentCommandState = PaymentCommandState.Failed("Keine Verbindung zum Server.")
    }
    return ok
}

/**
 * Sends the current progress of a split or partial payment; each null parameter is left out of the
 * frame, and the reply goes to handlePaymentProgressResult.
 */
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
            // Bon drafts are capped at the first 10, as in markOrderPaid.
            bonRedemptions?.let { drafts ->
                it.put("bon_redemptions", jsonArrayOf(BonRedemptionDraft.payload(drafts.take(10))))
            }
            walletRedemptions?.let { drafts ->
                if (walletRedeemAvailable || drafts.isEmpty()) {
                    it.put("wallet_redemptions", jsonArrayOf(WalletRedemptionDraft.payload(drafts.filter { row -> row.amount > 0.001 })))
                }
            }
            // Negative paid quantities, tips and person counts are all sent as 0.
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
            // The Optional parameters have three cases: null leaves the key out, an empty Optional
            // sends JSON null, and a present value sends that value.
            if (step != null) it.put("payment_step", if (step.isPresent) step.get() else JSONObject.NULL)
            if (pendingMethod != null) it.put("payment_method_pending", if (pendingMethod.isPresent) pendingMethod.get() else JSONObject.NULL)
        }
    )
}

fun LoginWebSocketService.sendPaymentHeartbeat(orderId: Int): Boolean {
    // The order heartbeat carries no client_ref.
    if (orderId <= 0) return false
    return sendPaymentCommand(jsonOf("type" to "payment_heartbeat", "order_id" to orderId))
}

fun LoginWebSocketService.releasePayment(orderId: Int): Boolean {
    // Local payment session state is left as it is here; handlePaymentReleaseResult resets it when
    // the server confirms.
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
    // Offline, an existing table list stays as it is; only an empty list is shown as failed.
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) {
        if (eventTables.isEmpty()) {
            eventTablesLoadState = TableListLoadState.Failed("Verbindung zum Server ist nicht bereit.")
        }
        return
    }
    eventTablesLoadState = TableListLoadState.Loading
    encode(jsonOf("type" to "load_event_tables"))?.let {
        // A send error fails the list only while it is still Loading.
        sendText(it)?.let { error ->
            if (eventTablesLoadState is TableListLoadState.Loading) {
                eventTablesLoadState = TableListLoadState.Failed("Tische konnten nicht geladen werden.")
            }
            Log.w("LoginWebSocketService", "load_event_tables send error: $error")
        }
    }
}

/**
 * Same pattern as loadEventTables, for the list of open tables.
 */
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
    // The table number is normalized first; an empty result returns false without changing any
    // state.
    val normalized = TableJSON.normalizedTableNumber(tableNumber).ifEmpty { return false }
    val clientRef = UUID.randomUUID().toString()
    // The ref is stored before sending so handlePaymentClaimTableResult can ignore replies to
    // older claims; a previous lock notice is cleared.
    pendingTableClaimRef = clientRef
    tablePaymentLock = null
    tableClaimState = PaymentCommandState.Working
    // force is sent only when true.
    val payload = jsonOf(
        "type" to "payment_claim_table",
        "client_ref" to clientRef,
        "table_number" to normalized
    ).also { if (force) it.put("force", true) }
    val ok = sendPaymentCommand(payload)
    // If the frame was not handed to the socket the pending ref is cleared.
    if (!ok) {
        pendingTableClaimRef = null
        tableClaimState = PaymentCommandState.Failed(
            "Keine Verbindung zum Server. Eine Sammelzahlung für einen Tisch braucht eine Verbindung – bitte kurz warten und erneut versuchen."
        )
    }
    return ok
}

fun LoginWebSocketService.sendPaymentHeartbeat(tableNumber: String): Boolean {
    // Table heartbeat, the same as the order heartbeat but keyed by the normalized table number.
    val normalized = TableJSON.normalizedTableNumber(tableNumber).ifEmpty { return false }
    return sendPaymentCommand(jsonOf("type" to "payment_heartbeat", "table_number" to normalized))
}

fun LoginWebSocketService.releaseTablePayment(tableNumber: String): Boolean {
    val normalized = TableJSON.normalizedTableNumber(tableNumber).ifEmpty { return false }
    // The local claim is dropped and the claim state set to Idle before sending, so the screen is
    // released even when the frame fails; the return value only reports the send.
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

/**
 * Validates a table payment and sends it as one frame; table payments are never buffered, and the
 * reply is handled by handleMarkPaidTableResult.
 */
fun LoginWebSocketService.markTablePaid(draft: TablePaymentDraft) {
    // Notices of an earlier attempt are cleared before the checks run.
    tableChanged = null
    markPaidWalletFailure = null
    // Checks run in order: table number and order ids, table tabs enabled, then wallet redeeming
    // available when wallet drafts exist.
    if (draft.tableNumber.isEmpty() || draft.orderIds.isEmpty()) {
        tablePaymentState = TablePaymentState.Failed(
            code = "ORDER_IDS_REQUIRED",
            message = TableTabsLabel.errorText("ORDER_IDS_REQUIRED")
        )
        return
    }
    if (!tableTabsEnabled) {
        tablePaymentState = TablePaymentState.Failed(
            code = "TABLE_TABS_DISABLED",
            message = TableTabsLabel.errorText("TABLE_TABS_DISABLED")
        )
        return
    }
    if (draft.walletRedemptions.isNotEmpty() && !walletRedeemAvailable) {
        tablePaymentState = TablePaymentState.Failed(
            code = "WALLET_DISABLED",
            message = PaymentMethodLabel.walletErrorFallback("WALLET_DISABLED")
        )
        return
    }
    if (connectionState == LoginWebSocketService.ConnectionState.Connected && socketTask != null) {
        val payload = draft.payload
        val text = encode(payload) ?: run {
            tablePaymentState = TablePaymentState.Failed(
                code = null,
                message = "Sammelzahlung konnte nicht gesendet werden."
            )
            return
        }
        // The draft is kept so handleMarkPaidTableResult can fill in the table number, order ids
        // and payment method when the reply leaves them out.
        pendingTablePaidRef = draft.clientRef
        pendingTablePaymentDraft = draft
        tablePaymentState = TablePaymentState.Pending
        val socketError = sendText(text)
        // Table payments are not buffered: report a send failure unless this payment
        // has meanwhile been resolved or replaced by another one.
        if (socketError != null && pendingTablePaidRef == draft.clientRef) {
            tablePaymentState = TablePaymentState.Failed(
                code = "TABLE_OFFLINE",
                message = "Keine Verbindung zum Server. Eine Sammelzahlung für einen Tisch braucht eine Verbindung – bitte kurz warten und erneut versuchen."
            )
            Log.w("LoginWebSocketService", "mark_paid_table send error (nicht gepuffert): $socketError")
        }
        return
    }
    // No buffering fallback for table payments; the failure goes back to the UI.
    tablePaymentState = TablePaymentState.Failed(
        code = "TABLE_OFFLINE",
        message = "Keine Verbindung zum Server. Eine Sammelzahlung für einen Tisch braucht eine Verbindung – bitte kurz warten und erneut versuchen."
    )
}

/**
 * Convenience form that builds the draft; a null clientRef gets a new UUID on each call, so a
 * retry keeps its identity only when the caller passes the same ref.
 */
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
    // lastTablePaymentResult and the claim are kept.
    tablePaymentState = TablePaymentState.Idle
    tableChanged = null
}

/**
 * With the pending ref cleared, handlePaymentClaimTableResult no longer rejects replies by their
 * ref.
 */
fun LoginWebSocketService.resetTableClaimState() {
    tablePaymentClaim = null
    tablePaymentLock = null
    pendingTableClaimRef = null
    tableClaimState = PaymentCommandState.Idle
}

fun LoginWebSocketService.resetTableTabsState() {
    // Clears the whole table-tabs state including pending refs and the saved draft.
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
    // Only a present key changes the flag; a handshake without it leaves the previous value.
    if (!dict.has("table_tabs_enabled")) return
    loginTableTabsEnabled = LoginWebSocketService.handshakeBool(dict.value("table_tabs_enabled"))
}

fun LoginWebSocketService.handleEventTablesData(json: JSONObject) {
    // A failed reply keeps the previous tables and only changes the state.
    if (json.value("ok") != true) {
        val message = BonJSON.trimmedOrNil(json.value("message"))
            ?: BonJSON.trimmedOrNil(json.value("error"))
        eventTablesLoadState = TableListLoadState.Failed(message ?: "Tische konnten nicht geladen werden.")
        return
    }
    // The server's enabled flag for the table list is stored apart from the event setting.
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
    // Pushes for another event are ignored; a zero on either side counts as a match.
    val eventId = BonJSON.intVal(json.value("event_id"))
    val currentEventId = activeUser?.eventId ?: scannedUser?.eventId ?: 0
    if (eventId > 0 && currentEventId > 0 && eventId != currentEventId) return
    // Without table tabs the open list is refreshed only when it was requested before.
    if (!tableTabsEnabled && openTablesLoadState == TableListLoadState.Idle) return
    loadOpenTables()
}

fun LoginWebSocketService.handlePaymentClaimTableResult(json: JSONObject) {
    // Ignore replies that belong to a different claim request.
    val requestRef = BonJSON.trimmedOrNil(json.value("client_ref"))
    // The ref check applies only when both the reply ref and the pending ref exist; otherwise the
    // reply is accepted and the pending ref cleared.
    if (requestRef != null && pendingTableClaimRef != null && requestRef != pendingTableClaimRef) return
    pendingTableClaimRef = null

    val ok = json.value("ok") == true
    // The table number may arrive as text or as a positive number; both end in the same normalized
    // form.
    val tableNumber = TableJSON.normalizedTableNumber(BonJSON.trimmedOrNil(json.value("table_number"))
        ?: BonJSON.intVal(json.value("table_number")).takeIf { it > 0 }?.toString())

    if (!ok) {
        val code = BonJSON.trimmedOrNil(json.value("code")).orEmpty()
        val message = BonJSON.trimmedOrNil(json.value("message"))
            ?: BonJSON.trimmedOrNil(json.value("error"))
            ?: if (code.isNotEmpty()) TableTabsLabel.errorText(code) else "Tisch konnte nicht übernommen werden."
        // When another device holds the claim, the lock notice keeps the holder's name and claim
        // age with the message.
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

    // A LinkedHashMap keeps the server's order of sessions.
    val sessions = LinkedHashMap<Int, OrderPaymentSession>()
    val sessionsValue = json.value("sessions")
    // Sessions may come as an array with order_id fields or as an object keyed by order id; for
    // example {"42": {...}} without order_id gives order 42.
    if (sessionsValue is JSONArray) {
        for (dict in dicts(sessionsValue)) {
            val orderId = BonJSON.intVal(dict.value("order_id"))
            if (orderId <= 0) continue
            sessions[orderId] = parsePaymentSession(dict)
            // Each session also writes its paid quantities back into the cached order.
            applyPaidQuantities(dict, orderId)
        }
    } else if (sessionsValue is JSONObject) {
        val keys = sessionsValue.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val dict = sessionsValue.value(key) as? JSONObject ?: continue
            val orderId = BonJSON.intVal(dict.value("order_id")).takeIf { it > 0 }
                ?: BonJSON.intVal(key)
            if (orderId <= 0) continue
            sessions[orderId] = parsePaymentSession(dict)
            applyPaidQuantities(dict, orderId)
        }
    }

    // Without order_ids in the reply the session order ids are used, sorted ascending.
    val orderIds = TableJSON.intList(json.value("order_ids")).ifEmpty { sessions.keys.sorted() }
    val updatedOrders = orders.toMutableList()
    var mutated = false
    // Only orders already in the local list get the new session; sessions for other orders live
    // only in the claim.
    for ((id, session) in sessions) {
        val index = updatedOrders.indexOfFirst { it.id == id }
        if (index < 0) continue
        updatedOrders[index] = updatedOrders[index].copy(payment = session)
        mutated = true
    }
    if (mutated) orders = updatedOrders

    tablePaymentClaim = TablePaymentClaim(tableNumber, orderIds, sessions.toMap())
    tablePaymentLock = null
    tableClaimState = PaymentCommandState.Ok
}

fun LoginWebSocketService.handleMarkPaidTableResult(json: JSONObject) {
    // Ignore replies that belong to a different payment request.
    val requestRef = BonJSON.trimmedOrNil(json.value("client_ref"))
    val pendingRef = pendingTablePaidRef
    // Same ref rule as for claims: a mismatch counts only when both refs are present.
    if (requestRef != null && pendingRef != null && requestRef != pendingRef) return

    val ok = json.value("ok") == true
    val code = BonJSON.trimmedOrNil(json.value("code"))
    val draft = pendingTablePaymentDraft
    // Table number fallback chain: reply text, reply number, saved draft, current claim, and empty
    // text last.
    val tableNumber = BonJSON.trimmedOrNil(json.value("table_number"))?.let { TableJSON.normalizedTableNumber(it) }
        ?: BonJSON.intVal(json.value("table_number")).takeIf { it > 0 }?.toString()
        ?: draft?.tableNumber
        ?: tablePaymentClaim?.tableNumber
        ?: ""
    // Order ids fall back to the draft's ids when the reply has none.
    val orderIds = TableJSON.intList(json.value("order_ids")).ifEmpty { draft?.orderIds.orEmpty() }

    // ALREADY_PAID takes the success path below and is reported with alreadyPaid set.
    if (!ok && code != "ALREADY_PAID") {
        val isWalletFailure = code?.startsWith("WALLET_") == true
        val message = BonJSON.trimmedOrNil(json.value("message"))
            ?: BonJSON.trimmedOrNil(json.value("error"))
            ?: code?.let(TableTabsLabel::errorText)
            ?: "Sammelzahlung konnte nicht verbucht werden."

        // TABLE_CHANGED stores the order ids now on the table together with the message.
        if (code == "TABLE_CHANGED") {
            tableChanged = TableChangedInfo(
                tableNumber = tableNumber,
                orderIdsNow = TableJSON.intList(json.value("order_ids_now")),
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
        // Wallet failure details are parsed only for WALLET_ codes and are cleared for any other
        // failure.
        markPaidWalletFailure = if (isWalletFailure) {
            WalletFailureInfo.parse(json, code ?: "", message)
        } else null
        tablePaymentState = TablePaymentState.Failed(code, message)
        return
    }

    // Negative amounts from the reply are stored as 0.
    val total = max(0.0, BonJSON.doubleVal(json.value("total")))
    val bonAmount = max(0.0, BonJSON.doubleVal(json.value("bon_amount")))
    val walletAmount = max(0.0, BonJSON.doubleVal(json.value("wallet_amount")))
    val depositAmount = max(0.0, BonJSON.doubleVal(json.value("deposit_amount")))
    val paymentMethod = BonJSON.trimmedOrNil(json.value("method"))
        ?: BonJSON.trimmedOrNil(json.value("payment_method"))
        ?: draft?.paymentMethod
    // On this path a false ok can only come with the code ALREADY_PAID, so alreadyPaid is true for
    // it as well as for an already_paid flag.
    val alreadyPaid = !ok || BonJSON.boolVal(json.value("already_paid")) || code == "ALREADY_PAID"

    val result = TablePaymentResult(
        tableNumber = tableNumber,
        orderIds = orderIds,
        total = total,
        bonAmount = bonAmount,
        walletAmount = walletAmount,
        depositAmount = depositAmount,
        method = paymentMethod,
        alreadyPaid = alreadyPaid,
    )

    pendingTablePaidRef = null
    // The claim is dropped only when it belongs to the table just paid.
    if (tablePaymentClaim?.tableNumber == tableNumber) {
        tablePaymentClaim = null
        tableClaimState = PaymentCommandState.Idle
    }
    tablePaymentLock = null
    markPaidWalletFailure = null
    lastTablePaymentResult = result
    tablePaymentState = TablePaymentState.Succeeded(result)
    // The open tables list is reloaded only when it was requested before.
    if (openTablesLoadState != TableListLoadState.Idle) {
        loadOpenTables()
    }
}

internal fun LoginWebSocketService.failPendingPaymentStatusChecks() {
    // Completes every waiting payment status check with null; the values are copied and the map
    // emptied before any waiter is completed.
    val pending = pendingPaymentStatusChecks.values.toList()
    pendingPaymentStatusChecks.clear()
    pending.forEach { it.complete(null) }
}

/**
 * Changes item statuses locally first, also when offline, and then sends
 * update_order_items_status; offline the change stays local and no error is reported.
 */
internal fun LoginWebSocketService.updateOrderItemsStatus(orderId: Int, eventId: Int, status: PrepStatus) {
    if (orderId <= 0) return
    applyOrderItemsStatusLocally(orderId, status)
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) return
    val payload = jsonOf(
        "type" to "update_order_items_status",
        "client_ref" to UUID.randomUUID().toString(),
        "order_id" to orderId,
        "event_id" to eventId,
        "status" to status.rawValue,
    )
    // viewer_role is added when a role is known, as in loadOrders.
    val viewerRole = activeUser?.role ?: scannedUser?.role
    if (!viewerRole.isNullOrBlank()) payload.put("viewer_role", viewerRole)
    val text = encode(payload)
    if (text != null) sendText(text)?.let { Log.w("LoginWebSocketService", "updateOrderItemsStatus send error: $it") }
}

internal fun LoginWebSocketService.reloadOrders(silent: Boolean = false) {
    // Nothing happens until loadOrders has stored a query.
    val query = lastOrdersQuery ?: return
    loadOrders(query.eventId, query.tableId, query.includeAll, query.pickupOnly, silent)
}

internal fun LoginWebSocketService.handleOrderCreatedBroadcast(json: JSONObject) {
    // Orders of another event are ignored; a zero event id on either side counts as a match.
    val broadcastEventId = BonJSON.intVal(json.value("event_id"))
    val ownEventId = activeUser?.eventId ?: scannedUser?.eventId ?: 0
    if (broadcastEventId > 0 && ownEventId > 0 && broadcastEventId != ownEventId) return
    // Roles for which isAusgabeRole is true ignore the broadcast entirely.
    if (LoginWebSocketService.isAusgabeRole(activeUser?.role ?: scannedUser?.role)) return
    // Open tables are reloaded when table tabs are on or the list was requested before,
    // independent of the order list checks below.
    if (tableTabsEnabled || openTablesLoadState != TableListLoadState.Idle) loadOpenTables()

    val query = lastOrdersQuery ?: return
    // Only a loaded list that is not a pickup list is refreshed.
    if (ordersLoadState != OrdersLoadState.Loaded || query.pickupOnly) return

    val queryTable = query.tableId?.trim()
    // For a table query the broadcast must name the same table after
    // LoginWebSocketService.tableNumber, and one without a table still reloads; for example a
    // query for "12" ignores a broadcast for "7".
    if (!queryTable.isNullOrEmpty()) {
        val broadcastTable = LoginWebSocketService.tableNumber(BonJSON.trimmedOrNil(json.value("table_id")) ?: "")
        if (broadcastTable.isNotEmpty() && LoginWebSocketService.tableNumber(queryTable) != broadcastTable) return
    } else if (!query.includeAll && (activeUser?.employeeId ?: scannedUser?.employeeId) != null) {
        // A mine query with a known employee id is not refreshed by this broadcast; with
        // includeAll or without employee id it is.
        return
    }
    // The reload is silent so the current list stays visible.
    reloadOrders(silent = true)
}

/**
 * Compares the ids expected after a submit with the loaded list; the expected set is emptied on
 * every call, and missing ids trigger at most one delayed reload.
 */
internal fun LoginWebSocketService.verifyExpectedNewOrders(list: List<ServerOrderModel>) {
    if (expectedNewOrderIds.isEmpty()) return
    val loadedIds = list.map { it.id }.toSet()
    val missing = expectedNewOrderIds.filter { it !in loadedIds }
    expectedNewOrderIds.clear()
    // Orders we expected but did not receive yet: reload once after a short delay.
    if (missing.isNotEmpty() && newOrderRetryTask == null) {
        // A retry task that is still running is not duplicated; the reload waits 1 s.
        newOrderRetryTask = scope.launch {
            delay(1_000)
            // The task field is cleared before reloading so a later check can schedule a new
            // retry; the reload is skipped when the coroutine was cancelled or the connection is
            // gone.
            newOrderRetryTask = null
            if (isActive && connectionState == LoginWebSocketService.ConnectionState.Connected) reloadOrders(silent = false)
        }
    }
}

internal fun LoginWebSocketService.syncLoginWalletFlags(dict: JSONObject) {
    // Without wallet_mode the handshake changes no wallet flag.
    val incomingMode = (dict.value("wallet_mode") as? String)?.trim()?.lowercase() ?: return
    // Unknown modes become "off"; for example " TAO " is trimmed and lowercased to "tao".
    loginWalletMode = incomingMode.takeIf { it in listOf("tao", "extern", "off") } ?: "off"
    val taoAllowed = loginWalletMode == "tao"
    // Each flag changes only when its key is present, and is false unless the mode is "tao"; for
    // example mode "extern" with wallet_redeem_allowed true stores false.
    if (dict.value("wallet_topup_allowed") != null) loginWalletTopupAllowed = taoAllowed && LoginWebSocketService.handshakeBool(dict.value("wallet_topup_allowed"))
    if (dict.value("wallet_redeem_allowed") != null) loginWalletRedeemAllowed = taoAllowed && LoginWebSocketService.handshakeBool(dict.value("wallet_redeem_allowed"))
    if (dict.value("wallet_require_name") != null) loginWalletRequireName = taoAllowed && LoginWebSocketService.handshakeBool(dict.value("wallet_require_name"))
    if (dict.value("wallet_require_email") != null) loginWalletRequireEmail = taoAllowed && LoginWebSocketService.handshakeBool(dict.value("wallet_require_email"))
}

/**
 * Applies a status to the first cached order that holds the item; transitionItem receives that
 * order's createdAt.
 */
internal fun LoginWebSocketService.applyItemStatusLocally(orderItemId: Int, status: PrepStatus) {
    orders.forEachIndexed { orderIndex, order ->
        val itemIndex = order.items.indexOfFirst { it.id == orderItemId }
        if (itemIndex < 0) return@forEachIndexed
        val items = order.items.toMutableList()
        items[itemIndex] = LoginWebSocketService.transitionItem(items[itemIndex], status, order.createdAt)
        orders = orders.toMutableList().also { it[orderIndex] = order.withItems(items) }
        // return leaves the whole function, so at most one order changes.
        return
    }
}

internal fun LoginWebSocketService.applyOrderItemsStatusLocally(orderId: Int, status: PrepStatus) {
    val orderIndex = orders.indexOfFirst { it.id == orderId }
    if (orderIndex < 0) return
    // The viewer's order point comes from the role; null changes all items, otherwise only items
    // with no order point or with the same point.
    val point = LoginWebSocketService.orderPoint(activeUser?.role ?: scannedUser?.role)
    val items = orders[orderIndex].items.toMutableList()
    items.indices.forEach { idx ->
        if (point == null || items[idx].orderPoint == null || items[idx].orderPoint == point) {
            items[idx] = LoginWebSocketService.transitionItem(items[idx], status, orders[orderIndex].createdAt)
        }
    }
    // The order list is replaced as a whole rather than changed in place.
    orders = orders.toMutableList().also { it[orderIndex] = orders[orderIndex].withItems(items) }
}

internal fun LoginWebSocketService.checkPickupNumber(eventId: Int, number: Int, token: String) {
    // Offline the check fails at once with the number marked unavailable.
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) {
        pickupCheck = PickupCheckResult(number, false, null, null, "Keine Verbindung zum Server.")
        return
    }
    val text = encode(jsonOf("type" to "check_pickup_number", "event_id" to eventId, "number" to number, "token" to token))
    // An encode failure sends nothing and leaves pickupCheck unchanged; a send error marks the
    // number unavailable.
    if (text != null) sendText(text)?.let { pickupCheck = PickupCheckResult(number, false, null, null, "Prüfung fehlgeschlagen: $it") }
}

internal fun LoginWebSocketService.releasePickupNumber(eventId: Int, number: Int, token: String) {
    // Fire-and-forget: offline, encode failure and send errors are all ignored.
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) return
    val text = encode(jsonOf("type" to "release_pickup_number", "event_id" to eventId, "number" to number, "token" to token))
    if (text != null) sendText(text)
}

internal fun LoginWebSocketService.handlePickupNumberResult(json: JSONObject) {
    // A missing number becomes 0.
    val resolvedNumber = LoginWebSocketService.numberInt(json.value("number")) ?: 0
    // The number counts as available only when both ok and available are the Boolean true.
    val ok = json.value("ok") == true && json.value("available") == true
    val errorMessage = if (ok) null else json.string("error")?.trim()?.takeIf { it.isNotEmpty() } ?: "Nummer konnte nicht geprüft werden."
    pickupCheck = PickupCheckResult(
        number = resolvedNumber,
        available = ok,
        code = json.string("code"),
        blockingOrderId = LoginWebSocketService.numberInt(json.value("blocking_order_id")),
        message = errorMessage,
    )
}

// Order, slip number, and room plan handling of the login web socket service.

fun LoginWebSocketService.requestSlipNumberStatus(number: Int, token: String) {
    // Sent only when the event enables the pickup live check and the socket is connected; nothing
    // is stored before the reply.
    if (eventSettings?.pickupLiveCheck != true) return
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) return
    encode(
        jsonOf(
            "type" to "slip_number_status",
            "number" to number,
            "token" to token,
        ),
    )?.let { sendText(it) }
}

fun LoginWebSocketService.handleSlipNumberStatusResult(json: JSONObject) {
    // Replies without a readable number are ignored.
    val number = LoginWebSocketService.numberInt(json.value("number")) ?: return
    val available = json.value("available") as? Boolean
    // A failed or incomplete reply clears the status only when it belongs to the same number, so a
    // late reply for another number leaves the current one.
    if (json.value("ok") == true && available != null) {
        slipNumberStatus = SlipNumberStatus(
            number = number,
            available = available,
            reason = json.string("reason"),
            message = json.string("error")?.trim()?.takeIf { it.isNotEmpty() },
        )
    } else if (slipNumberStatus?.number == number) {
        slipNumberStatus = null
    }
}

fun LoginWebSocketService.loadRoomPlanIfNeeded(eventId: Int) {
    if (eventId <= 0) return
    // Skips when the state is not Idle and roomPlanEventId already names this event, which
    // handleRoomPlanData sets on a successful answer; a first load or another event goes through.
    if (roomPlanLoadState != RoomPlanLoadState.Idle && roomPlanEventId == eventId) return
    loadRoomPlan(eventId)
}

/**
 * Raising the token makes the timeout and send-error branches of a running request do nothing.
 */
fun LoginWebSocketService.resetRoomPlanState() {
    roomPlan = null
    roomPlanEventId = null
    pendingRoomPlanEventId = null
    roomPlanRequestToken += 1
    roomPlanLoadState = RoomPlanLoadState.Idle
}

fun LoginWebSocketService.loadRoomPlan(eventId: Int) {
    // Offline fails at once, keeping any plan already loaded.
    if (connectionState != LoginWebSocketService.ConnectionState.Connected) {
        roomPlanLoadState = RoomPlanLoadState.Failed("Verbindung zum Server ist nicht bereit.")
        return
    }
    // A plan of another event is dropped before the new request.
    if (roomPlanEventId != eventId) {
        roomPlan = null
        roomPlanEventId = null
    }
    // Each request gets a new token, and only the newest one may write a failure.
    roomPlanRequestToken += 1
    val token = roomPlanRequestToken
    // handleRoomPlanData accepts only replies for this event id.
    pendingRoomPlanEventId = eventId
    val payload = jsonOf("type" to "load_room_plan")
    if (eventId > 0) payload.put("event_id", eventId)
    val encoded = encode(payload)
    if (encoded == null) {
        roomPlanLoadState = RoomPlanLoadState.Failed("Raumplan-Anfrage konnte nicht erzeugt werden.")
        return
    }
    roomPlanLoadState = RoomPlanLoadState.Loading
    sendText(encoded)?.let { error ->
        if (roomPlanRequestToken == token) {
            roomPlanLoadState = RoomPlanLoadState.Failed("Raumplan konnte nicht angefordert werden: $error")
        }
    }
    // Time out the request if no newer request replaced it and no answer arrived
    scope.launch {
        delay(8_000)
        if (roomPlanRequestToken != token) return@launch
        // A reply that already set Loaded or Failed makes the timeout do nothing.
        if (roomPlanLoadState == RoomPlanLoadState.Loading) {
            roomPlanLoadState = RoomPlanLoadState.Failed("Server antwortet nicht. Bitte Tischnummer manuell eingeben.")
        }
    }
}

fun LoginWebSocketService.handleRoomPlanData(json: JSONObject) {
    // Without a pending request every room plan reply is ignored; the pending id is not cleared
    // here, so a repeated reply for the same event is applied again.
    val expected = pendingRoomPlanEventId ?: return
    // A missing or unparsable event_id counts as the expected one; for example "abc" matches,
    // while "8" for an expected 7 is dropped.
    val responseEventId = when (val v = json.value("event_id")) {
        is Int -> v
        is Number -> v.toInt()
        is String -> v.toIntOrNull() ?: expected
        else -> expected
    }
    if (responseEventId != expected) return
    if (json.value("ok") != true) {
        val error = json.string("error")?.trim()?.takeIf { it.isNotEmpty() }
            ?: "Raumplan konnte nicht geladen werden."
        roomPlanLoadState = RoomPlanLoadState.Failed(error)
        return
    }
    // A missing plan object is read as an empty plan with no tables.
    val plan = json.dict("plan") ?: JSONObject()
    // Missing table fields get defaults: a random uid, number "?", 0 seats, position 0/0 and
    // subtype "square".
    val tables = plan.array("tables").dicts().map {
        RoomTableModel(
            uid = it.string("uid") ?: UUID.randomUUID().toString(),
            number = it.string("number") ?: "?",
            seats = (it.value("seats") as? Number)?.toInt() ?: 0,
            x = (it.value("x") as? Number)?.toDouble() ?: 0.0,
            y = (it.value("y") as? Number)?.toDouble() ?: 0.0,
            subtype = it.string("subtype") ?: "square",
        )
    }
    // The plan id is taken only when the JSON value is an Int; the raw data goes through
    // RoomPlanParser.
    roomPlan = RoomPlanModel(
        id = plan.value("id") as? Int,
        name = plan.string("name"),
        tables = tables,
        rawData = RoomPlanParser.parse(plan.value("data")),
    )
    // roomPlanEventId is set only here, and loadRoomPlanIfNeeded checks it.
    roomPlanEventId = responseEventId
    roomPlanLoadState = RoomPlanLoadState.Loaded
}

/**
 * Handles submit_order replies in two roles: answers to orders replayed from the offline queue,
 * found in flushedRefs, go into offlineSyncReport, and all others update the current submit state.
 */
fun LoginWebSocketService.handleOrderResult(json: JSONObject) {
    val ok = json.value("ok") == true
    val clientRef = json.string("client_ref")
    val flushedEntry = clientRef?.let { flushedRefs[it] }
    if (clientRef != null && flushedEntry != null) {
        flushedRefs.remove(clientRef)
        val error = json.string("error")?.trim()
        offlineSyncReport = offlineSyncReport + OfflineSyncItem(
            id = clientRef,
            kind = flushedEntry.kind,
            tableDisplay = flushedEntry.tableDisplay,
            price = flushedEntry.price,
            accepted = ok,
            error = if (ok) null else error?.takeIf { it.isNotEmpty() } ?: "Bestellung wurde abgelehnt.",
        )
        // Replayed orders never touch orderSubmitState.
        return
    }

    val pendingRef = pendingOrderRef
    // A reply with a client_ref other than the pending one belongs to another order and is
    // ignored; a reply without ref is accepted.
    if (clientRef != null && pendingRef != null && clientRef != pendingRef) return
    if (ok) {
        // A missing order id becomes 0.
        val order = LoginWebSocketService.numberInt(json.value("order_id")) ?: 0
        tableBlocked = null
        insufficientStock = null
        itemNotAllowed = null
        orderSubmitFailureCode = null
        // Maps the cart index to the server's order item id; entries without index or with a
        // missing or non-positive id are dropped, so [{"index":0,"order_item_id":91}] gives {0:
        // 91}.
        lastSubmittedItemIds = json.array("items")
            .dicts()
            .mapNotNull { item ->
                val index = LoginWebSocketService.numberInt(item.value("index"))
                val id = LoginWebSocketService.numberInt(item.value("order_item_id"))
                if (index == null || id == null || id <= 0) null else index to id
            }
            .toMap()
        // price stays null when the reply has none, and a negative deposit amount is stored as 0.
        lastSubmittedTotals = SubmittedOrderTotals(
            orderId = order,
            price = BonJSON.optDouble(json.value("price")),
            depositAmount = BonJSON.doubleVal(json.value("deposit_amount")).coerceAtLeast(0.0),
        )
        orderSubmitState = OrderSubmitState.Submitted(order)
    } else {
        val message = json.string("error")?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: "Bestellung konnte nicht gespeichert werden."
        // Stock errors also write the reported remaining stock into the menu through
        // noteInsufficientStock.
        if (json.string("code") == "INSUFFICIENT_STOCK") {
            val info = InsufficientStockInfo(
                itemName = json.string("item_name") ?: "Artikel",
                available = LoginWebSocketService.numberInt(json.value("available")) ?: 0,
                requested = LoginWebSocketService.numberInt(json.value("requested")) ?: 0,
                message = message,
            )
            noteInsufficientStock(info, BonJSON.intVal(json.value("item_id")))
            insufficientStock = info
        }
        if (json.string("code") == "ITEM_NOT_ALLOWED_FOR_ROLE") {
            noteItemNotAllowed(json, message)
        }
        // Any PICKUP_NUMBER_ code marks the number parsed from the pending table id as
        // unavailable; an unparsable id gives number 0.
        if (json.string("code")?.startsWith("PICKUP_NUMBER_") == true) {
            pickupCheck = PickupCheckResult(
                number = PickupNumber.parse(pendingOrderTableId) ?: 0,
                available = false,
                code = json.string("code"),
                blockingOrderId = LoginWebSocketService.numberInt(json.value("blocking_order_id")),
                message = message,
            )
        }
        if (json.string("code") == "TABLE_HAS_UNPAID_ORDER") {
            tableBlocked = TableBlockedInfo(
                blockingOrderId = LoginWebSocketService.numberInt(json.value("blocking_order_id")) ?: 0,
                claimedByName = json.string("blocking_claimed_by_name")?.takeIf { it.isNotEmpty() },
                message = message,
            )
        }
        // The code is stored for every failure, null when missing.
        val code = BonJSON.trimmedOrNil(json.value("code"))
        orderSubmitFailureCode = code
        // An unknown table reloads the event tables.
        if (code == "UNKNOWN_TABLE") {
            loadEventTables()
        }
        orderSubmitState = OrderSubmitState.Failed(message)
    }
}

private fun LoginWebSocketService.noteItemNotAllowed(json: JSONObject, fallbackMessage: String) {
    // The server's text is preferred; the fallback is the message chosen by the caller.
    val serverMessage = string(json, "error")?.trim()
    val itemId = LoginWebSocketService.numberInt(json.value("item_id")) ?: 0
    val itemName = string(json, "item_name") ?: "Artikel"
    itemNotAllowed = ItemNotAllowedInfo(
        itemId = itemId,
        itemName = itemName,
        message = serverMessage?.takeIf { it.isNotEmpty() } ?: fallbackMessage
    )
    val eventId = (activeUser ?: scannedUser)?.eventId ?: 0
    // The menu is refreshed in the background for the session's event after this notice.
    if (eventId > 0) refreshMenuInBackground(eventId)
}


/**
 * Handles mark_paid replies: replayed offline payments go into offlineSyncReport, live ones write
 * bon, deposit, wallet and payment details onto the cached order and set markPaidState.
 */
internal fun LoginWebSocketService.handleMarkPaidResult(json: JSONObject) {
    val ok = json.value("ok") == true
    val code = BonJSON.trimmedOrNil(json.value("code"))
    // Message order: the message field wins, then error, then a fallback for WALLET_ or BON_
    // codes, where PAYMENT_METHOD_REQUIRED counts as a bon code; otherwise null.
    var message = string(json, "error")?.trim()
    val detailMessage = string(json, "message")?.trim()
    val hasBonCode = (code ?: "").startsWith("BON_") || code == "PAYMENT_METHOD_REQUIRED"
    val hasWalletCode = (code ?: "").startsWith("WALLET_")
    if (detailMessage?.isNotEmpty() == true) message = detailMessage
    else if (message.isNullOrEmpty()) {
        message = when {
            hasWalletCode && code != null -> PaymentMethodLabel.walletErrorFallback(code)
            hasBonCode && code != null -> PaymentMethodLabel.bonErrorFallback(code)
            else -> null
        }
    }

    val ref = string(json, "client_ref")
    val flushed = if (ref != null) flushedRefs[ref] else null
    // Replayed payments never change markPaidState.
    if (ref != null && flushed != null) {
        flushedRefs.remove(ref)
        offlineSyncReport = offlineSyncReport + OfflineSyncItem(
            id = ref,
            kind = flushed.kind,
            tableDisplay = flushed.tableDisplay,
            price = flushed.price,
            accepted = ok,
            error = if (ok) null else (message?.takeIf { it.isNotEmpty() } ?: "Zahlung wurde abgelehnt.")
        )
        return
    }

    if (ok) {
        markPaidFailureCode = null
        val bons = OrderBonInfo.parseList(json.value("bons"))
        val bonAmount = BonJSON.doubleVal(json.value("bon_amount"))
        // A bon summary is stored when the reply lists bons or a bon amount above 0.001; otherwise
        // an earlier summary is cleared.
        if (bons.isNotEmpty() || bonAmount > 0.001) {
            lastMarkPaidBonSummary = MarkPaidBonSummary(
                orderId = BonJSON.intVal(json.value("order_id")),
                bonAmount = bonAmount,
                restAmount = maxOf(0.0, BonJSON.optDouble(json.value("rest_amount")) ?: 0.0),
                bons = bons
            )
            // Set bonAmount + bons on the matching order.
            val orderId = BonJSON.intVal(json.value("order_id"))
            if (orderId > 0) {
                val idx = orders.indexOfFirst { it.id == orderId }
                if (idx >= 0) {
                    orders = orders.toMutableList().also { list ->
                        list[idx] = list[idx].copy(bonAmount = bonAmount, bons = bons)
                            // Persist the payment method onto the order
                            // when the server sends one.
                            .let { updated ->
                                val pm = BonJSON.trimmedOrNil(json.value("payment_method"))
                                // payment_method replaces the order's method only when the reply
                                // carries a non-empty one.
                                if (pm != null) updated.copy(paymentMethod = pm) else updated
                            }
                    }
                }
            }
        } else {
            lastMarkPaidBonSummary = null
        }
        // When the response carries deposit_amount, mirror it onto the
        // matching order.
        if (json.has("deposit_amount")) {
            val orderId = BonJSON.intVal(json.value("order_id"))
            if (orderId > 0) {
                val idx = orders.indexOfFirst { it.id == orderId }
                if (idx >= 0) {
                    orders = orders.toMutableList().also { list ->
                        list[idx] = list[idx].copy(depositAmount = maxOf(0.0, BonJSON.doubleVal(json.value("deposit_amount"))))
                    }
                }
            }
        }
        val walletAmount = BonJSON.doubleVal(json.value("wallet_amount"))
        // A wallet amount above 0.001 stores the wallet summary and writes amount, short code and
        // method onto the cached order, the code and method only when present.
        if (walletAmount > 0.001) {
            val orderId = BonJSON.intVal(json.value("order_id"))
            val walletShortCode = BonJSON.trimmedOrNil(json.value("wallet_code_short"))
            lastMarkPaidWalletSummary = WalletMarkPaidSummary(
                orderId = orderId,
                walletAmount = walletAmount,
                walletCodeShort = walletShortCode,
                walletBalance = BonJSON.optDouble(json.value("wallet_balance"))
            )
            if (orderId > 0) {
                val idx = orders.indexOfFirst { it.id == orderId }
                if (idx >= 0) {
                    orders = orders.toMutableList().also { list ->
                        val current = list[idx]
                        var updated = current.copy(walletAmount = walletAmount)
                        if (walletShortCode != null) {
                            updated = updated.copy(walletCodeShort = walletShortCode)
                        }
                        val pm = BonJSON.trimmedOrNil(json.value("payment_method"))
                        if (pm != null) {
                            updated = updated.copy(paymentMethod = pm)
                        }
                        list[idx] = updated
                    }
                }
            }
        } else {
            lastMarkPaidWalletSummary = null
        }
        // Persist the split roll-up when the response carries it,
        // matching the order by id.
        val paymentDetails = OrderPaymentDetails.parse(json.value("payment_details"))
        // payment_details that cannot be parsed leave the order's details unchanged.
        if (paymentDetails != null) {
            val orderId = BonJSON.intVal(json.value("order_id"))
            val idx = if (orderId > 0) orders.indexOfFirst { it.id == orderId } else -1
            if (idx >= 0) {
                orders = orders.toMutableList().also { list ->
                    list[idx] = list[idx].copy(paymentDetails = paymentDetails)
                }
            }
        }
        // The redemption flag is reset after each final reply.
        markPaidCarriesRedemptions = false
        markPaidWalletFailure = null
        markPaidState = MarkPaidState.Succeeded
    } else {
        // An order already settled by an earlier call that carried
        // redemptions counts as paid.
        if (code == "ALREADY_PAID" && markPaidCarriesRedemptions) {
            markPaidCarriesRedemptions = false
            markPaidFailureCode = null
            markPaidWalletFailure = null
            lastMarkPaidWasAlreadyPaid = true
            markPaidState = MarkPaidState.Succeeded
        } else {
            markPaidCarriesRedemptions = false
            markPaidFailureCode = code
            val fallback = "Bezahlung konnte nicht gespeichert werden."
            val displayMessage = message?.takeIf { it.isNotEmpty() } ?: fallback
            markPaidWalletFailure = if (hasWalletCode) WalletFailureInfo.parse(json, code ?: "", displayMessage) else null
            markPaidState = MarkPaidState.Failed(displayMessage)
        }
    }
}

/**
 * A cancel succeeds only when ok and deleted are both true; anything else builds a German
 * explanation of why the order stays open.
 */
internal fun LoginWebSocketService.handleCancelOrderResult(json: JSONObject) {
    val ok = json.value("ok") == true
    val deleted = json.value("deleted") == true
    if (ok && deleted) {
        cancelOrderProblem = null
        return
    }
    // Three known server reasons are translated, other texts are shown as they come, and a missing
    // reason gives a generic text.
    val raw = string(json, "reason") ?: string(json, "error")
    val reason = when (raw) {
        "trinkgeld erfasst" -> "Es wurde bereits Trinkgeld erfasst."
        "bereits teilweise bezahlt" -> "Es wurde bereits ein Teil kassiert."
        "zubereitung bereits begonnen" -> "Die Ausgabe hat mit der Zubereitung begonnen."
        null -> "Unbekannter Grund."
        else -> raw
    }
    cancelOrderProblem =
        "Die Bestellung konnte nicht zurückgenommen werden: $reason\n\n" +
            "Sie bleibt offen und der Tisch gesperrt, bis sie abgeschlossen wird."
}

internal fun LoginWebSocketService.handleOrderCancelled(json: JSONObject) {
    // Orders with a missing id are ignored; a cancelled order is removed from the list, while a
    // storno keeps it.
    val orderId = LoginWebSocketService.numberInt(json.value("order_id")) ?: 0
    if (orderId > 0) {
        orders = orders.filterNot { it.id == orderId }
        if (paymentSessionOrderId == orderId) {
            paymentSession = null
            paymentSessionOrderId = 0
        }
    }
}

internal fun LoginWebSocketService.handleOrderStornoed(json: JSONObject) {
    // A storno keeps the order in the list and only marks it cancelled at the local time of the
    // message.
    val orderId = LoginWebSocketService.numberInt(json.value("order_id")) ?: 0
    if (orderId > 0) {
        val idx = orders.indexOfFirst { it.id == orderId }
        if (idx >= 0) {
            // Storno-Hinweis aus der noch unveränderten Bestellung erzeugen.
            enqueueStornoNotice(json, orders[idx])
            orders = orders.toMutableList().also { list ->
                list[idx] = list[idx].copy(
                    cancelledAt = Date(),
                    cancelledByName = string(json, "cancelled_by_name")?.takeIf { it.isNotEmpty() }
                )
                // Mitgeschickte Summen übernehmen; fehlende Keys lassen
                // die bisherigen Werte stehen.
                if (json.has("bon_amount")) {
                    // bon_amount is taken as sent, while deposit, returned deposit and wallet
                    // amounts are clamped at 0.
                    list[idx] = list[idx].copy(bonAmount = BonJSON.doubleVal(json.value("bon_amount")))
                }
                if (json.has("deposit_amount")) {
                    list[idx] = list[idx].copy(depositAmount = maxOf(0.0, BonJSON.doubleVal(json.value("deposit_amount"))))
                }
                if (json.has("deposit_returned_amount")) {
                    list[idx] = list[idx].copy(depositReturnedAmount = maxOf(0.0, BonJSON.doubleVal(json.value("deposit_returned_amount"))))
                }
                if (json.has("wallet_amount")) {
                    list[idx] = list[idx].copy(walletAmount = maxOf(0.0, BonJSON.doubleVal(json.value("wallet_amount"))))
                }
            }
        }
    }
    // The active payment session ends even when the order is not in the local list.
    if (paymentSessionOrderId == orderId) {
        paymentSession = null
        paymentSessionOrderId = 0
    }
    // Beobachter über die Stornierung informieren.
    if (orderId > 0) lastStornoedOrderId = orderId
}

/** An item hits this station when `order_point` is missing or 0 (Alle) or matches the
 *  viewer's orderPoint; a null viewer point shows everything; a negative point
 *  (Nicht an Ausgabe) never matches. */
internal fun stornoItemMatchesStation(orderPoint: Int?, viewerPoint: Int?): Boolean {
    val point = orderPoint
    if (point == null) return true
    if (point < 0) return false
    if (point == 0) return true
    if (viewerPoint == null) return true
    // Examples: (5, 5), (0, 3) and (5, null) match; (5, 3) and (-1, 5) do not.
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
    if (stornoNotices.any { it.orderId == order.id }) return
    val viewer = LoginWebSocketService.orderPoint(role)
    val items = mutableListOf<StornoNoticeItem>()
    val rawItems = json.array("items")
    if (rawItems != null && rawItems.length() > 0) {
        // Items supplied with the message: order_point/prep_status/name/quantity.
        for (raw in rawItems.dicts()) {
            val point = BonJSON.optInt(raw.value("order_point"))
            if (!stornoItemMatchesStation(point, viewer)) continue
            // prep_status is compared after trim and lowercasing, so "Served" is skipped too.
            val status = raw.string("prep_status").orEmpty().trim().lowercase()
            if (status == "served") continue
            // Names fall back from name to item_name to "Artikel", and a missing or zero quantity
            // becomes 1.
            val name = BonJSON.trimmedOrNil(raw.value("name")) ?: BonJSON.trimmedOrNil(raw.value("item_name")) ?: "Artikel"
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
            // Base and variant are joined when both exist, otherwise the variant is appended to
            // the item name unless it equals it; for example item "Pizza" with variant "gross" and
            // no base gives "Pizza – gross".
            if (!base.isNullOrEmpty() && !variant.isNullOrEmpty()) {
                displayName = "$base – $variant"
            } else if (!variant.isNullOrEmpty() && variant != item.itemName) {
                displayName = "${item.itemName} – $variant"
            }
            items.add(StornoNoticeItem(displayName, max(1, item.quantity)))
        }
    }
    if (items.isEmpty()) return
    // A missing or non-positive order number falls back to the order id.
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
    // New notices are appended, so currentStornoNotice returns the oldest.
    stornoNotices = stornoNotices + notice
}

/** The notice currently shown — the oldest, so popups appear in the order they
 *  came in. Null when the queue is empty. */
internal val LoginWebSocketService.currentStornoNotice: StornoNoticeModel? get() = stornoNotices.firstOrNull()

/** Drops a notice once acknowledged: the one with [id], or the displayed (oldest)
 *  one when [id] is null. */
internal fun LoginWebSocketService.dismissStornoNotice(id: UUID? = null) {
    if (id != null) {
        // An unknown id leaves the queue as it is.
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
    if (json.value("ok") == true) {
        val orderId = BonJSON.intVal(json.value("order_id"))
        val summary = StornoOutcome(
            orderId = orderId,
            depositAmount = max(0.0, BonJSON.doubleVal(json.value("deposit_amount"))),
            depositReturnedAmount = max(0.0, BonJSON.doubleVal(json.value("deposit_returned_amount"))),
            walletAmount = max(0.0, BonJSON.doubleVal(json.value("wallet_amount"))),
        )
        // The outcome is stored only for a positive order id, but the state becomes Ok for every
        // successful reply.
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
                val list = orders.toMutableList()
                list[idx] = updated
                orders = list
            }
        }
        stornoState = PaymentCommandState.Ok
        return
    }
    val code = BonJSON.trimmedOrNil(json.value("code"))
    // STORNO_REASON_REQUIRED gets its own fallback text; only the error field is read as the
    // server's text.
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
    // Success clears the stock and role notices of the edit.
    if (json.value("ok") == true) {
        editOrderState = PaymentCommandState.Ok
        insufficientStock = null
        itemNotAllowed = null
    } else {
        // Unlike handleOrderResult the stock message is the raw error text, empty when missing.
        if (json.string("code") == "INSUFFICIENT_STOCK") {
            // The server sends the structured stock fields; they are kept as they come.
            val info = InsufficientStockInfo(
                itemName = json.string("item_name") ?: "Artikel",
                available = LoginWebSocketService.numberInt(json.value("available")) ?: 0,
                requested = LoginWebSocketService.numberInt(json.value("requested")) ?: 0,
                message = json.string("error") ?: "",
            )
            noteInsufficientStock(info, itemId = BonJSON.intVal(json.value("item_id")))
            this.insufficientStock = info
        }
        if (json.string("code") == "ITEM_NOT_ALLOWED_FOR_ROLE") {
            noteItemNotAllowed(json, "Änderung fehlgeschlagen.")
        }
        editOrderState = PaymentCommandState.Failed(json.string("error") ?: "Änderung fehlgeschlagen.")
    }
}

/** Handles `{action:"publish_order_result"}`. Only a failure is surfaced as a
 *  message; success clears it. */
internal fun LoginWebSocketService.handlePublishOrderResult(json: JSONObject) {
    // A missing error gives a fixed German text.
    publishOrderFailed = if (json.value("ok") == true) null
        else (json.string("error") ?: "Die Bestellung konnte nicht an die Ausgabe gemeldet werden.")
}

/** Handles a successful payment release: a reply with `table_number` clears the
 *  matching table claim, otherwise the payment session is reset. */
internal fun LoginWebSocketService.handlePaymentReleaseResult(json: JSONObject) {
    // Failed releases change nothing.
    if (json.value("ok") != true) return
    val table = BonJSON.trimmedOrNil(json.value("table_number"))
    if (table != null) {
        // The claim is dropped only for the same normalized table, but the claim state returns to
        // Idle for any table reply.
        if (tablePaymentClaim?.tableNumber == TableJSON.normalizedTableNumber(table)) {
            tablePaymentClaim = null
        }
        tableClaimState = PaymentCommandState.Idle
        return
    }
    paymentSession = null
    paymentSessionOrderId = 0
    paymentCommandState = PaymentCommandState.Idle
}

/** Records who released the payment claim of an order and drops the own payment
 *  lock when it belongs to that order. */
internal fun LoginWebSocketService.handlePaymentClaimReleased(json: JSONObject) {
    val orderId = LoginWebSocketService.numberInt(json.value("order_id")) ?: 0
    // Ids of zero or less are ignored; otherwise who released and who asked are stored for the
    // order, even when it is not the own lock.
    if (orderId <= 0) return
    releasedPaymentBy = json.string("released_by")?.trim()
    releasedPaymentRequestedBy = json.string("requested_by")?.trim()
    releasedPaymentOrderId = orderId
    val lock = paymentLock
    if (lock != null && lock.orderId == orderId) {
        paymentLock = null
        takeoverRequestState = PaymentCommandState.Idle
    }
}

/** `{type:"payment_takeover_dismissed"}` — records who dismissed the takeover
 *  request for the order. */
internal fun LoginWebSocketService.handlePaymentTakeoverDismissed(json: JSONObject) {
    val orderId = LoginWebSocketService.numberInt(json.value("order_id")) ?: 0
    // Stored whatever the own payment state is.
    if (orderId <= 0) return
    dismissedTakeoverBy = json.string("decided_by")?.trim()
    dismissedTakeoverOrderId = orderId
}

/** `{action:"payment_takeover_result"}` — ok:true marks the request as sent,
 *  ok:false is surfaced as failure text. */
internal fun LoginWebSocketService.handlePaymentTakeoverResult(json: JSONObject) {
    val message = json.string("error")?.trim()
    // An empty or missing error gives the generic text.
    takeoverRequestState = if (json.value("ok") == true) PaymentCommandState.Ok
    else PaymentCommandState.Failed(
        if (message.isNullOrEmpty()) "Anfrage konnte nicht gesendet werden." else message
    )
}

// Extension functions on LoginWebSocketService for paid-order broadcasts,
// payment session parsing, and the replies to payment claim and progress requests.
fun LoginWebSocketService.handleOrderPaidBroadcast(json: JSONObject) {
    // Marks a cached order as paid from a broadcast and clears the table gate when it showed this
    // order; ids of zero or less are ignored.
    val orderId = (LoginWebSocketService.numberInt(json.value("order_id")) ?: 0)

    if (orderId <= 0) return

    val orderIndex = orders.indexOfFirst { it.id == orderId }

    if (orderIndex >= 0) {
        val current = orders[orderIndex]
        // paidAt is the local time the broadcast arrived.
        val paidAt = Date()

        // Neues Modell aus den Grunddaten; alle uebrigen Felder starten mit ihren Defaults.
        val newOrder = ServerOrderModel(
            id = current.id,
            eventId = current.eventId,
            employeeId = current.employeeId,
            employeeName = current.employeeName,
            employeeAccount = current.employeeAccount,
            tableId = current.tableId,
            sector = current.sector,
            price = current.price,
            status = "paid",
            notes = current.notes,
            createdAt = current.createdAt,
            ageSeconds = current.ageSeconds,
            paidAt = paidAt,
            preparedAt = current.preparedAt,
            deliveredAt = current.deliveredAt,
            items = current.items,
        )

        // The payment session becomes paid and keeps only the accumulated tip of the previous
        // session.
        val paidSnap = OrderPaymentSession(
            state = OrderPaymentSession.State.paid,
            accumulatedTip = current.payment.accumulatedTip,
        )

        // Every item counts as fully paid.
        val fullyPaidItems = current.items.map {
            it.copy(paidQuantity = it.quantity)
        }

        val newOrder2 = newOrder.copy(items = fullyPaidItems, payment = paidSnap)

        val broadcastBons = OrderBonInfo.parseList(json.value("bons"))
        // Example: a broadcast without bon_amount keeps the cached amount and one with bon_amount
        // 0 sets 0; an empty bons list keeps the cached bons; the wallet object serves as fallback
        // for short code and holder name.
        val wallet = json.dict("wallet")

        // Felder aus dem Broadcast ersetzen die lokalen Werte; fehlende behalten den bisherigen Stand.
        val newOrder3 = newOrder2.copy(
            paymentMethod = BonJSON.trimmedOrNil(json.value("payment_method")) ?: current.paymentMethod,
            bonAmount = if (json.has("bon_amount")) BonJSON.doubleVal(json.value("bon_amount")) else current.bonAmount,
            bons = if (broadcastBons.isEmpty()) current.bons else broadcastBons,
            cardLast4 = BonJSON.trimmedOrNil(json.value("card_last4")) ?: current.cardLast4,
            cardBrand = BonJSON.trimmedOrNil(json.value("card_brand")) ?: current.cardBrand,
            cardWallet = BonJSON.trimmedOrNil(json.value("card_wallet")) ?: current.cardWallet,
            saleRole = BonJSON.trimmedOrNil(json.value("sale_role")) ?: current.saleRole,
            paidByName = BonJSON.trimmedOrNil(json.value("paid_by_name")) ?: current.paidByName,
            paidByRole = BonJSON.trimmedOrNil(json.value("paid_by_role")) ?: current.paidByRole,
            ageCheck = current.ageCheck,
            depositAmount = if (json.has("deposit_amount")) maxOf(0.0, BonJSON.doubleVal(json.value("deposit_amount"))) else current.depositAmount,
            depositReturnedAmount = current.depositReturnedAmount,
            walletAmount = if (json.has("wallet_amount")) maxOf(0.0, BonJSON.doubleVal(json.value("wallet_amount"))) else current.walletAmount,
            walletCodeShort = BonJSON.trimmedOrNil(json.value("wallet_code_short"))
                ?: BonJSON.trimmedOrNil(wallet?.value("code_short"))
                ?: current.walletCodeShort,
            walletHolderName = BonJSON.trimmedOrNil(wallet?.value("holder_name")) ?: current.walletHolderName,
            tip = if (json.has("tip")) maxOf(0.0, BonJSON.doubleVal(json.value("tip"))) else current.tip,
            paymentDetails = OrderPaymentDetails.parse(json.value("payment_details")) ?: current.paymentDetails,
            walletBalanceBefore = BonJSON.optDouble(json.value("wallet_balance_before")) ?: current.walletBalanceBefore,
            walletBalanceAfter = BonJSON.optDouble(json.value("wallet_balance_after")) ?: current.walletBalanceAfter,
            walletTableShared = current.walletTableShared,
            cardCharged = current.cardCharged,
            cardRefunded = current.cardRefunded,
            paymentPhotoBeforePath = current.paymentPhotoBeforePath,
            paymentPhotoAfterPath = current.paymentPhotoAfterPath,
        )

        val newOrders = orders.toMutableList()
        newOrders[orderIndex] = newOrder3
        orders = newOrders
    }

    // Gate: nur clearen wenn es die aktuell-angezeigte Rechnung war.
    val g = tableGate ?: return

    // The gate is checked even when the order was not in the local list.
    if (g.unpaidOrder?.id == orderId) {
        tableGate = TableGateResult(tableId = g.tableId, unpaidOrder = null)
    }
}

// Parst den Zahlvorgang aus einem Session-Objekt des Servers.

fun LoginWebSocketService.parsePaymentSession(dict: JSONObject): OrderPaymentSession {
    // Lenient readers: ints and doubles from numbers or numeric strings, anything else 0.
    fun intVal(value: Any?): Int = when (value) {
        is Int -> value
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: 0
        else -> 0
    }

    fun doubleVal(value: Any?): Double = when (value) {
        is Double -> value
        is Number -> value.toDouble()
        is String -> value.toDoubleOrNull() ?: 0.0
        else -> 0.0
    }

    // Hilfsfunktion fuer optionale String-Felder: leerer String gilt als nicht gesetzt.
    fun emptyToNull(value: String?): String? = value?.ifEmpty { null }

    // The session state is read from payment_state through fromServerValue.
    val state = OrderPaymentSession.State.fromServerValue(dict.string("payment_state"))
    val accumulatedTip = doubleVal(dict.value("accumulated_tip"))
    val splitMode = emptyToNull(dict.string("split_mode"))
    // Missing split counts become 0.
    val splitPaidPersons = intVal(dict.value("split_paid_persons"))
    val splitTotalPersons = intVal(dict.value("split_total_persons"))
    val step = emptyToNull(dict.string("payment_step"))
    val paymentMethodPending = emptyToNull(dict.string("payment_method_pending"))
    val bonRedemptions = BonRedemptionDraft.parseList(dict.value("bon_redemptions"))
    // Ohne payment_parts gelten die Teile offener payment_details.
    val paymentParts: List<PaymentPartDraft> = if (dict.has("payment_parts")) {
        PaymentPartDraft.parseList(dict.value("payment_parts"))
    } else {
        OrderPaymentDetails.parse(dict.value("payment_details"))
            ?.takeIf { it.pending }?.parts ?: emptyList()
    }
    // Sperr-Metadaten; ohne claim_is_stale gilt die Sperre als veraltet.
    val claimedBy = dict.value("claimed_by") as? Number
    // claimed_by is taken only as a number; a text id is ignored.
    val claimedByDeviceId = claimedBy?.toInt()
    val claimedByName = emptyToNull(dict.string("claimed_by_name"))
    // claimed_at is read through parseISODate.
    val claimedAt = parseISODate(dict.value("claimed_at"))
    val claimAgeSeconds = (dict.value("claim_age_seconds") as? Number)?.toInt()
    val claimIsStale = dict.value("claim_is_stale") as? Boolean ?: true
    return OrderPaymentSession(
        state = state,
        accumulatedTip = accumulatedTip,
        splitMode = splitMode,
        splitPaidPersons = splitPaidPersons,
        splitTotalPersons = splitTotalPersons,
        step = step,
        pendingMethod = paymentMethodPending,
        bonRedemptions = bonRedemptions,
        walletRedemptions = WalletRedemptionDraft.parseList(dict.value("wallet_redemptions")),
        paymentParts = paymentParts,
        claimedBy = claimedByDeviceId,
        claimedByName = claimedByName,
        claimedAt = claimedAt,
        claimAgeSeconds = claimAgeSeconds,
        claimIsStale = claimIsStale,
    )
}

// Schreibt im Server bereits gebuchte Bezahlmengen in die lokale Bestellung zurueck.

fun LoginWebSocketService.applyPaidQuantities(from: JSONObject, orderId: Int) {
    // Der Server-Payload-Shape `paid_items: [{order_item_id, paid_quantity}, ...]`.
    val paidItems = from.array("paid_items")?.dicts() ?: return
    // Without paid_items or a valid order id nothing changes.
    if (orderId <= 0) return

    val quantityByItemId = mutableMapOf<Int, Int>()

    for (pi in paidItems) {
        val itemId = LoginWebSocketService.numberInt(pi.value("order_item_id")) ?: 0
        val paidQty = LoginWebSocketService.numberInt(pi.value("paid_quantity")) ?: 0
        // Entries without a positive item id are dropped; a missing paid quantity counts as 0, and
        // for a repeated item id the last entry wins.
        if (itemId > 0) quantityByItemId[itemId] = paidQty
    }

    val orderIdx = orders.indexOfFirst { it.id == orderId }

    if (orderIdx < 0) return

    val newOrders = orders.toMutableList()
    val current = newOrders[orderIdx]

    // Items not named in paid_items keep their current paid quantity.
    val newItems = current.items.map { item ->
        val paidQty = quantityByItemId[item.id] ?: return@map item
        item.copy(paidQuantity = paidQty)
    }

    newOrders[orderIdx] = current.withItems(newItems)
    orders = newOrders
}

// Verarbeitet die Antwort auf den Zahlung-uebernehmen-Command.

fun LoginWebSocketService.handlePaymentClaimResult(json: JSONObject) {
    // Success needs both ok and a session object; the session's own order_id then becomes the
    // active payment order.
    val ok = json.value("ok") == true
    val session = json.dict("session")

    if (ok && session != null) {
        val sessionOrderId = LoginWebSocketService.numberInt(session.value("order_id")) ?: 0
        paymentSessionOrderId = sessionOrderId
        paymentSession = parsePaymentSession(session)
        applyPaidQuantities(session, sessionOrderId)
        // A successful claim clears any lock notice.
        paymentLock = null
        paymentCommandState = PaymentCommandState.Ok
        return
    }

    val error = json.string("error")?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?: "Zahlung konnte nicht uebernommen werden."

    // PAYMENT_CLAIMED builds a lock notice for the order that claimPayment set, with the holder's
    // name and claim age.
    if (json.string("code") == "PAYMENT_CLAIMED") {
        paymentLock = PaymentLockInfo(
            orderId = paymentSessionOrderId,
            claimedByName = json.string("claimed_by_name")
                ?.takeIf { it.isNotEmpty() },
            claimAgeSeconds = (json.value("claim_age_seconds") as? Number)?.toInt(),
            message = error,
        )
    }

    paymentCommandState = PaymentCommandState.Failed(error)
}

// Verarbeitet die Antwort auf den Zwischenstand-Command.

fun LoginWebSocketService.handlePaymentProgressResult(json: JSONObject) {
    // Same as handlePaymentClaimResult, except that success leaves paymentLock as it is and a lock
    // notice has no claim age.
    val ok = json.value("ok") == true
    val session = json.dict("session")

    if (ok && session != null) {
        val sessionOrderId = LoginWebSocketService.numberInt(session.value("order_id")) ?: 0
        paymentSessionOrderId = sessionOrderId
        paymentSession = parsePaymentSession(session)
        applyPaidQuantities(session, sessionOrderId)
        paymentCommandState = PaymentCommandState.Ok
        return
    }

    val error = json.string("error")?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?: "Zwischenstand konnte nicht gespeichert werden."

    if (json.string("code") == "PAYMENT_CLAIMED") {
        paymentLock = PaymentLockInfo(
            orderId = paymentSessionOrderId,
            claimedByName = json.string("claimed_by_name")
                ?.takeIf { it.isNotEmpty() },
            claimAgeSeconds = null,
            message = error,
        )
    }

    paymentCommandState = PaymentCommandState.Failed(error)
}

fun LoginWebSocketService.applyPaymentSessionBroadcast(raw: JSONObject) {
    // Broadcast sessions update the cached order and its paid quantities, and paymentSession when
    // it is the active order.
    val orderId = LoginWebSocketService.numberInt(value(raw, "order_id")) ?: 0
    if (orderId <= 0) return
    val session = parsePaymentSession(raw)
    val index = orders.indexOfFirst { it.id == orderId }
    if (index >= 0) {
        orders = orders.toMutableList().also { list ->
            list[index] = list[index].copy(payment = session)
        }
    }
    applyPaidQuantities(raw, orderId)
    if (paymentSessionOrderId == orderId) {
        paymentSession = session
    }
}

/**
 * Examples: 5 gives 5, 5.9 gives 5, "5" gives 5 and "x" gives 0.
 */
private fun Any?.intVal(): Int = when (this) {
    is Int -> this
    is Number -> this.toInt()
    is String -> this.toIntOrNull() ?: 0
    else -> 0
}

fun LoginWebSocketService.handleItemStatusChanged(json: JSONObject) {
    val status = PrepStatus.fromServerValue(string(json, "status"))
    // bulk must be the Boolean true.
    val bulk = value(json, "bulk") == true
    val itemId = value(json, "order_item_id").intVal()
    val orderId = value(json, "order_id").intVal()
    // A bulk change with an order id updates the whole order, a single item id updates one item,
    // and anything else reloads the last orders query.
    when {
        bulk && orderId > 0 -> applyOrderItemsStatusLocally(orderId, status)
        itemId > 0 -> applyItemStatusLocally(itemId, status)
        else -> reloadOrders()
    }
}

fun LoginWebSocketService.applyMenuMessage(parsed: LoginWebSocketService.ParsedMenuMessage) {
    // A reply without menu becomes a failure; an empty error text counts as none.
    val menu = parsed.menu
    if (menu == null) {
        menuLoadState = MenuLoadState.Failed(
            parsed.error?.ifEmpty { null } ?: "Speisekarte konnte nicht geladen werden."
        )
        return
    }
    // Stock changes received since the request are replayed right after the new menu is stored.
    menuData = menu
    menuLoadState = MenuLoadState.Loaded
    reapplyRecentStockChanges()
    // Event settings are applied only when the message carried them.
    if (parsed.hasEventSettings) {
        parsed.eventSettings?.let { applyEventSettings(it) }
    }
}

fun LoginWebSocketService.applyEventSettings(settings: EventSettingsModel) {
    // tableTabsEnabled is read before eventSettings changes, so the previous value can be
    // compared.
    val wasTableTabsEnabled = tableTabsEnabled
    eventSettings = settings
    // The QR path from the settings is handed to the cache prefetch on every apply.
    prefetchTwintQr(settings.twintQrPath)
    // Turning table tabs on, or finding the event tables still Idle, loads both table lists;
    // turning them off drops the open tables, both list states and the lock notice.
    if (settings.tableTabsEnabled) {
        if (!wasTableTabsEnabled || eventTablesLoadState == TableListLoadState.Idle) {
            loadEventTables()
            loadOpenTables()
        }
    } else if (wasTableTabsEnabled) {
        openTables = emptyList()
        openTablesLoadState = TableListLoadState.Idle
        eventTablesLoadState = TableListLoadState.Idle
        tablePaymentLock = null
    }
    // Card events call prewarmConnectionIfNeeded on the tap-to-pay service.
    if (settings.hasCard) {
        StripeTapToPayService.shared.prewarmConnectionIfNeeded()
    }
    // Nullable flags override the service's values only when the settings carry them.
    settings.appStockRefillAllowed?.let { appStockRefillAllowed = it }
    settings.sidebarMessagesEnabled?.let { sidebarMessagesEnabled = it }
    settings.sidebarSupportEnabled?.let { sidebarSupportEnabled = it }
    // A changed chat room flag reloads the rooms; switching off also drops an incoming room
    // message.
    settings.chatRoomsEnabled?.let { newEnabled ->
        if (newEnabled != chatRoomsEnabled) {
            chatRoomsEnabled = newEnabled
            if (!newEnabled) incomingRoomMessage = null
            loadChatRooms()
        }
    }
    // The role info text is resolved for the current role, and an empty text is stored as null.
    settings.roleInfoTexts?.let { texts ->
        val role = (activeUser?.role ?: scannedUser?.role)?.trim().orEmpty()
        roleInfoText = resolveRoleInfo(texts, role)?.ifEmpty { null }
    }
}

fun LoginWebSocketService.handleSettingsChanged(json: JSONObject) {
    // Captured before any settings change, so the table reload below can require tabs to be on
    // both before and after.
    val wasTableTabsEnabled = tableTabsEnabled
    dict(json, "event_settings")?.let { settingsDict ->
        syncLoginWalletFlags(settingsDict)
        syncLoginTableTabsFlag(settingsDict)
        LoginWebSocketService.numberBool(value(settingsDict, "unpaid_handover_notice"))?.let { unpaidHandoverNotice = it }
        LoginWebSocketService.numberBool(value(settingsDict, "app_stock_refill_allowed"))?.let { appStockRefillAllowed = it }
        // A settings object with payment_methods is treated as complete and parsed in full;
        // otherwise only the partial flags below and the deposit settings are taken.
        if (settingsDict.has("payment_methods")) {
            applyEventSettings(LoginWebSocketService.parseEventSettings(settingsDict))
        } else {
            (value(settingsDict, "sidebar_messages_enabled") as? Boolean)
                ?.let { sidebarMessagesEnabled = it }
            (value(settingsDict, "sidebar_support_enabled") as? Boolean)
                ?.let { sidebarSupportEnabled = it }
            (value(settingsDict, "chat_rooms_enabled") as? Boolean)?.let { newEnabled ->
                if (newEnabled != chatRoomsEnabled) {
                    chatRoomsEnabled = newEnabled
                    if (!newEnabled) incomingRoomMessage = null
                    loadChatRooms()
                }
            }
            LoginWebSocketService.parseOutputDepositSettings(settingsDict)?.let {
                outputDepositSettings = it
            }
        }
    }
    // Setting keys that affect the menu trigger a background menu refresh for the session's event.
    if (LoginWebSocketService.settingsKeysAffectMenu(value(json, "keys"))) {
        val eventId = activeUser?.eventId ?: scannedUser?.eventId ?: 0
        if (eventId > 0) refreshMenuInBackground(eventId)
    }
    if (LoginWebSocketService.settingsKeysAffectTables(value(json, "keys"), value(json, "reason"))) {
        // Table lists reload only when tabs were on and still are; a switch to on is handled by
        // applyEventSettings.
        if (tableTabsEnabled && wasTableTabsEnabled) {
            loadEventTables()
            loadOpenTables()
        }
    }
}

fun LoginWebSocketService.handleMenuData(json: JSONObject) {
    applyMenuMessage(LoginWebSocketService.parseMenuMessage(json))
}

fun LoginWebSocketService.Companion.parseMenuMessage(json: JSONObject): LoginWebSocketService.ParsedMenuMessage {
    // Two failures: not ok, or ok without a menu object; both carry the trimmed error text, which
    // may be null.
    if (value(json, "ok") != true) {
        val error = string(json, "error")?.trim()
        return LoginWebSocketService.ParsedMenuMessage(menu = null, error = error)
    }
    val menuDict = dict(json, "menu") ?: run {
        val error = string(json, "error")?.trim()
        return LoginWebSocketService.ParsedMenuMessage(menu = null, error = error)
    }

    // Each page's items are parsed with their variants; page grid sizes go through
    // StandGridLimits.
    val pages = dicts(array(menuDict, "pages")).map { pageDict ->
        val items = dicts(array(pageDict, "items")).map { itemDict -> parseMenuMessageParseItem(itemDict) }
        MenuPageModel(
            id = value(pageDict, "id").intValue(),
            name = string(pageDict, "name").orEmpty(),
            color = string(pageDict, "color"),
            bgColor = string(pageDict, "bg_color"),
            sectionColor = string(pageDict, "section_color"),
            items = items,
            gridColumns = StandGridLimits.columns(value(pageDict, "grid_columns")),
            gridRows = StandGridLimits.rows(value(pageDict, "grid_rows"))
        )
    }

    val dishwareEnabled = value(menuDict, "dishware_enabled").boolValue()
    val dishware = dicts(array(menuDict, "dishware")).map { dw ->
        DishwareItem(
            id = value(dw, "id").intValue(),
            name = string(dw, "name").orEmpty(),
            orderPoint = value(dw, "order_point").intOrNil(),
            hasExtraCost = value(dw, "has_extra_cost").boolValue(),
            extraCost = value(dw, "extra_cost").doubleValue(),
            minQty = value(dw, "min_qty").intValue(),
            maxQty = value(dw, "max_qty").intValue()
        )
    }

    // Menu grid sizes are at least 1, so 0 or a missing value becomes 1.
    val menu = MenuDataModel(
        id = value(menuDict, "id").intValue(),
        name = string(menuDict, "name").orEmpty(),
        gridColumns = value(menuDict, "grid_columns").intValue().coerceAtLeast(1),
        gridRows = value(menuDict, "grid_rows").intValue().coerceAtLeast(1),
        primaryColor = string(menuDict, "primary_color"),
        pages = pages,
        dishwareEnabled = dishwareEnabled,
        dishware = dishware,
        layoutKey = value(menuDict, "layout_key").trimmedOrNil(),
        roleKey = value(menuDict, "role_key").trimmedOrNil(),
        roleFiltered = value(menuDict, "role_filtered").boolValue(),
        depositTypes = DepositTypeModel.parseList(value(menuDict, "deposit_types"))
    )

    val parsed = LoginWebSocketService.ParsedMenuMessage(menu, null)
    // hasEventSettings is set only when the reply carries event_settings.
    dict(json, "event_settings")?.let { eventSettingsDict ->
        parsed.hasEventSettings = true
        parsed.eventSettings = LoginWebSocketService.parseEventSettings(eventSettingsDict)
    }
    return parsed
}

/**
 * Examples: 3 gives 3, 3.7 gives 3, "3" gives 3 and "3.5" gives 0.
 */
private fun Any?.intValue(): Int = when (this) {
    is Int -> this
    is Number -> toInt()
    is String -> toIntOrNull() ?: 0
    else -> 0
}

/**
 * Examples: 2.5 gives 2.5, "2.5" gives 2.5 and "2,5" gives 0.0.
 */
private fun Any?.doubleValue(): Double = when (this) {
    is Double -> this
    is Number -> toDouble()
    is String -> toDoubleOrNull() ?: 0.0
    else -> 0.0
}

/**
 * Examples: true, 1, 2, "1" and "TRUE" are true; 0, "yes", "on" and null are false.
 */
private fun Any?.boolValue(): Boolean = when (this) {
    is Boolean -> this
    is Int -> this != 0
    is Number -> toInt() != 0
    is String -> this == "1" || this.lowercase() == "true"
    else -> false
}

/**
 * Non-strings and blank strings become null, others are trimmed.
 */
private fun Any?.trimmedOrNil(): String? {
    val s = this as? String ?: return null
    val t = s.trim()
    return t.ifEmpty { null }
}

/**
 * Only JSON numbers count; numeric strings become null.
 */
private fun Any?.intOrNil(): Int? = (this as? Number)?.toInt()

private fun Any?.optIdValue(): Int? {
    // JSON null, missing, zero or negative ids become null.
    if (this == null || this == JSONObject.NULL) return null
    val i = this.intValue()
    return if (i > 0) i else null
}

// Only https image URLs are accepted; unparsable URLs yield null.
private fun Any?.imageURLValue(): String? {
    // A value with scheme http gives null, while a trimmed value with scheme https is kept.
    val s = trimmedOrNil() ?: return null
    val scheme = try {
        URI(s).scheme
    } catch (e: Exception) {
        null
    }
    return if (scheme?.lowercase() == "https") s else null
}

/**
 * Builds one menu item with its variants; variants use the same readers but never carry stock
 * totals, manual sold-out, multi-select or stand fields.
 */
private fun parseMenuMessageParseItem(obj: JSONObject): MenuItemModel {
    // Varianten zuerst parsen, danach das Basis-Item mit diesen Varianten
    val variants = obj.array("variants").dicts().map { v ->
        MenuItemModel(
            itemId = v.value("item_id").intValue(),
            name = v.string("name") ?: "",
            price = v.value("price").doubleValue(),
            imagePath = v.string("image_path"),
            color = v.string("color"),
            bgColor = v.string("bg_color"),
            customLabel = v.string("custom_label"),
            itemNumber = v.string("item_number"),
            gridPosition = v.value("grid_position").intValue(),
            isSoldOut = v.value("sold_out").boolValue(),
            variants = emptyList(),
            descriptionText = v.value("description").trimmedOrNil(),
            allergens = v.value("allergens").trimmedOrNil(),
            stock = v.value("stock").intOrNil(),
            minAge16 = v.value("min_age_16").boolValue(),
            minAge18 = v.value("min_age_18").boolValue(),
            isVegan = v.value("is_vegan").boolValue(),
            isVegetarian = v.value("is_vegetarian").boolValue(),
            depositTypeId = v.value("deposit_type_id").optIdValue(),
            // Negative Pfand-Werte werden auf 0 geclampt.
            depositQty = maxOf(0, v.value("deposit_qty").intValue()),
            depositAmount = maxOf(0.0, v.value("deposit_amount").doubleValue()),
            depositName = v.value("deposit_name").trimmedOrNil(),
            imageURL = v.value("image_url").imageURLValue(),
        )
    }
    return MenuItemModel(
        itemId = obj.value("item_id").intValue(),
        name = obj.string("name") ?: "",
        price = obj.value("price").doubleValue(),
        imagePath = obj.string("image_path"),
        color = obj.string("color"),
        bgColor = obj.string("bg_color"),
        customLabel = obj.string("custom_label"),
        itemNumber = obj.string("item_number"),
        gridPosition = obj.value("grid_position").intValue(),
        isSoldOut = obj.value("sold_out").boolValue(),
        stockTotal = obj.value("stock_total").intOrNil(),
        stockSold = obj.value("stock_sold").intOrNil(),
        stockLeft = obj.value("stock_left").intOrNil(),
        manuallySoldOut = obj.value("manually_sold_out").boolValue(),
        variants = variants,
        descriptionText = obj.value("description").trimmedOrNil(),
        allergens = obj.value("allergens").trimmedOrNil(),
        stock = obj.value("stock").intOrNil(),
        minAge16 = obj.value("min_age_16").boolValue(),
        minAge18 = obj.value("min_age_18").boolValue(),
        isVegan = obj.value("is_vegan").boolValue(),
        isVegetarian = obj.value("is_vegetarian").boolValue(),
        multiSelect = obj.value("multi_select").boolValue(),
        depositTypeId = obj.value("deposit_type_id").optIdValue(),
        depositQty = maxOf(0, obj.value("deposit_qty").intValue()),
        depositAmount = maxOf(0.0, obj.value("deposit_amount").doubleValue()),
        depositName = obj.value("deposit_name").trimmedOrNil(),
        imageURL = obj.value("image_url").imageURLValue(),
        // Stand-Felder gibt es nur auf dem Item, nicht auf den Varianten.
        isStandItem = obj.value("stand_item").boolValue(),
        standStockAdded = maxOf(0, obj.value("stand_stock_added").intValue()),
        standSold = maxOf(0, obj.value("stand_sold").intValue()),
    )
}
/**
 * Same rules as boolValue.
 */
private fun parseEventSettingsBoolValue(o: Any?): Boolean {
    return when (o) {
        is Boolean -> o
        is Int -> o != 0
        is Number -> o.toInt() != 0
        is String -> o == "1" || o.lowercase() == "true"
        else -> false
    }
}
fun LoginWebSocketService.Companion.parseEventSettings(settingsDict: JSONObject): EventSettingsModel {
    // Non-string payment methods are dropped.
    val methods = settingsDict.array("payment_methods").anyList().mapNotNull { it as? String }
    val twintQr = settingsDict.string("twint_qr_path")

    // Der Wert kann als Bool, Zahl oder String ankommen; der camelCase-Key
    // dient als Fallback.
    val raw = settingsDict.value("wertkarte_confirm_photo") ?: settingsDict.value("wertkarteConfirmPhoto")
    // Text values count as true for "1", "true", "yes" and "on" after trimming and lowercasing.
    val wertkarteConfirmPhoto = when (raw) {
        is Boolean -> raw
        is Number -> raw.toInt() != 0
        is String -> raw.trim().lowercase() in listOf("1", "true", "yes", "on")
        else -> false
    }

    // Bon-Typen werden nur bei aktivem Master-Schalter geparst.
    val bonsEnabled = parseEventSettingsBoolValue(settingsDict.value("bons_enabled"))
    val bonDicts = settingsDict.array("bons").dicts()
    // Bon types are dropped entirely when bons are off, and entries BonTypeModel.parse rejects are
    // skipped.
    val bons = if (bonsEnabled) bonDicts.mapNotNull { BonTypeModel.parse(it) } else emptyList()

    // For blockedCashDenominations, strings may use a comma decimal separator, so "2,50" becomes 2.5. Entries
    // that cannot be read as a number are dropped.
    val settings = EventSettingsModel(
        paymentMethods = methods,
        twintQrPath = twintQr,
        wertkarteConfirmPhoto = wertkarteConfirmPhoto,
        blockedCashDenominations = settingsDict.array("cash_blocked_denominations").anyList().mapNotNull {
            (it as? Double) ?: (it as? Number)?.toDouble() ?: (it as? String)?.replace(",", ".")?.toDoubleOrNull()
        },
        paymentLimits = run {
            val out = mutableMapOf<String, EventSettingsModel.PaymentLimit>()
            val plObj = settingsDict.dict("payment_limits")
            if (plObj != null) {
                // Limit keys are lowercased, and a method with neither min nor max is left out;
                // for example {"Cash": {"max": 200}} gives cash with min null and max 200.
                for (key in plObj.keys()) {
                    val methodObj = plObj.dict(key) ?: continue
                    val min = (methodObj.value("min") as? Number)?.toDouble()
                    val max = (methodObj.value("max") as? Number)?.toDouble()
                    if (min != null || max != null) {
                        out[key.lowercase()] = EventSettingsModel.PaymentLimit(min, max)
                    }
                }
            }
            out
        },
        twintConfirmDelaySeconds = run {
            // Examples: missing gives 10, 300 gives 120, -5 gives 0 and "15" gives 15.
            val n = (settingsDict.value("twint_confirm_delay_sec") as? Int)
                ?: (settingsDict.value("twint_confirm_delay_sec") as? Number)?.toInt()
                ?: (settingsDict.value("twint_confirm_delay_sec") as? String)?.toIntOrNull()
                ?: 10
            maxOf(0, minOf(120, n))
        },
        // Abholnummern-Bereich; fehlt der Block, bleiben min/max null.
        pickupNumberMin = settingsDict.dict("pickup_numbers")?.let { pickupInt(it.value("min")) },
        pickupNumberMax = settingsDict.dict("pickup_numbers")?.let { pickupInt(it.value("max")) },
        pickupLiveCheck = settingsDict.dict("pickup_numbers")
            ?.let { parseEventSettingsBoolValue(it.value("live_check")) } ?: false,
        bonsEnabled = bonsEnabled,
        bons = bons,
    )

    // Sidebar-Flags nur uebernehmen, wenn der Key einen Bool-Wert liefert.
    numberBool(settingsDict.value("sidebar_messages_enabled"))?.let {
        settings.sidebarMessagesEnabled = it
    }
    numberBool(settingsDict.value("sidebar_support_enabled"))?.let {
        settings.sidebarSupportEnabled = it
    }
    // Chat-Raeume-Freigabe: fehlt der Key → null → Modell-Default bleibt.
    numberBool(settingsDict.value("chat_rooms_enabled"))?.let {
        settings.chatRoomsEnabled = it
    }
    // Custom Role Info-Texte aus event_settings
    settingsDict.dict("role_info_texts")?.let { obj ->
        val texts = mutableMapOf<String, String>()
        for (key in obj.keys()) {
            val v = obj.value(key)
            if (v is String) texts[key] = v
        }
        settings.roleInfoTexts = texts
    }
    // Mindest-App-Build, nie negativ.
    settings.minAppBuild = maxOf(
        0, handshakeInt(settingsDict.value("min_app_build"))
    )
    // numberBool: der Wert kann auch als 1/0 kommen; fehlt der Key → null.
    settings.appStockRefillAllowed = numberBool(settingsDict.value("app_stock_refill_allowed"))
    // App-Hinweise: snake_case-Key zuerst, camelCase als Fallback.
    settings.appHints = AppHintsModel.parse(
        settingsDict.dict("app_hints") ?: settingsDict.dict("appHints")
    )
    // Getraenke-Depot
    settings.depositEnabled = parseEventSettingsBoolValue(settingsDict.value("deposit_enabled"))
    // Normalisieren: Whitelist + trim + lowercase + dedupe. Bei Pfand aus
    // bleibt die Liste leer.
    settings.depositRefundMethods = if (settings.depositEnabled) {
        // Example: ["Cash", " cash", "voucher", "bon"] gives ["cash", "bon"].
        val normalizedMethods = listOf("cash", "wallet", "bon", "card")
        val seen = mutableSetOf<String>()
        settingsDict.array("deposit_refund_methods").anyList().mapNotNull { raw ->
            val method = (raw as? String ?: return@mapNotNull null).trim().lowercase()
            if (method in normalizedMethods && seen.add(method)) method else null
        }
    } else {
        emptyList()
    }
    // Nur bei aktivem Pfand.
    settings.depositBarEnabled = settings.depositEnabled &&
        parseEventSettingsBoolValue(settingsDict.value("deposit_bar_enabled"))
    // Gebuehr-Hinweis fuer Karten-Rueckgaben: kein Default setzen; fehlt der
    // Wert oder ist er leer, bleibt der Modell-Default stehen.
    (settingsDict.value("deposit_card_fee_note") as? String)?.trim()?.let {
        if (it.isNotEmpty()) settings.depositCardFeeNote = it
    }
    // Nur bei aktivem Pfand, sonst aus.
    settings.depositShowOpenInApp = settings.depositEnabled &&
        parseEventSettingsBoolValue(settingsDict.value("deposit_show_open_in_app"))
    // Fehlt der Key, bleibt's false.
    settings.depositAllowOverReturn = settings.depositEnabled &&
        parseEventSettingsBoolValue(settingsDict.value("deposit_allow_over_return"))
    // Rollen fuer Karten-Rueckgaben; nur bei aktivem Pfand befuellt.
    settings.depositCardRefundRoles = if (settings.depositEnabled) {
        // Roles are trimmed and blank ones dropped.
        settingsDict.array("deposit_card_refund_roles").anyList().mapNotNull {
            BonJSON.trimmedOrNil(it)
        }
    } else {
        emptyList()
    }
    // Aufladekarte: neuer Key zuerst, alter Key als Fallback; unbekannte
    // Werte werden zu "off".
    val walletMode = (settingsDict.value("wallet_mode") ?: settingsDict.value("wertkarte_mode")) as? String ?: ""
    // Examples: "TAO" gives "tao", "prepaid" gives "off".
    settings.walletMode = if (walletMode.trim().lowercase() in listOf("tao", "extern", "off")) walletMode.trim().lowercase() else "off"
    if (settings.walletMode == "tao") {
        // Wallet details are read only in tao mode, otherwise they keep the model defaults;
        // presets of 0.001 or less are dropped.
        settings.walletTopupPresets = settingsDict.array("wallet_topup_presets").anyList().mapNotNull { BonJSON.optDouble(it) }.filter { it > 0.001 }
        settings.walletTopupMin = BonJSON.optDouble(settingsDict.value("wallet_topup_min"))
        settings.walletTopupMax = BonJSON.optDouble(settingsDict.value("wallet_topup_max"))
        settings.walletBalanceMax = BonJSON.optDouble(settingsDict.value("wallet_balance_max"))
        settings.walletTopupAllowed = parseEventSettingsBoolValue(settingsDict.value("wallet_topup_allowed"))
        settings.walletRedeemAllowed = parseEventSettingsBoolValue(settingsDict.value("wallet_redeem_allowed"))
        settings.walletExpiryText = ((settingsDict.value("wallet_expiry_text") as? String) ?: "").trim()
        settings.walletRequireName = parseEventSettingsBoolValue(settingsDict.value("wallet_require_name"))
        settings.walletRequireEmail = parseEventSettingsBoolValue(settingsDict.value("wallet_require_email"))
    }
    // Tisch-Tabs: fehlt der Key → false.
    settings.tableTabsEnabled = parseEventSettingsBoolValue(settingsDict.value("table_tabs_enabled"))
    return settings
}

/**
 * Offline text shared by the lookup, history, create and resend failures.
 */
private const val WALLET_OFFLINE =
    "Keine Verbindung. Wertkarten können nur online gelesen, aufgeladen und eingelöst werden."


// ---- Deposit ---------------------------------------------------------

// Positive Ganzzahl aus Int, Number oder String, sonst null.
private fun pickupInt(o: Any?): Int? {
    // Examples: 12 and "12" give 12; 0 or "x" give null.
    val v = (o as? Int) ?: (o as? Number)?.toInt() ?: (o as? String)?.toIntOrNull()
    return v?.takeIf { it > 0 }
}

/**
 * Deposit-Settings aus dem Payload ziehen (auch verschachtelt unter
 * `deposit`). Liefert `null`, wenn `deposit_enabled` fehlt.
 *
 * Die relevanten Keys werden in ein neues `JSONObject` kopiert und durch
 * `parseEventSettings(settingsDict:)` geschickt. Das hält "ein Pfad"
 * durch den Parser.
 */
fun LoginWebSocketService.Companion.parseOutputDepositSettings(json: JSONObject): EventSettingsModel? {
    // Settings may sit under a deposit object or at the top level; without deposit_enabled null is
    // returned and handleSettingsChanged keeps its settings.
    val source = dict(json, "deposit") ?: json
    value(source, "deposit_enabled") ?: return null

    // Only the listed keys are copied, so other fields get the values parseEventSettings gives for
    // missing keys, for example walletMode "off"; deposit_bar_enabled is not among them, so
    // depositBarEnabled comes out false.
    val filtered = JSONObject()
    val depositKeys = listOf(
        "deposit_enabled",
        "deposit_refund_methods",
        "deposit_show_open_in_app",
        "deposit_card_refund_roles",
        "deposit_card_fee_note",
        "deposit_allow_over_return",
    )
    for (key in depositKeys) {
        val v = value(source, key)
        if (v != null) filtered.put(key, v)
    }
    return parseEventSettings(filtered)
}

// Exakter Treffer zuerst, sonst Vergleich ohne Gross-/Kleinschreibung und
// mit zusammengefassten Leerzeichen.
fun LoginWebSocketService.resolveRoleInfo(map: Map<String, String>, role: String): String? {
    // Example: role "Bar  Team" finds the key "bar team" through the normalized match; a blank
    // role gives null.
    val cleaned = role.trim()
    if (cleaned.isEmpty()) return null
    // An exact key wins before the normalized search.
    map[cleaned]?.let { return it }
    val normalized = { s: String ->
        s.lowercase().trim().replace(Regex("\\s+"), " ")
    }
    val target = normalized(cleaned)
    return map.entries.firstOrNull { normalized(it.key) == target }?.value
}

fun LoginWebSocketService.prefetchTwintQr(path: String?) = TwintQrCache.prefetch(path)
fun LoginWebSocketService.sendWalletMessage(payload: JSONObject, onSendError: () -> Unit): Boolean {
    // Returns false only when offline or unencodable; a send error calls onSendError synchronously
    // and still returns true, so callers handle both branches.
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) return false
    val text = encode(payload) ?: return false
    val type = payload.optString("type", "?")
    val err = sendText(text)
    if (err != null) {
        Log.w("LoginWebSocketService", "wallet send error ($type): $err")
        onSendError()
    }
    return true
}

fun LoginWebSocketService.walletErrorText(json: JSONObject, code: String?): String {
    // Order: message, then error, then the fallback for the code.
    BonJSON.trimmedOrNil(value(json, "message"))?.let { return it }
    BonJSON.trimmedOrNil(value(json, "error"))?.let { return it }
    return WalletLabel.errorFallback(code ?: "")
}

/**
 * 0 when no user is known, which makes flushPendingWalletTopups do nothing.
 */
val LoginWebSocketService.walletSessionEventId: Int
    get() = activeUser?.eventId ?: scannedUser?.eventId ?: 0

fun LoginWebSocketService.walletLookup(code: String): Boolean {
    // A full wallet payload is parsed first; otherwise the raw input is normalized as a code.
    val parsed = WalletPayload.parse(code)
    val normalized = parsed?.code ?: WalletPayload.normalizeCode(code)
    if (normalized == null) {
        pendingWalletLookupRef = null
        walletLookupState = WalletLookupState.Failed(
            "WALLET_INVALID_CODE",
            PaymentMethodLabel.walletErrorFallback("WALLET_INVALID_CODE"),
        )
        return false
    }
    val clientRef = UUID.randomUUID().toString()
    val payload = jsonOf("type" to "wallet_lookup", "client_ref" to clientRef, "code" to normalized)
    pendingWalletLookupRef = clientRef
    // The code in flight is kept until handleWalletLookupResult clears it.
    walletLookupCodeInFlight = normalized
    walletLookupState = WalletLookupState.Loading(normalized)
    // The send-error callback fails the lookup only while it is still the pending one.
    val sent = sendWalletMessage(payload) {
        if (pendingWalletLookupRef == clientRef) {
            pendingWalletLookupRef = null
            walletLookupState = WalletLookupState.Failed("WALLET_OFFLINE", WALLET_OFFLINE)
        }
    }
    if (!sent) {
        pendingWalletLookupRef = null
        walletLookupState = WalletLookupState.Failed("WALLET_OFFLINE", WALLET_OFFLINE)
    }
    return sent
}

fun LoginWebSocketService.walletHistory(code: String, limit: Int = 50): Boolean {
    // History accepts only a plain code, not a full payload.
    val normalized = WalletPayload.normalizeCode(code)
    if (normalized == null) {
        walletHistoryState = WalletHistoryState.Failed(PaymentMethodLabel.walletErrorFallback("WALLET_INVALID_CODE"))
        return false
    }
    val clientRef = UUID.randomUUID().toString()
    // limit is clamped to the range 1 to 100.
    val payload = jsonOf(
        "type" to "wallet_history",
        "client_ref" to clientRef,
        "code" to normalized,
        "limit" to limit.coerceIn(1, 100),
    )
    pendingWalletHistoryRef = clientRef
    walletHistoryState = WalletHistoryState.Loading
    val sent = sendWalletMessage(payload) {
        if (pendingWalletHistoryRef == clientRef) {
            pendingWalletHistoryRef = null
            walletHistoryState = WalletHistoryState.Failed(WALLET_OFFLINE)
        }
    }
    if (!sent) {
        pendingWalletHistoryRef = null
        walletHistoryState = WalletHistoryState.Failed(WALLET_OFFLINE)
    }
    return sent
}

/**
 * Neue Wertkarte anlegen. clientRef kommt vom Aufrufer.
 * `name`/`email` sind optional.
 */
@Throws(JSONException::class)
fun LoginWebSocketService.walletCreate(name: String?, email: String?, clientRef: String): Boolean {
    // Eine Wertkarten-Operation gleichzeitig. Während ein Anlegen läuft,
    // zählt nur derselbe clientRef als laufender Request.
    if (walletCreateState.isWorking) return pendingWalletCreateRef == clientRef
    // The caller's ref is trimmed and passed through depositPrefix with 120, name and email with
    // 150 and 190.
    val safeRef = depositPrefix(clientRef.trim(), 120)
    // A blank ref returns false without any state change.
    if (safeRef.isEmpty()) return false
    val payload = jsonOf("type" to "wallet_create", "client_ref" to safeRef)
    name?.trim()?.takeIf { it.isNotEmpty() }?.let { payload.put("name", depositPrefix(it, 150)) }
    email?.trim()?.takeIf { it.isNotEmpty() }?.let { payload.put("email", depositPrefix(it, 190)) }
    pendingWalletCreateRef = safeRef
    walletCreateState = WalletCreateState.Working
    val sent = sendWalletMessage(payload) {
        if (pendingWalletCreateRef == safeRef) {
            pendingWalletCreateRef = null
            walletCreateState = WalletCreateState.Failed("WALLET_OFFLINE", WALLET_OFFLINE)
        }
    }
    if (!sent) {
        pendingWalletCreateRef = null
        walletCreateState = WalletCreateState.Failed("WALLET_OFFLINE", WALLET_OFFLINE)
    }
    return sent
}

fun LoginWebSocketService.resetWalletCreateState() {
    pendingWalletCreateRef = null
    walletCreateState = WalletCreateState.Idle
}

/**
 * Wertkarten-Code erneut anfordern (`wallet_resend`).
 */
fun LoginWebSocketService.walletResend(code: String): Boolean {
    // Nur ein Resend gleichzeitig.
    if (walletResendState.isWorking) return false
    // A new resend is refused while one runs, whatever its ref.
    val normalized = WalletPayload.normalizeCode(code)
    if (normalized == null) {
        walletResendState = WalletResendState.Failed(
            "WALLET_INVALID_CODE", WalletLabel.errorFallback("WALLET_INVALID_CODE"),
        )
        return false
    }
    // The resend ref is an uppercase UUID.
    val clientRef = UUID.randomUUID().toString().uppercase()
    val payload = jsonOf("type" to "wallet_resend", "client_ref" to clientRef, "code" to normalized)
    pendingWalletResendRef = clientRef
    walletResendState = WalletResendState.Working(normalized)
    val sent = sendWalletMessage(payload) {
        if (pendingWalletResendRef == clientRef) {
            pendingWalletResendRef = null
            walletResendState = WalletResendState.Failed("WALLET_OFFLINE", WALLET_OFFLINE)
        }
    }
    if (!sent) {
        pendingWalletResendRef = null
        walletResendState = WalletResendState.Failed("WALLET_OFFLINE", WALLET_OFFLINE)
    }
    return sent
}

fun LoginWebSocketService.resetWalletResendState() {
    pendingWalletResendRef = null
    walletResendState = WalletResendState.Idle
}

/**
 * Wertkarte aufladen. Die Aufladung wird vor dem Senden in der
 * Pending-Queue gespeichert.
 */
fun LoginWebSocketService.walletTopup(pending: WalletPendingTopup): Boolean {
    // An entry without event id gets the session's event before it is stored.
    val entry = if (pending.eventId > 0) pending else pending.copy(eventId = walletSessionEventId)
    // The top-up is saved to the outbox before sending, so it stays available for
    // flushPendingWalletTopups after a failed send or a restart.
    storePendingWalletTopup(entry)
    // activeWalletTopupRef marks the foreground top-up whose result drives walletTopupState.
    activeWalletTopupRef = entry.clientRef
    walletTopupState = WalletTopupState.Working(entry.clientRef)
    val sent = sendPendingWalletTopup(entry)
    // The last argument marks the failure as pending, meaning the entry stays in the outbox.
    if (!sent) {
        walletTopupState = WalletTopupState.Failed(
            entry.clientRef,
            "WALLET_OFFLINE",
            "Keine Verbindung. Wertkarten können nur online gelesen, aufgeladen und eingelöst werden. Die Aufladung ist gespeichert und wird automatisch nachgebucht, sobald die Verbindung wieder steht.",
            true,
        )
    }
    return sent
}

fun LoginWebSocketService.resetWalletTopupState() {
    activeWalletTopupRef = null
    walletTopupState = WalletTopupState.Idle
}

fun LoginWebSocketService.sendPendingWalletTopup(entry: WalletPendingTopup): Boolean {
    // A top-up already in flight is not sent twice; true is returned as if sent.
    if (walletTopupsInFlight.contains(entry.clientRef)) return true
    val payload = entry.payload
    // The frame type is set on the payload obtained from entry.payload before sending.
    payload.put("type", "wallet_topup")
    walletTopupsInFlight.add(entry.clientRef)
    // Each attempt is counted in the outbox, even when the send then fails.
    updatePendingWalletTopup(entry.clientRef) { it.copy(attempts = it.attempts + 1) }
    val sent = sendWalletMessage(payload) {
        walletTopupsInFlight.remove(entry.clientRef)
        // Only the foreground top-up changes the visible state on a send error.
        if (activeWalletTopupRef == entry.clientRef) {
            walletTopupState = WalletTopupState.Failed(
                entry.clientRef,
                "WALLET_OFFLINE",
                "Keine Verbindung. Wertkarten können nur online gelesen, aufgeladen und eingelöst werden. Die Aufladung ist gespeichert und wird automatisch nachgebucht.",
                true,
            )
        }
    }
    // Unsent top-ups leave the in-flight set so a later flush can send them.
    if (!sent) walletTopupsInFlight.remove(entry.clientRef)
    return sent
}

// Wallet helpers for LoginWebSocketService: flush, quote, lookup, history, create and topup handling.
internal fun LoginWebSocketService.flushPendingWalletTopups(fromLogin: Boolean) {
    val sessionEventId = walletSessionEventId
    // Without a session event or a connection nothing is sent.
    if (sessionEventId <= 0) return
    if (connectionState != LoginWebSocketService.ConnectionState.Connected) return

    // The login handshake flag decides during login, the sidebar availability otherwise.
    val topupAllowed = if (fromLogin) loginWalletTopupAllowed else walletSidebarAvailable
    if (!topupAllowed) return

    for (pending in pendingWalletTopups) {
        // Entries with event id 0 are sent in any event, others only in their own; rejected
        // entries wait for dismissRejectedWalletTopup.
        if (pending.eventId != sessionEventId && pending.eventId != 0) continue
        if (pending.rejectedCode != null) continue
        sendPendingWalletTopup(pending)
    }
}

internal fun LoginWebSocketService.walletQuote(
    code: String,
    amount: Double? = null,
    items: List<BonQuoteLine> = emptyList(),
    orderId: Int = 0,
    bonRedemptions: List<BonRedemptionDraft> = emptyList()
): Boolean {
    // Same code reading as walletLookup; an invalid code or disabled redeeming fails before
    // anything is sent.
    val normalized = WalletPayload.parse(code)?.code ?: WalletPayload.normalizeCode(code)
    if (normalized == null) {
        pendingWalletQuoteRef = null
        walletQuoteState = WalletQuoteState.Failed("WALLET_INVALID_CODE", PaymentMethodLabel.walletErrorFallback("WALLET_INVALID_CODE"))
        return false
    }

    if (!walletRedeemAvailable) {
        pendingWalletQuoteRef = null
        walletQuoteState = WalletQuoteState.Failed("WALLET_DISABLED", PaymentMethodLabel.walletErrorFallback("WALLET_DISABLED"))
        return false
    }

    val ref = UUID.randomUUID().toString()
    val payload = jsonOf(
        "type" to "wallet_quote",
        "client_ref" to ref,
        "code" to normalized
    )
    if (amount != null) {
        // The amount is rounded with roundTo005 and left out when it rounds to 0.001 or less.
        val rounded = WalletRedemptionDraft.roundTo005(amount)
        if (rounded > 0.001) payload.put("amount", rounded)
    }
    if (orderId > 0) payload.put("order_id", orderId)
    // Cart lines are sent as in requestBonQuote, with quantities at least 1 and unit prices at
    // least 0; bon drafts are capped at 10.
    if (items.isNotEmpty()) {
        payload.put(
            "items",
            jsonArrayOf(
                items.map { line ->
                    val obj = jsonOf(
                        "index" to line.index,
                        "item_id" to line.itemId,
                        "quantity" to max(1, line.quantity)
                    )
                    line.unitPrice?.let { obj.put("unit_price", max(0.0, it)) }
                    obj
                }
            )
        )
    }
    if (bonRedemptions.isNotEmpty()) {
        payload.put("bon_redemptions", jsonArrayOf(BonRedemptionDraft.payload(bonRedemptions.take(10))))
    }

    pendingWalletQuoteRef = ref
    walletQuoteState = WalletQuoteState.Loading
    val sent = sendWalletMessage(payload) {
        if (pendingWalletQuoteRef == ref) {
            pendingWalletQuoteRef = null
            walletQuoteState = WalletQuoteState.Failed(
                "WALLET_OFFLINE",
                "Keine Verbindung. Wertkarten können nur online gelesen, aufgeladen und eingelöst werden."
            )
        }
    }
    if (!sent) {
        pendingWalletQuoteRef = null
        walletQuoteState = WalletQuoteState.Failed(
            "WALLET_OFFLINE",
            "Keine Verbindung. Wertkarten können nur online gelesen, aufgeladen und eingelöst werden."
        )
    }
    return sent
}

internal fun LoginWebSocketService.resetWalletQuoteState() {
    pendingWalletQuoteRef = null
    walletQuoteState = WalletQuoteState.Idle
}

internal fun LoginWebSocketService.resetWalletLookupState() {
    pendingWalletLookupRef = null
    walletLookupCodeInFlight = null
    walletLookupState = WalletLookupState.Idle
    pendingWalletHistoryRef = null
    walletHistoryState = WalletHistoryState.Idle
}

internal fun LoginWebSocketService.handleWalletLookupResult(json: JSONObject) {
    // Without a pending lookup replies are ignored; a reply without client_ref is accepted.
    val awaited = pendingWalletLookupRef ?: return
    val responseRef = value(json, "client_ref") as? String
    if (responseRef != null && responseRef != awaited) return

    pendingWalletLookupRef = null
    walletLookupCodeInFlight = null
    val ok = value(json, "ok") == true
    // A card is parsed only for ok replies, with can_topup passed to the parser.
    val card = if (ok) WalletCardModel.parse(value(json, "card"), value(json, "can_topup")) else null
    if (card != null) {
        // Settings from the reply are read on top of the event's top-up settings, or the defaults.
        val settings = WalletTopupSettings.parse(
            value(json, "settings"),
            eventSettings?.walletTopupSettings ?: WalletTopupSettings()
        )
        walletLookupState = WalletLookupState.Ready(
            WalletLookupResult(
                card = card.copy(),
                recent = emptyList(),
                settings = settings
            )
        )
        return
    }

    // An ok reply without a readable card is reported as WALLET_NOT_FOUND.
    val code = BonJSON.trimmedOrNil(value(json, "code")) ?: if (ok) "WALLET_NOT_FOUND" else null
    walletLookupState = WalletLookupState.Failed(
        code = code,
        message = walletErrorText(json, code)
    )
}

internal fun LoginWebSocketService.handleWalletHistoryResult(json: JSONObject) {
    val awaited = pendingWalletHistoryRef ?: return
    val responseRef = value(json, "client_ref") as? String
    if (responseRef != null && responseRef != awaited) return

    pendingWalletHistoryRef = null
    val ok = value(json, "ok") == true
    if (!ok) {
        val code = BonJSON.trimmedOrNil(value(json, "code"))
        walletHistoryState = WalletHistoryState.Failed(walletErrorText(json, code))
        return
    }
    // The list is read from the first present key among items, transactions, history and recent;
    // an unreadable code is stored as empty.
    walletHistoryState = WalletHistoryState.Loaded(
        code = WalletPayload.normalizeCode(value(json, "code") as? String ?: "") ?: "",
        list = WalletTransactionModel.parseList(
            value(json, "items") ?: value(json, "transactions") ?: value(json, "history") ?: value(json, "recent")
        )
    )
}

internal fun LoginWebSocketService.handleWalletCreateResult(json: JSONObject) {
    val awaited = pendingWalletCreateRef ?: return
    val responseRef = value(json, "client_ref") as? String
    if (responseRef != null && responseRef != awaited) return

    pendingWalletCreateRef = null
    // An ok reply without a readable card falls through to the failure branch.
    if (value(json, "ok") == true) {
        val card = WalletCardModel.parse(value(json, "card"))
        if (card != null) {
            walletCreateState = WalletCreateState.Succeeded(card)
            return
        }
    }

    val code = BonJSON.trimmedOrNil(value(json, "code"))
    walletCreateState = WalletCreateState.Failed(code = code, message = walletErrorText(json, code))
}

internal fun LoginWebSocketService.handleWalletTopupResult(json: JSONObject) {
    // Top-up replies are matched by client_ref against the outbox rather than one pending ref, so
    // background top-ups are answered too; a reply without ref is ignored.
    val ref = BonJSON.trimmedOrNil(value(json, "client_ref")) ?: return
    // The in-flight marker is released for every reply.
    walletTopupsInFlight.remove(ref)
    val pending = pendingWalletTopups.firstOrNull { it.clientRef == ref }
    val isForeground = activeWalletTopupRef == ref
    val ok = value(json, "ok") == true

    if (ok) {
        val outcome = WalletTopupOutcome.parse(json, ref)
        // Success removes the outbox entry; a card top-up with a payment intent reports its card
        // reference, with the transaction id when positive.
        removePendingWalletTopup(ref)
        val paymentIntentId = pending?.paymentIntentId
        if (pending?.paymentMethod == "card" && !paymentIntentId.isNullOrEmpty()) {
            StripeTapToPayService.shared.reportWalletTopupCardReference(
                txId = outcome.txId.takeIf { it > 0 },
                clientRef = ref,
                paymentIntentId = paymentIntentId,
                orphan = false
            )
        }
        if (isForeground) {
            walletTopupState = WalletTopupState.Succeeded(outcome)
        }
        return
    }

    val code = BonJSON.trimmedOrNil(value(json, "code"))
    val message = walletErrorText(json, code)

    // WALLET_DUPLICATE counts as success: the entry is removed and a foreground top-up shows the
    // parsed outcome.
    if (code == "WALLET_DUPLICATE") {
        removePendingWalletTopup(ref)
        if (isForeground) {
            walletTopupState = WalletTopupState.Succeeded(WalletTopupOutcome.parse(json, ref))
        }
        return
    }

    // Nur eindeutig endgültige Fehler verwerfen.
    val definite = (code ?: "") in walletTopupDefiniteCodes
    // Im Hintergrund verwerfen WALLET_FORBIDDEN und WALLET_DISABLED den Eintrag nicht.
    val rejectAfterPayment = definite && (isForeground || !(code == "WALLET_FORBIDDEN" || code == "WALLET_DISABLED"))
    // Example: a background WALLET_FORBIDDEN keeps the entry pending for a later retry, while the
    // same code in the foreground rejects and removes it.
    if (rejectAfterPayment) {
        // Foreground rejections remove the entry; background ones stay in the outbox with
        // rejectedCode and a notice, so rejectedWalletTopups lists them.
        if (isForeground) {
            removePendingWalletTopup(ref)
        } else {
            val notice = if (pending == null) {
                message
            } else {
                message + "\n\n" + WalletLabel.topupRejectedAfterPayment(pending.paymentMethod, pending.amount)
            }
            updatePendingWalletTopup(ref) {
                it.copy(rejectedCode = code ?: "WALLET_REJECTED", lastError = notice)
            }
        }
        // A rejected card top-up reports its payment intent as orphan.
        if (pending?.paymentMethod == "card") {
            val paymentIntentId = pending.paymentIntentId
            if (!paymentIntentId.isNullOrEmpty()) {
                StripeTapToPayService.shared.reportWalletTopupCardReference(null, ref, paymentIntentId, orphan = true)
            }
        }
    } else {
        // Other failures keep the entry for the next flush and only record the message.
        updatePendingWalletTopup(ref) { it.copy(lastError = message) }
    }

    // The foreground state reports pending unless the top-up was rejected.
    if (isForeground) {
        val finalMessage = if (rejectAfterPayment && pending != null) {
            message + "\n\n" + WalletLabel.topupRejectedAfterPayment(pending.paymentMethod, pending.amount)
        } else {
            message
        }
        walletTopupState = WalletTopupState.Failed(
            clientRef = ref,
            code = code,
            message = finalMessage,
            pending = !rejectAfterPayment
        )
    }
}

/**
 * Key of the persisted top-up outbox in the secure preferences.
 */
internal const val WALLET_PENDING_TOPUPS_KEY = "pending_wallet_topups_v1"

fun LoginWebSocketService.handleWalletResendResult(json: JSONObject) {
    val pending = pendingWalletResendRef ?: return
    val ref = json.value("client_ref") as? String
    if (ref != null && ref != pending) return
    pendingWalletResendRef = null

    val working = walletResendState
    // The code shown in the result comes from the Working state, empty if the state changed
    // meanwhile.
    val code = (working as? WalletResendState.Working)?.code ?: ""
    if (json.value("ok") == true) {
        walletResendState = WalletResendState.Succeeded(
            code = code,
            emailMasked = BonJSON.trimmedOrNil(json.value("email_masked"))
        )
    } else {
        val errorCode = BonJSON.trimmedOrNil(json.value("code"))
        // WALLET_RATE_LIMIT ohne eigene Nachricht – Wartezeit erklären.
        val message: String = if (
            errorCode == "WALLET_RATE_LIMIT" &&
            BonJSON.trimmedOrNil(json.value("message")) == null
        ) {
            "Die Karte wurde gerade erst gesendet. Bitte eine Minute warten und dann erneut versuchen."
        } else {
            walletErrorText(json, errorCode)
        }
        walletResendState = WalletResendState.Failed(code = errorCode, message = message)
    }
}

fun LoginWebSocketService.handleWalletQuoteResult(json: JSONObject) {
    // Same matching rule as the other wallet replies.
    val pending = pendingWalletQuoteRef ?: return
    val ref = json.value("client_ref") as? String
    if (ref != null && ref != pending) return
    pendingWalletQuoteRef = null
    if (json.value("ok") == true) {
        walletQuoteState = WalletQuoteState.Ready(WalletQuote.parse(json))
    } else {
        val code = BonJSON.trimmedOrNil(json.value("code"))
        walletQuoteState = WalletQuoteState.Failed(code = code, message = walletErrorText(json, code))
    }
}

fun LoginWebSocketService.handleWalletChanged(json: JSONObject) {
    // Unparsable events are ignored.
    val changed = WalletChangedEvent.parse(json) ?: return
    val sessionEventId = walletSessionEventId
    // Ereignisse mit einer anderen (gültigen) Event-ID als die der Sitzung ignorieren.
    if (changed.eventId > 0 &&
        sessionEventId > 0 &&
        changed.eventId != sessionEventId
    ) {
        return
    }
    // Every accepted change is published as lastWalletChange.
    lastWalletChange = changed
    // Betroffene Lookup-Karte in place aktualisieren.
    val readyLookup = walletLookupState.result
    // Only a ready lookup of the same card code is updated, with balance and status from the
    // event.
    if (readyLookup != null && readyLookup.card.code == changed.code) {
        walletLookupState = WalletLookupState.Ready(
            readyLookup.copy(
                card = readyLookup.card.copy(
                    balance = changed.balance,
                    status = changed.status
                )
            )
        )
    }
}

fun LoginWebSocketService.handleWalletRequestError(json: JSONObject, target: String) {
    // Server rejections are routed by target; each flow fails only while its pending ref is set,
    // and only the top-up branch looks at client_ref.
    val code = BonJSON.trimmedOrNil(json.value("code"))
    val message = walletErrorText(json, code)
    when (target) {
        "wallet_lookup" -> {
            if (pendingWalletLookupRef == null) return
            pendingWalletLookupRef = null
            walletLookupState = WalletLookupState.Failed(code = code, message = message)
        }
        "wallet_history" -> {
            if (pendingWalletHistoryRef == null) return
            pendingWalletHistoryRef = null
            walletHistoryState = WalletHistoryState.Failed(message = message)
        }
        "wallet_create" -> {
            if (pendingWalletCreateRef == null) return
            pendingWalletCreateRef = null
            walletCreateState = WalletCreateState.Failed(code = code, message = message)
        }
        "wallet_quote" -> {
            if (pendingWalletQuoteRef == null) return
            pendingWalletQuoteRef = null
            walletQuoteState = WalletQuoteState.Failed(code = code, message = message)
        }
        "wallet_resend" -> {
            if (pendingWalletResendRef == null) return
            pendingWalletResendRef = null
            walletResendState = WalletResendState.Failed(code = code, message = message)
        }
        "wallet_topup" -> {
            val ref = BonJSON.trimmedOrNil(json.value("client_ref"))
            // In-Flight-Marker lösen (ohne ref: alle).
            if (ref != null) walletTopupsInFlight.remove(ref)
            else walletTopupsInFlight.clear()

            // The visible state changes only for the foreground top-up that is still Working.
            val active = activeWalletTopupRef ?: return
            if (ref != null && ref != active) return
            if (walletTopupState !is WalletTopupState.Working) return
            walletTopupState = WalletTopupState.Failed(
                clientRef = active,
                code = code,
                message = message + " Die Aufladung ist gespeichert und wird später nachgebucht.",
                pending = true
            )
        }
    }
}

/** Sofort-Reset aller ausstehenden Wallet-Flows mit verständlichem Offline-Text. */
fun LoginWebSocketService.failUnansweredWalletRequests() {
    // Each pending flow fails with an offline text and its ref is cleared.
    if (pendingWalletLookupRef != null) {
        pendingWalletLookupRef = null
        walletLookupState = WalletLookupState.Failed(
            code = "WALLET_OFFLINE",
            message = "Keine Rückmeldung vom Server. Bitte die Karte erneut scannen " +
                "und den Saldo prüfen."
        )
    }
    if (pendingWalletHistoryRef != null) {
        pendingWalletHistoryRef = null
        walletHistoryState = WalletHistoryState.Failed(
            "Keine Verbindung. Wertkarten können nur online gelesen, aufgeladen und eingelöst werden."
        )
    }
    if (pendingWalletCreateRef != null) {
        pendingWalletCreateRef = null
        walletCreateState = WalletCreateState.Failed(
            code = "WALLET_OFFLINE",
            message = "Keine Rückmeldung vom Server. Bitte die Karte erneut scannen " +
                "und den Saldo prüfen."
        )
    }
    if (pendingWalletQuoteRef != null) {
        pendingWalletQuoteRef = null
        walletQuoteState = WalletQuoteState.Failed(
            code = "WALLET_OFFLINE",
            message = "Keine Verbindung. Wertkarten können nur online gelesen, aufgeladen und eingelöst werden."
        )
    }
    if (pendingWalletResendRef != null) {
        pendingWalletResendRef = null
        walletResendState = WalletResendState.Failed(
            code = "WALLET_OFFLINE",
            message = "Keine Rückmeldung vom Server. Bitte die Karte erneut scannen " +
                "und den Saldo prüfen."
        )
    }
    // All in-flight markers are dropped so outbox entries can be resent later; the outbox itself
    // stays.
    walletTopupsInFlight.clear()
    val active = activeWalletTopupRef
    if (active != null && walletTopupState is WalletTopupState.Working) {
        walletTopupState = WalletTopupState.Failed(
            clientRef = active,
            code = "WALLET_OFFLINE",
            message = "Keine Rückmeldung vom Server. Die Aufladung ist gespeichert " +
                "und wird automatisch nachgebucht, sobald die Verbindung wieder steht.",
            pending = true
        )
    }
}

/** Ausstehende Wallet-Flows verwerfen und alle Wallet-Zustände zurücksetzen. */
fun LoginWebSocketService.resetWalletState() {
    // Resets every wallet state and the login wallet flags; the persisted top-up outbox is not
    // touched.
    pendingWalletLookupRef = null
    pendingWalletHistoryRef = null
    pendingWalletCreateRef = null
    pendingWalletQuoteRef = null
    activeWalletTopupRef = null
    walletTopupsInFlight.clear()
    walletLookupCodeInFlight = null
    walletLookupState = WalletLookupState.Idle
    walletHistoryState = WalletHistoryState.Idle
    walletCreateState = WalletCreateState.Idle
    walletTopupState = WalletTopupState.Idle
    walletQuoteState = WalletQuoteState.Idle
    lastWalletChange = null
    lastMarkPaidWalletSummary = null
    markPaidWalletFailure = null
    lastMarkPaidWasAlreadyPaid = false
    markPaidCarriesRedemptions = false
    loginWalletMode = "off"
    loginWalletTopupAllowed = false
    loginWalletRedeemAllowed = false
    loginWalletRequireName = false
    loginWalletRequireEmail = false
    pendingWalletResendRef = null
    walletResendState = WalletResendState.Idle
}

/** Outbox der nicht zugestellten Aufladungen laden. */
fun LoginWebSocketService.loadPendingWalletTopups() {
    // Read errors and invalid JSON give an empty outbox, and entries fromJson rejects are dropped.
    val raw = try {
        AppPrefs.secure.getString(WALLET_PENDING_TOPUPS_KEY, null)
    } catch (e: Exception) {
        null
    }
    val array = if (raw.isNullOrEmpty()) null else try {
        JSONArray(raw)
    } catch (e: Exception) {
        null
    }
    pendingWalletTopups = array?.dicts()?.mapNotNull { WalletPendingTopup.fromJson(it) }
        ?: emptyList()
}

/** Outbox in den sicheren SharedPreferences persistieren. */
fun LoginWebSocketService.savePendingWalletTopups() {
    // An empty outbox removes the key; commit writes synchronously, and any exception is only
    // logged.
    try {
        val entries = pendingWalletTopups
        if (entries.isEmpty()) {
            AppPrefs.secure.edit().remove(WALLET_PENDING_TOPUPS_KEY).commit()
        } else {
            val array = JSONArray()
            for (topup in entries) {
                array.put(topup.toJson())
            }
            AppPrefs.secure.edit()
                .putString(WALLET_PENDING_TOPUPS_KEY, array.toString())
                .commit()
        }
    } catch (e: Exception) {
        Log.w("LoginWebSocketService", "pending_wallet_topups speichern fehlgeschlagen: ${e.message}")
    }
}

/** Aufladung in die Outbox schreiben (same-ref: ersetzen, sonst anhängen). */
fun LoginWebSocketService.storePendingWalletTopup(entry: WalletPendingTopup) {
    val entries = pendingWalletTopups.toMutableList()
    val index = entries.indexOfFirst { it.clientRef == entry.clientRef }
    // The same client ref replaces the entry in place, otherwise it is appended; every change is
    // saved.
    if (index >= 0) entries[index] = entry else entries.add(entry)
    pendingWalletTopups = entries
    savePendingWalletTopups()
}

/** Einzelne Outbox-Aufladung gezielt verändern. */
fun LoginWebSocketService.updatePendingWalletTopup(
    ref: String,
    change: (WalletPendingTopup) -> WalletPendingTopup
) {
    val entries = pendingWalletTopups.toMutableList()
    val index = entries.indexOfFirst { it.clientRef == ref }
    // Unknown refs change nothing and nothing is saved.
    if (index < 0) return
    entries[index] = change(entries[index])
    pendingWalletTopups = entries
    savePendingWalletTopups()
}

/** Outbox-Aufladung aus der Outbox entfernen. */
fun LoginWebSocketService.removePendingWalletTopup(ref: String) {
    val before = pendingWalletTopups.size
    val remaining = pendingWalletTopups.filterNot { it.clientRef == ref }
    // Saves only when an entry was actually removed.
    if (remaining.size != before) {
        pendingWalletTopups = remaining
        savePendingWalletTopups()
    }
}

/** Fachlich abgelehnte Aufladungen der Outbox. */
val LoginWebSocketService.rejectedWalletTopups: List<WalletPendingTopup>
    get() = pendingWalletTopups.filter { it.rejectedCode != null }

/** Quittiert eine abgelehnte Aufladung: Eintrag ist damit erledigt. */
fun LoginWebSocketService.dismissRejectedWalletTopup(clientRef: String) {
    // Only rejected entries can be dismissed; a pending one with the same ref stays.
    if (pendingWalletTopups.any { it.clientRef == clientRef && it.rejectedCode != null }) {
        removePendingWalletTopup(clientRef)
    }
}

fun LoginWebSocketService.retryPendingWalletTopups() {
    // A manual retry uses the sidebar availability instead of the login flag.
    flushPendingWalletTopups(fromLogin = false)
}

/**
 * Failure text shared by stand commands that lost their connection.
 */
internal const val STAND_OFFLINE_MESSAGE = "Verbindung unterbrochen – keine " +
    "Rückmeldung vom Server. Bitte zuerst in der Artikelliste prüfen, ob die " +
    "Änderung schon übernommen wurde, und erst dann erneut versuchen."

/**
 * Markiert alle noch laufenden Stand-Anfragen als fehlgeschlagen, weil ohne Verbindung
 * keine Antwort mehr eintreffen kann.
 */
internal fun LoginWebSocketService.failUnansweredStandRequests() {
    // Running stand requests can get no reply anymore, so each becomes a STAND_OFFLINE failure;
    // idle or finished states stay.
    if (standItemsLoadState is StandListLoadState.Loading) {
        standItemsLoadState = StandListLoadState.Failed(
            "Keine Verbindung zum Server. Artikel lassen sich nur mit " +
                "Verbindung speichern – bitte kurz warten und erneut versuchen."
        )
    }
    if (standSaveState.isWorking()) {
        standSaveState = StandCommandState.Failed("STAND_OFFLINE", STAND_OFFLINE_MESSAGE)
    }
    if (standStockState.isWorking()) {
        standStockState = StandCommandState.Failed("STAND_OFFLINE", STAND_OFFLINE_MESSAGE)
    }
    if (standVisibilityState.isWorking()) {
        standVisibilityState = StandCommandState.Failed("STAND_OFFLINE", STAND_OFFLINE_MESSAGE)
    }

    // Ein zuvor geladenes Layout bleibt sichtbar.
    standLayoutGetGeneration = null
    // The generation remembered by loadStandLayout is dropped, and a loading layout falls back to
    // Loaded when one is already shown.
    if (standLayoutState is StandListLoadState.Loading) {
        standLayoutState = if (standLayout == null) {
            StandListLoadState.Failed(
                "Keine Verbindung zum Server. Das Layout lässt sich nur mit Verbindung " +
                    "ändern – bitte kurz warten und erneut versuchen."
            )
        } else {
            StandListLoadState.Loaded
        }
    }

    // Laufender Layout-Befehl: ob er angekommen ist, bleibt offen.
    (standLayoutCommandState as? StandLayoutCommandState.Working)?.let { current ->
        standLayoutCommandState = StandLayoutCommandState.Failed(
            current.action,
            "STAND_OFFLINE",
            "Verbindung unterbrochen – keine Rückmeldung vom Server. Das Layout wird " +
                "nach dem Verbinden neu geladen; bitte dann prüfen und bei Bedarf wiederholen."
        )
    }
}

internal fun LoginWebSocketService.resetStandState() {
    // Clears stand items, layout and output points and resets the generation counter to 0.
    standItems = emptyList()
    standItemsLoadState = StandListLoadState.Idle
    standRoleLabel = null
    standSaveState = StandCommandState.Idle
    standStockState = StandCommandState.Idle
    standVisibilityState = StandCommandState.Idle

    // Layout-Zustand ebenfalls zurücksetzen.
    standLayout = null
    standLayoutState = StandListLoadState.Idle
    standLayoutCommandState = StandLayoutCommandState.Idle
    standLayoutGetGeneration = null
    standLayoutGeneration = 0
    standOutputPoints = emptyList()
}

/**
 * Übernimmt die Kassenpunkte nur, wenn die Antwort `output_points` enthält;
 * fehlt der Schlüssel, bleiben die bisherigen stehen.
 */
internal fun LoginWebSocketService.adoptStandOutputPoints(layout: StandLayout, raw: Any?) {
    // The output points come from the parsed layout; the raw reply is only checked for the key.
    val obj = raw as? JSONObject ?: return
    if (!obj.has("output_points")) return
    standOutputPoints = layout.outputPoints
}

internal fun LoginWebSocketService.menuItem(id: Int): MenuItemModel? {
    // Looks items up by id on every page, variants included; ids of zero or less or a missing menu
    // give null, and the first match wins.
    if (id <= 0) return null
    val menu = menuData ?: return null
    for (page in menu.pages) {
        for (item in page.items) {
            if (item.itemId == id) return item
            item.variants.firstOrNull { it.itemId == id }?.let { return it }
        }
    }
    return null
}

/**
 * null when the item is not in the menu.
 */
internal fun LoginWebSocketService.availableStock(itemId: Int): Int? =
    menuItem(itemId)?.let { CartStockLimit.available(it) }

/**
 * A negative cart count is treated as 0.
 */
internal fun LoginWebSocketService.cartLimit(itemId: Int, inCart: Int): CartStockLimit =
    CartStockLimit(available = availableStock(itemId), inCart = inCart.coerceAtLeast(0))

/**
 * Schickt die Warenkorbmengen als `cart_hold`. Liefert false, wenn keine Verbindung
 * besteht oder das Senden scheitert.
 */
internal fun LoginWebSocketService.sendCartHold(items: List<Map<String, Int>>): Boolean {
    // An active user is required as well as a connection.
    if (connectionState != LoginWebSocketService.ConnectionState.Connected ||
        activeUser == null || socketTask == null
    ) {
        return false
    }
    // Unencodable frames and send errors return false; the send error is logged.
    val text = encode(jsonOf("type" to "cart_hold", "items" to items)) ?: return false
    val error = sendText(text)
    if (error != null) {
        Log.w("TapOrder", "cart_hold send error: $error")
        return false
    }
    return true
}

internal fun LoginWebSocketService.handleStockChanged(json: JSONObject) {
    val eventId = BonJSON.intVal(value(json, "event_id"))
    val mine = activeUser?.eventId ?: scannedUser?.eventId ?: 0
    // Changes for another event are ignored; a zero on either side counts as a match.
    if (eventId > 0 && mine > 0 && eventId != mine) return
    val entries = StockChangeEntry.parseList(value(json, "items"))
    if (entries.isEmpty()) return
    // Mit Zeitstempel merken, damit sie nach einem Menü-Reload erneut angewendet werden können.
    val now = System.currentTimeMillis()
    for (entry in entries) {
        // Each item keeps only its newest change with the time it arrived; resetMenuLoadState
        // clears this map.
        recentStockChanges[entry.itemId] = entry to now
    }
    applyStockEntries(entries)
}

/**
 * Wendet Bestandswechsel erneut an, die seit dem Absenden der Menü-Anfrage
 * eingetroffen sind und im neuen Menü noch fehlen können.
 */
internal fun LoginWebSocketService.reapplyRecentStockChanges() {
    val since = menuRequestSentAt ?: return
    // Example: menu requested at 1000 ms, changes arriving at 900 and 1200, so only the 1200
    // change is replayed; stockRevision is not raised.
    val entries = recentStockChanges.values
        .filter { it.second >= since }
        .map { it.first }
    if (entries.isNotEmpty()) applyStockEntries(entries, countRevision = false)
}

/**
 * Merkt sich den Artikel eines Bestandsfehlers (0, wenn keiner bekannt ist) und
 * übernimmt den gemeldeten Restbestand ins Menü.
 */
internal fun LoginWebSocketService.noteInsufficientStock(info: InsufficientStockInfo, itemId: Int) {
    // A negative item id is stored as 0, and only a positive id updates the menu.
    insufficientStockItemId = itemId.coerceAtLeast(0)
    if (itemId <= 0) return
    val available = info.available.coerceAtLeast(0)
    // A negative available count is stored as 0, and 0 marks the item sold out.
    applyStockEntries(listOf(StockChangeEntry(itemId, available, available <= 0)))
}

private fun LoginWebSocketService.applyStockEntries(
    entries: List<StockChangeEntry>,
    countRevision: Boolean = true,
) {
    // For repeated item ids the last entry wins.
    val byId = entries.associateBy { it.itemId }
    if (byId.isEmpty()) return
    var menuChanged = false

    menuData?.let { menu ->
        var pagesChanged = false
        val newPages = menu.pages.map { page ->
            var pageChanged = false
            // Top-level items and their variants are both matched, and a page is copied only when
            // one of its items changed.
            val newItems = page.items.map { item ->
                val top = byId[item.itemId]?.let { applyStock(it, item) } ?: item
                val newVariants = top.variants.map { v ->
                    byId[v.itemId]?.let { applyStock(it, v) } ?: v
                }
                val result = if (newVariants != top.variants) top.copy(variants = newVariants) else top
                if (result != item) pageChanged = true
                result
            }
            if (pageChanged) {
                pagesChanged = true
                page.copy(items = newItems)
            } else {
                page
            }
        }
        if (pagesChanged) {
        menuData = menu.copy(pages = newPages)
        menuChanged = true
        }
    }

    // Auch die Verwaltungsliste spiegeln, damit beide Sichten konsistent bleiben.
    var standChanged = false
    // Stand items get only the raw stock; the menu copy above also updates sold-out and stand
    // sales.
    val newStand = standItems.map { item ->
        val e = byId[item.itemId]
        if (e != null && item.stock != e.stock) {
            standChanged = true
            item.withStock(e.stock)
        } else {
            item
        }
    }
    if (standChanged) {
        standItems = newStand
        menuChanged = true
    }

    // stockRevision rises by one per call when anything changed, not per item.
    if (menuChanged && countRevision) stockRevision += 1
}

private fun applyStock(e: StockChangeEntry, item: MenuItemModel): MenuItemModel {
    // Eine manuelle Sperre bleibt nur bestehen, solange der Server den Artikel
    // weiterhin als ausverkauft meldet.
    val effectiveSoldOut = e.soldOut && item.manuallySoldOut
    // stockLeft bei Ausverkauf gleich auf 0 setzen, damit die Anzeige ohne
    // nächsten Menü-Reload nicht den alten Wert zeigt.
    val newStockLeft = when {
        // Example: stockLeft 4, reported sold out and not manually blocked gives stockLeft 0; a
        // manually blocked item keeps its stockLeft.
        e.soldOut && !effectiveSoldOut && (item.stockLeft ?: 0) > 0 -> 0
        else -> item.stockLeft
    }
    // Verkaufte Stückzahl am Stand aus Bestückung minus gemeldetem Rest ableiten,
    // begrenzt auf 0 bis standStockAdded.
    val newStandSold = if (item.isStandItem && e.stock != null && item.standStockAdded > 0) {
        // Example: standStockAdded 20 with reported stock 5 gives 15 sold, stock 25 gives 0, and a
        // negative stock gives 20.
        val sold = (item.standStockAdded - e.stock.coerceAtLeast(0)).coerceAtLeast(0)
        minOf(item.standStockAdded, sold)
    } else {
        item.standSold
    }
    // isSoldOut follows the report, and stock takes the raw value, null included.
    return item.copy(
        isSoldOut = e.soldOut,
        stockLeft = newStockLeft,
        manuallySoldOut = effectiveSoldOut,
        stock = e.stock, // roher Restbestand
        standSold = newStandSold,
    )
}

internal fun LoginWebSocketService.loadStandLayout() {
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) {
        // Offline: ein schon geladenes Layout stehen lassen und zeigen, statt es wegzureissen.
        if (standLayout == null) {
            standLayoutState = StandListLoadState.Failed(
                "Keine Verbindung zum Server. Das Layout lässt sich nur mit Verbindung " +
                    "ändern – bitte kurz warten und erneut versuchen."
            )
        }
        return
    }
    // Loading and the current generation are set before sending; failUnansweredStandRequests
    // resets the same fields when the connection drops.
    standLayoutState = StandListLoadState.Loading
    // Generation der laufenden Layout-Anfrage merken.
    standLayoutGetGeneration = standLayoutGeneration
    val text = encode(jsonOf("type" to "stand_layout_get")) ?: return
    val error = sendText(text)
    if (error != null) {
        // Nur zurücksetzen, solange die Anfrage noch als ladend gilt.
        if (standLayoutState is StandListLoadState.Loading) {
            standLayoutGetGeneration = null
            standLayoutState = StandListLoadState.Failed("Layout konnte nicht geladen werden.")
        }
        Log.w("LoginWebSocketService", "stand_layout_get send error: $error")
    }
    // Den Artikelkatalog mitladen, wenn er noch nicht geladen ist oder zuletzt fehlschlug.
    if (standItemsLoadState is StandListLoadState.Idle || standItemsLoadState is StandListLoadState.Failed) loadStandItems()
}

internal fun LoginWebSocketService.saveStandPage(
    pageId: Int?, name: String, columns: Int, rows: Int,
    color: String? = null,
    clientRef: String = UUID.randomUUID().toString(),
): Boolean {
    // Builds the page save frame by hand: the name is trimmed, page_id is sent only when positive,
    // and color only when given, after trimming.
    val payload = JSONObject()
    payload.put("type", StandLayoutAction.pageSave.rawValue)
    payload.put("client_ref", clientRef)
    payload.put("name", name.trim())
    payload.put("grid_columns", columns)
    payload.put("grid_rows", rows)
    if (pageId != null && pageId > 0) payload.put("page_id", pageId)
    // Farbe nur mitschicken, wenn sie angegeben ist.
    if (color != null) payload.put("color", color.trim())
    // The frame, its action and its ref go to sendStandLayoutCommand together.
    return sendStandLayoutCommand(payload, StandLayoutAction.pageSave, clientRef)
}
