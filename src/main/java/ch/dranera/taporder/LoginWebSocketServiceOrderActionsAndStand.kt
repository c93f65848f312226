/*
 * Extension functions on LoginWebSocketService that turn user actions into JSON commands for the
 * socket and fold the server's replies back into the service's state fields. Each outgoing command
 * gets a fresh or caller-supplied client_ref; most set a command state to Working before sending
 * and to Failed when the send fails. The inbound handlers compare the echoed client_ref (and for
 * layout commands the action) with that Working state, so a reply for another command cannot
 * overwrite it. The stand layout keeps a generation counter that command results raise, so layout
 * loads started before a change are dropped when their reply arrives. Connection checks use
 * connectionState together with socketTask.
 */
package ch.dranera.taporder

import android.util.Log
import ch.dranera.taporder.core.anyList
import ch.dranera.taporder.core.array
import ch.dranera.taporder.core.dict
import ch.dranera.taporder.core.dicts
import ch.dranera.taporder.core.jsonArrayOf
import ch.dranera.taporder.core.jsonOf
import ch.dranera.taporder.core.string
import ch.dranera.taporder.core.value
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

// =========================================================================
// Fehlerantwort auf eine Tisch-Anfrage
// =========================================================================
//
// Setzt den zum Ziel gehörenden Ladezustand auf «Failed», sofern er noch
// auf die Antwort wartet. Ohne Servertext wird aus dem Code ein Text gebaut.
fun LoginWebSocketService.handleTableRequestError(json: JSONObject, target: String) {
    // A missing or blank code becomes the empty string; below it decides the fallback text and is
    // turned back into null for the payment state.
    val code = BonJSON.trimmedOrNil(value(json, "code")) ?: ""
    // The text is chosen in this order: the server's message, then its error field, then a generic
    // rejection text when there is no code, else TableTabsLabel.errorText(code). Example:
    // {"code":"X"} with no text gives errorText("X").
    val message = BonJSON.trimmedOrNil(value(json, "message"))
        ?: BonJSON.trimmedOrNil(value(json, "error"))
        ?: if (code.isEmpty()) "Anfrage wurde vom Server abgewiesen." else TableTabsLabel.errorText(code)
    // target names the request that failed; any other value changes nothing. Each branch only
    // replaces a state that is still waiting, so a late error does not overwrite a result that has
    // already arrived.
    when (target) {
        "mark_paid_table" -> if (tablePaymentState is TablePaymentState.Pending) {
            tablePaymentState = TablePaymentState.Failed(code.ifEmpty { null }, message)
        }
        "payment_claim_table" -> if (tableClaimState is PaymentCommandState.Working) {
            // The remembered claim reference is dropped together with the Working state.
            pendingTableClaimRef = null
            tableClaimState = PaymentCommandState.Failed(message)
        }
        "load_event_tables" -> if (eventTablesLoadState is TableListLoadState.Loading) {
            eventTablesLoadState = TableListLoadState.Failed(message)
        }
        "list_open_tables" -> if (openTablesLoadState is TableListLoadState.Loading) {
            openTablesLoadState = TableListLoadState.Failed(message)
        }
    }
}

// =========================================================================
// Bestellung zurücknehmen
// =========================================================================
fun LoginWebSocketService.cancelOrder(orderId: Int): Boolean {
    // Non-positive ids return false before anything is sent, and cancelOrderProblem is left as it
    // was.
    if (orderId <= 0) return false
    val ref = UUID.randomUUID().toString()
    val payload = jsonOf(
        "type" to "cancel_order",
        "client_ref" to ref,
        "order_id" to orderId
    )
    // On a successful send nothing is changed here. Only a failed send sets the problem text that
    // tells the user the order stays open.
    val ok = sendPaymentCommand(payload)
    if (!ok) {
        cancelOrderProblem =
            "Keine Verbindung: die Bestellung konnte nicht zurückgenommen werden " +
            "und bleibt offen. Der Tisch ist weiterhin gesperrt."
    }
    return ok
}

// =========================================================================
// Storno
// =========================================================================
fun LoginWebSocketService.stornoOrder(orderId: Int, reason: String? = null): Boolean {
    if (orderId <= 0) return false
    // Working is set only after the id check, so a rejected id leaves stornoState untouched.
    stornoState = PaymentCommandState.Working
    val ref = UUID.randomUUID().toString()
    val payload = jsonOf(
        "type" to "storno_order",
        "client_ref" to ref,
        "order_id" to orderId
    )
    // Both null and "" leave the reason key out of the payload.
    if (!reason.isNullOrEmpty()) payload.put("reason", reason)
    val ok = sendPaymentCommand(payload)
    if (!ok) stornoState = PaymentCommandState.Failed("Keine Verbindung. Bitte erneut versuchen.")
    return ok
}

// =========================================================================
// Bestellung nachträglich bearbeiten
// =========================================================================
fun LoginWebSocketService.updateOrderItems(orderId: Int, items: List<OrderItemPayload>, price: Double,
                     notes: String? = null, ageCheck: AgeCheckConfirmation? = null): Boolean {
    // An invalid id or an empty item list returns false before editOrderState or itemNotAllowed
    // are touched.
    if (orderId <= 0 || items.isEmpty()) return false
    editOrderState = PaymentCommandState.Working
    // The not-allowed marker from an earlier edit attempt is cleared at the start of each new
    // attempt.
    itemNotAllowed = null
    // Items are converted by orderItemPayloadDict in list order.
    val arr = jsonArrayOf(items.map { orderItemPayloadDict(it) })
    val payload = jsonOf(
        "type"       to "update_order_items",
        "client_ref" to UUID.randomUUID().toString(),
        "order_id"   to orderId,
        "price"      to price,
        "items"      to arr
    )
    if (!notes.isNullOrEmpty()) payload.put("notes", notes)
    // The confirmation payload is only sent when the caller provides an age check.
    if (ageCheck != null) payload.put("age_check", ageCheck.payload)
    return sendPaymentCommand(payload).also { ok ->
        if (!ok) editOrderState = PaymentCommandState.Failed("Keine Verbindung. Bitte erneut versuchen.")
    }
}

// =========================================================================
// App-Hinweis quittieren
// =========================================================================
//
// Geht `{type:"ack_app_hint", hint_key, answer?}` mit frischer
// client_ref raus, fire-and-forget ohne Antwort-Wait. Ohne Verbindung
// oder bei Sendefehler geparkt.
fun LoginWebSocketService.acknowledgeHint(key: String, answer: String? = null, orderId: Int? = null, level: Int? = null) {
    // The key is trimmed first; a blank key returns without sending or parking anything.
    val hintKey = key.trim()
    if (hintKey.isEmpty()) return
    val payload = jsonOf(
        "type" to "ack_app_hint",
        "hint_key" to hintKey,
        "client_ref" to UUID.randomUUID().toString()
    )
    val trimmedAnswer = answer?.trim()
    // The answer is trimmed and cut to 100 characters, so a 150-character answer is sent as its
    // first 100. A blank answer is left out.
    if (!trimmedAnswer.isNullOrEmpty()) payload.put("answer", trimmedAnswer.take(100))
    // Zero, negative and null order ids are left out of the payload, and so are such levels.
    if (orderId != null && orderId > 0) payload.put("order_id", orderId)
    if (level != null && level > 0) payload.put("level", level)
    // When offline, the payload is handed to persistOrder. The same happens when encoding fails or
    // sendText reports an error, so only a send without error skips parking.
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) {
        persistOrder(payload)
        return
    }
    val text = encode(payload) ?: run {
        persistOrder(payload)
        return
    }
    val err = sendText(text)
    if (err != null) persistOrder(payload)
}

// Merkt den Dienstbeginn-Hinweis für diese Sitzung als gezeigt und
// quittiert ihn beim Server.
fun LoginWebSocketService.confirmShiftStartHint() {
    // The flag is set before the acknowledgement, so the hint counts as shown even if the
    // acknowledgement is only parked.
    shiftStartShownForSession = true
    acknowledgeHint("shift_start", answer = "confirmed")
}

// =========================================================================
// Zahlungsübergabe
// =========================================================================
//
// Bittet um Übernahme der Zahlung einer offenen Bestellung. Setzt den
// Antragszustand auf «Working» und merkt sich die Bestellung.
fun LoginWebSocketService.requestPaymentTakeover(orderId: Int, eventId: Int, tableId: String?, reason: String? = null): Boolean {
    // Non-positive ids return false without touching the takeover state.
    if (orderId <= 0) return false
    val payload = jsonOf(
        "type" to "payment_takeover_request",
        "client_ref" to UUID.randomUUID().toString(),
        "order_id" to orderId,
        "event_id" to eventId
    )
    // Null and empty table ids and reasons are left out of the payload.
    if (!tableId.isNullOrEmpty()) payload.put("table_id", tableId)
    if (!reason.isNullOrEmpty()) payload.put("reason", reason)
    // Both values are set before sending. After a failed send the remembered order id stays set
    // while the state becomes Failed.
    takeoverRequestState = PaymentCommandState.Working
    takeoverRequestedOrderId = orderId
    return sendPaymentCommand(payload).also { ok ->
        if (!ok) takeoverRequestState = PaymentCommandState.Failed("Keine Verbindung. Bitte erneut versuchen.")
    }
}

// =========================================================================
// Item-Status
// =========================================================================

/**
 * Status-Update für ein Item.
 * Setzt den Status sofort lokal (siehe applyItemStatusLocally) und sendet
 * `update_item_status`, falls verbunden. Sendefehler werden nur geloggt.
 */
fun LoginWebSocketService.updateItemStatus(orderItemId: Int, orderId: Int, eventId: Int, status: PrepStatus) {
    // The local update comes before the connection check, so when offline the status changes only
    // on this device and, unlike acknowledgeHint, nothing is parked.
    if (orderItemId <= 0) return
    // Lokal sofort umsetzen (UI-Reaktion)
    applyItemStatusLocally(orderItemId, status)
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) return
    val ref = UUID.randomUUID().toString()
    val payload = jsonOf(
        "type" to "update_item_status",
        "client_ref" to ref,
        "order_item_id" to orderItemId,
        "order_id" to orderId,
        "event_id" to eventId,
        "status" to status.rawValue
    )
    val text = encode(payload) ?: return
    // A send error is only logged; the status already applied locally is kept.
    sendText(text)?.let { Log.w("LoginWebSocketService", "updateItemStatus send error: $it") }
}

/**
 * Prüft, ob eine Bestellung inzwischen bezahlt ist. Sendet
 * `order_payment_status` und wartet kurz auf das Ergebnis.
 *
 * Rückgabe:
 *  - `true`  → Server sagt: bezahlt
 *  - `false` → Server sagt: noch offen
 *  - `null`  → nicht verbunden / Sendefehler / Timeout / Server meldet Fehler.
 */
suspend fun LoginWebSocketService.fetchOrderPaidStatus(orderId: Int, timeoutMillis: Long = 3_000): Boolean? {
    // Every early exit returns null, the same value as a timeout, so callers cannot tell why no
    // answer came.
    if (orderId <= 0) return null
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) return null
    // The ref is upper-cased; the result handler looks it up by the exact trimmed client_ref, so
    // the server must echo it unchanged.
    val ref = UUID.randomUUID().toString().uppercase()
    val payload = jsonOf(
        "type" to "order_payment_status",
        "order_id" to orderId,
        "client_ref" to ref
    )
    val text = encode(payload) ?: return null
    // Completed by handleOrderPaymentStatusResult with true, false or null.
    val deferred = CompletableDeferred<Boolean?>()
    // Registered before sending, so a reply that arrives quickly still finds its waiter.
    pendingPaymentStatusChecks[ref] = deferred
    // The finally block removes the entry on every exit: send error, timeout (withTimeoutOrNull
    // returns null), normal completion or coroutine cancellation.
    return try {
        val err = sendText(text)
        if (err != null) {
            Log.w("LoginWebSocketService", "order_payment_status send error: $err")
            null
        } else withTimeoutOrNull(timeoutMillis) { deferred.await() }
    } finally {
        // Removing an entry that the result handler already took out does nothing.
        pendingPaymentStatusChecks.remove(ref)
    }
}

/** `order_payment_status_result` einspielen. */
fun LoginWebSocketService.handleOrderPaymentStatusResult(json: JSONObject) {
    // A reply without a usable client_ref is ignored.
    val ref = BonJSON.trimmedOrNil(value(json, "client_ref")) ?: return
    // remove makes each check complete at most once; replies for unknown or timed-out refs are
    // dropped.
    val deferred = pendingPaymentStatusChecks.remove(ref) ?: return
    // Nur bei ok=true zählt `paid`, sonst null.
    deferred.complete(if (value(json, "ok") == true) LoginWebSocketService.numberBool(value(json, "paid")) else null)
}

/**
 * Replaces the order list from an orders reply, then settles a pending table gate from the new
 * list. On failure it records the error and resolves the gate as failed.
 */
fun LoginWebSocketService.handleOrdersList(json: JSONObject) {
    // All date fields of orders and items go through parseIsoDate.
    fun parseDate(value: Any?) = parseIsoDate(value)

    // Tolerante Zahlen-Parser: Zahl oder numerischer String, sonst 0.
    fun intVal(value: Any?): Int = when (value) {
        is Int -> value
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: 0
        else -> 0
    }

    // Same tolerance as intVal: "3.5" gives 3.5, "abc" or null gives 0.0.
    fun doubleVal(value: Any?): Double = when (value) {
        is Double -> value
        is Number -> value.toDouble()
        is String -> value.toDoubleOrNull() ?: 0.0
        else -> 0.0
    }

    // Only the exact empty string becomes null; whitespace is not trimmed here.
    fun emptyToNull(s: String?): String? = s?.ifEmpty { null }

    // ok must be exactly Boolean true; a missing orders array also leads to the failure branch.
    val ok = json.value("ok") == true
    // Elements of the orders array are read through dicts().
    val rawOrders = json.array("orders")?.dicts()
    if (ok && rawOrders != null) {
        // Numeric fields that are missing or unreadable fall back to 0 through intVal and
        // doubleVal. status falls back to "open", and the claim staleness flag counts as stale
        // (true) unless the server sends a Boolean.
        val parsed = rawOrders.map { o ->
            val paymentDetails = OrderPaymentDetails.parse(o.value("payment_details"))
            // The optional wallet object feeds the wallet fields. Only the short code falls back
            // to the top-level wallet_code_short.
            val wallet = o.dict("wallet")
            ServerOrderModel(
                id = intVal(o.value("id")),
                eventId = intVal(o.value("event_id")),
                employeeId = (o.value("employee_id") as? Number)?.toInt(),
                employeeName = o.string("employee_name"),
                // Kontokürzel (employee_account), getrimmt
                employeeAccount = o.string("employee_account")?.trim(),
                tableId = o.string("table_id"),
                // Sektor des Tisches; leer => null
                sector = emptyToNull(o.string("sector")),
                price = doubleVal(o.value("price")),
                status = o.string("status") ?: "open",
                notes = o.string("notes"),
                createdAt = parseDate(o.value("created_at")),
                ageSeconds = (o.value("age_seconds") as? Number)?.toInt(),
                paidAt = parseDate(o.value("paid_at")),
                preparedAt = parseDate(o.value("prepared_at")),
                deliveredAt = parseDate(o.value("delivered_at")),
                items = o.array("items").dicts().map { i ->
                    ServerOrderItem(
                        id = intVal(i.value("order_item_id")),
                        itemId = intVal(i.value("item_id")),
                        itemName = i.string("item_name") ?: "Artikel",
                        parentName = emptyToNull(i.string("parent_name")),
                        itemPrice = doubleVal(i.value("item_price")),
                        quantity = intVal(i.value("quantity")),
                        paidQuantity = intVal(i.value("paid_quantity")),
                        itemNotes = emptyToNull(i.string("item_notes")),
                        variantLabel = emptyToNull(i.string("variant_label")),
                        prepStatus = PrepStatus.fromServerValue(i.string("prep_status")),
                        orderPoint = (i.value("order_point") as? Number)?.toInt(),
                        minAge16 = intVal(i.value("min_age_16")) == 1,
                        minAge18 = intVal(i.value("min_age_18")) == 1,
                        isVegan = intVal(i.value("is_vegan")) == 1,
                        isVegetarian = intVal(i.value("is_vegetarian")) == 1,
                        prepStartedAt = parseDate(i.value("prep_started_at")),
                        readyAt = parseDate(i.value("ready_at")),
                        servedAt = parseDate(i.value("served_at")),
                        openSeconds = intVal(i.value("open_seconds")),
                        preparingSeconds = intVal(i.value("preparing_seconds")),
                        readySeconds = intVal(i.value("ready_seconds")),
                        phaseSeconds = intVal(i.value("phase_seconds")),
                        phaseAnchor = Date(), // Client-Ankerpunkt für die Timer
                        phaseSince = parseDate(i.value("phase_since")),
                        // null bei Artikeln ohne Pfand.
                        depositTypeId = BonJSON.optInt(i.value("deposit_type_id"))?.takeIf { it > 0 },
                        depositQuantity = maxOf(0, intVal(i.value("deposit_quantity"))),
                        depositUnitAmount = maxOf(0.0, doubleVal(i.value("deposit_unit_amount"))),
                        depositName = emptyToNull(i.string("deposit_name")),
                        depositShowOutput = BonJSON.boolVal(i.value("deposit_show_output"))
                    )
                },
                cancelledAt = parseDate(o.value("cancelled_at")),
                cancelledByName = emptyToNull(o.string("cancelled_by_name")),
                payment = OrderPaymentSession(
                    state = OrderPaymentSession.State.fromServerValue(o.string("payment_state")),
                    accumulatedTip = doubleVal(o.value("accumulated_tip")),
                    splitMode = emptyToNull(o.string("split_mode")),
                    splitPaidPersons = intVal(o.value("split_paid_persons")),
                    splitTotalPersons = intVal(o.value("split_total_persons")),
                    step = emptyToNull(o.string("payment_step")),
                    pendingMethod = emptyToNull(o.string("payment_method_pending")),
                    bonRedemptions = BonRedemptionDraft.parseList(o.value("bon_redemptions")),
                    walletRedemptions = WalletRedemptionDraft.parseList(o.value("wallet_redemptions")),
                    // Teilzahlungen aus payment_parts; fehlt das Feld, aus payment_details, solange diese pending sind.
                    paymentParts = if (o.has("payment_parts")) {
                        // has() is true even when the key holds JSON null, so such an order takes
                        // this branch rather than the fallback.
                        PaymentPartDraft.parseList(o.value("payment_parts"))
                    } else {
                        // Parts are taken from payment_details only while those details are
                        // pending; otherwise the order has no parts.
                        paymentDetails?.takeIf { it.pending }?.parts ?: emptyList()
                    },
                    claimedBy = (o.value("payment_claimed_by") as? Number)?.toInt(),
                    claimedByName = emptyToNull(o.string("payment_claimed_by_name")),
                    // „Überfälliger Claim" (payment_claimed_at + is_stale)
                    claimedAt = parseDate(o.value("payment_claimed_at")),
                    claimAgeSeconds = (o.value("payment_claim_age_seconds") as? Number)?.toInt(),
                    claimIsStale = o.value("payment_claim_is_stale") as? Boolean ?: true
                ),
                paymentMethod = emptyToNull(o.string("payment_method")),
                bonAmount = doubleVal(o.value("bon_amount")),
                bons = OrderBonInfo.parseList(o.value("bons")),
                cardLast4 = emptyToNull(o.string("card_last4")),
                cardBrand = emptyToNull(o.string("card_brand")),
                cardWallet = emptyToNull(o.string("card_wallet")),
                saleRole = emptyToNull(o.string("sale_role")),
                paidByName = emptyToNull(o.string("paid_by_name")),
                paidByRole = emptyToNull(o.string("paid_by_role")),
                ageCheck = OrderAgeCheck.parse(o.value("age_check")) { parseDate(it) },
                depositAmount = maxOf(0.0, doubleVal(o.value("deposit_amount"))),
                depositReturnedAmount = maxOf(0.0, doubleVal(o.value("deposit_returned_amount"))),
                walletAmount = maxOf(0.0, doubleVal(o.value("wallet_amount"))),
                walletCodeShort = BonJSON.trimmedOrNil(wallet?.value("code_short")) ?: BonJSON.trimmedOrNil(o.value("wallet_code_short")),
                walletHolderName = BonJSON.trimmedOrNil(wallet?.value("holder_name")),
                tip = maxOf(0.0, doubleVal(o.value("tip"))),
                paymentDetails = paymentDetails,
                walletBalanceBefore = BonJSON.optDouble(wallet?.value("balance_before")),
                walletBalanceAfter = BonJSON.optDouble(wallet?.value("balance_after")),
                walletTableShared = BonJSON.boolVal(wallet?.value("table_shared")),
                cardCharged = BonJSON.optDouble(o.value("card_charged")),
                cardRefunded = maxOf(0.0, BonJSON.doubleVal(o.value("card_refunded"))),
                paymentPhotoBeforePath = BonJSON.trimmedOrNil(o.value("payment_photo_before_path")),
                paymentPhotoAfterPath = BonJSON.trimmedOrNil(o.value("payment_photo_after_path"))
            )
        }
        // The whole list is replaced, so orders missing from this reply disappear locally.
        orders = parsed
        ordersLoadState = OrdersLoadState.Loaded
        // Server meldet den tatsächlichen Umfang.
        json.string("scope")?.let { ordersScope = it }
        // Runs after orders has been replaced, with the freshly parsed list.
        verifyExpectedNewOrders(parsed)
        // Tisch-Gate nach dem Refresh auswerten (Sperre bei unbezahlter Bestellung am Tisch).
        val gateTable = pendingTableGate
        // A pending gate is consumed by the first orders reply, whether it succeeds or fails, so
        // each gate request gets exactly one result.
        if (gateTable != null) {
            pendingTableGate = null
            // Orders are matched to the gate by table number rather than by raw table id. An order
            // without a table id is compared as "".
            val tno = LoginWebSocketService.tableNumber(gateTable)
            // Exempt table numbers never block, even when they have unpaid orders.
            val blocking = if (LoginWebSocketService.gateExemptTableNumbers.contains(tno)) {
                null
            } else {
                // The first unpaid order found at the same table number becomes the blocking
                // order; null means the table is free.
                parsed.firstOrNull { o ->
                    LoginWebSocketService.tableNumber(o.tableId ?: "") == tno && o.isUnpaid
                }
            }
            tableGate = TableGateResult(tableId = gateTable, unpaidOrder = blocking)
        }
    } else {
        // The server's error is trimmed; an empty result uses the generic load failure text.
        val err = json.string("error")?.trim().orEmpty()
        ordersLoadState = OrdersLoadState.Failed(err.ifEmpty { "Bestellungen konnten nicht geladen werden." })
        val gateTable = pendingTableGate
        // On failure the gate is resolved as failed without a blocking order, so a screen waiting
        // for it is not left pending.
        if (gateTable != null) {
            pendingTableGate = null
            tableGate = TableGateResult(tableId = gateTable, unpaidOrder = null, failed = true)
        }
    }
}

/**
 * Maps a command kind to its state field; setStandCommandState is the write side over the same
 * three fields.
 */
fun LoginWebSocketService.standCommandState(kind: StandCommandKind): StandCommandState =
    when (kind) {
        // A save command's state lives in standSaveState.
        StandCommandKind.save -> standSaveState
        StandCommandKind.stock -> standStockState
        StandCommandKind.visibility -> standVisibilityState
    }

/**
 * Used by sendStandCommand and handleStandCommandResult so both update the field that belongs to
 * the kind.
 */
fun LoginWebSocketService.setStandCommandState(kind: StandCommandKind, state: StandCommandState) {
    when (kind) {
        StandCommandKind.save -> standSaveState = state
        StandCommandKind.stock -> standStockState = state
        StandCommandKind.visibility -> standVisibilityState = state
    }
}

/**
 * Same connection test that sendStandCommand uses before sending.
 */
val LoginWebSocketService.standCanSave: Boolean
    get() = connectionState == LoginWebSocketService.ConnectionState.Connected && socketTask != null

fun LoginWebSocketService.loadStandItems() {
    // When offline, the error state is set only if no items are cached, so an existing list stays
    // on screen without an error.
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) {
        if (standItems.isEmpty()) {
            standItemsLoadState = StandListLoadState.Failed(
                "Keine Verbindung zum Server. Artikel lassen sich nur mit Verbindung speichern \u2013 bitte kurz warten und erneut versuchen.",
            )
        }
        return
    }
    // Loading is set before the request is encoded and sent; handleStandItems or
    // handleStandRequestError replace it later.
    standItemsLoadState = StandListLoadState.Loading
    val payload = encode(jsonOf("type" to "stand_items_list")) ?: return
    // A send error turns the state into Failed only if it is still Loading.
    sendText(payload)?.let { err ->
        if (standItemsLoadState is StandListLoadState.Loading) {
            standItemsLoadState = StandListLoadState.Failed("Artikel konnten nicht geladen werden.")
        }
        Log.w("LoginWebSocketService", "stand_items_list send error: $err")
    }
}

fun LoginWebSocketService.saveStandItem(
    draft: StandItemDraft,
    pageId: Int? = null,
    gridPosition: Int? = null,
    orderPoint: Int? = null,
    clientRef: String = UUID.randomUUID().toString(),
): Boolean {
    // Only non-null overrides are applied, each through copy, so the caller's draft object is not
    // changed.
    var updated = draft
    pageId?.let { updated = updated.copy(placePageId = it) }
    gridPosition?.let { updated = updated.copy(placeGridPosition = it) }
    orderPoint?.let { updated = updated.copy(orderPoint = it) }
    // The same clientRef goes into the payload and into the Working state, which lets the reply be
    // matched.
    return sendStandCommand(
        updated.payload(clientRef),
        clientRef,
        StandCommandKind.save,
    )
}

/**
 * Returns the first cached item with this id, or null.
 */
fun LoginWebSocketService.standItem(id: Int): StandItemModel? =
    standItems.firstOrNull { item -> item.itemId == id }

/**
 * Returns false when offline or when encoding fails; see sendStandCommand.
 */
fun LoginWebSocketService.changeStandStock(
    itemId: Int,
    mode: StandStockMode,
    quantity: Int?,
    clientRef: String = UUID.randomUUID().toString(),
): Boolean =
    sendStandCommand(
        JSONObject().apply {
            put("type", "stand_item_stock")
            put("client_ref", clientRef)
            put("item_id", itemId)
            put("mode", mode.rawValue)
            // A null quantity is sent as an explicit JSON null, because org.json's put with a null
            // value would remove the key instead.
            put("quantity", quantity ?: JSONObject.NULL)
        },
        clientRef,
        StandCommandKind.stock,
    )

/**
 * Returns the result of sendStandCommand, with the state tracked under the visibility kind.
 */
fun LoginWebSocketService.setStandItemActive(
    itemId: Int,
    active: Boolean,
    clientRef: String = UUID.randomUUID().toString(),
): Boolean =
    sendStandCommand(
        jsonOf(
            "type" to "stand_item_visibility",
            "client_ref" to clientRef,
            "item_id" to itemId,
            "active" to active,
        ),
        clientRef,
        StandCommandKind.visibility,
    )

/**
 * Resets unconditionally, even while a save is Working, unlike resetStandLayoutCommandState.
 */
fun LoginWebSocketService.resetStandSaveState() {
    standSaveState = StandCommandState.Idle
}

/**
 * Also unconditional, even while a stock change is Working.
 */
fun LoginWebSocketService.resetStandStockState() {
    standStockState = StandCommandState.Idle
}

/**
 * Also unconditional, even while a visibility change is Working.
 */
fun LoginWebSocketService.resetStandVisibilityState() {
    standVisibilityState = StandCommandState.Idle
}

/**
 * Shared send path for the three stand item commands.
 */
private fun LoginWebSocketService.sendStandCommand(
    payload: JSONObject,
    clientRef: String,
    kind: StandCommandKind,
): Boolean {
    // When offline, the kind's state becomes Failed with code STAND_OFFLINE and nothing is sent.
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) {
        setStandCommandState(
            kind,
            StandCommandState.Failed(
                "STAND_OFFLINE",
                "Keine Verbindung zum Server. Artikel lassen sich nur mit Verbindung speichern \u2013 bitte kurz warten und erneut versuchen.",
            ),
        )
        return false
    }
    // Encoding failure gives Failed with no code and StandLabel's default text.
    val socketPayload = encode(payload) ?: run {
        setStandCommandState(kind, StandCommandState.Failed(null, StandLabel.errorText(null)))
        return false
    }
    // The Working state records clientRef so replies and send errors can check that they belong to
    // this command.
    setStandCommandState(kind, StandCommandState.Working(clientRef))
    // The type is used only in the log line; "stand" is logged when it is missing.
    val type = string(payload, "type") ?: "stand"
    sendText(socketPayload)?.let { err ->
        val state = standCommandState(kind)
        // The state is downgraded only while it is still this command's Working state.
        if (state is StandCommandState.Working && state.clientRef == clientRef) {
            setStandCommandState(
                kind,
                StandCommandState.Failed(
                    "STAND_OFFLINE",
                    "Keine Verbindung zum Server. Artikel lassen sich nur mit Verbindung speichern \u2013 bitte kurz warten und erneut versuchen.",
                ),
            )
        }
        Log.w("LoginWebSocketService", "$type send error: $err")
    }
    // Returns true even after a send error; in that case the error is visible through the state
    // set above. false only means the command was not attempted.
    return true
}

/**
 * Returns the optional code and a text: message, then error, then StandLabel.errorText(code) when
 * both are blank.
 */
private fun standFailureText(json: JSONObject): Pair<String?, String> {
    val code = BonJSON.trimmedOrNil(value(json, "code"))
    val message =
        BonJSON.trimmedOrNil(value(json, "message"))
            ?: BonJSON.trimmedOrNil(value(json, "error"))
    return code to (message ?: StandLabel.errorText(code))
}

/**
 * Inserts or replaces one item, then re-sorts the list with sortedForList.
 */
private fun LoginWebSocketService.upsertStandItem(item: StandItemModel) {
    standItems =
        standItems
            .toMutableList()
            .apply {
                // Only the first item with the same itemId is replaced; an unknown id is appended.
                val index = indexOfFirst { it.itemId == item.itemId }
                if (index >= 0) {
                    set(index, item)
                } else {
                    add(item)
                }
            }.let(StandItemModel::sortedForList)
}

/**
 * A failed reply only sets the load state; the cached items stay.
 */
fun LoginWebSocketService.handleStandItems(json: JSONObject) {
    if (!BonJSON.boolVal(value(json, "ok"))) {
        standItemsLoadState =
            StandListLoadState.Failed(standFailureText(json).second)
        return
    }
    // A missing or blank role label keeps the previous one.
    standRoleLabel =
        BonJSON.trimmedOrNil(value(json, "role_label")) ?: standRoleLabel
    standItems =
        StandItemModel.parseList(value(json, "items"))
            .let(StandItemModel::sortedForList)
    standItemsLoadState = StandListLoadState.Loaded
    // Output points are replaced only when the key is present, so a reply without it keeps the
    // previous points.
    if (json.has("output_points")) {
        standOutputPoints = StandOutputPoint.parseList(value(json, "output_points"))
    }
}

/**
 * Applies the result of a save, stock or visibility command. Item data from any reply is applied,
 * but only the matching command's state is finished.
 */
fun LoginWebSocketService.handleStandCommandResult(json: JSONObject, kind: StandCommandKind) { // NOSONAR
    // Missing or blank client_ref is treated as null, which the match below accepts.
    val responseClientRef = BonJSON.trimmedOrNil(value(json, "client_ref"))
    val currentState = standCommandState(kind)
    // Null unless the kind's state is Working.
    val currentClientRef =
        (currentState as? StandCommandState.Working)?.clientRef
    // A reply without client_ref is taken to belong to the pending command.
    val matchesState = currentState is StandCommandState.Working &&
        (responseClientRef == null || responseClientRef == currentClientRef)
    // The failure path updates the state only when the reply matches; the reload below happens
    // either way.
    if (!BonJSON.boolVal(value(json, "ok"))) {
        val (code, message) = standFailureText(json)
        if (matchesState) {
            setStandCommandState(kind, StandCommandState.Failed(code, message))
        }
        // An unknown item means the local list is out of date, so the list is reloaded even for
        // replies belonging to another command.
        if (code == "STAND_ITEM_NOT_FOUND") {
            loadStandItems()
        }
        return
    }
    // A returned item is upserted whether or not the reply belongs to the current command.
    val item = StandItemModel.parse(value(json, "item"))
    item?.let(this::upsertStandItem)
    // Layout data is adopted only from the matching save result, and only while no layout command
    // is running.
    if (
        kind == StandCommandKind.save &&
        matchesState &&
        !standLayoutCommandState.isWorking
    ) {
        // The layout is read from the reply's "layout" field.
        val layout = StandLayout.parse(value(json, "layout"))
        if (layout != null) {
            standLayout = layout
            standRoleLabel = layout.roleLabel ?: standRoleLabel
            standLayoutState = StandListLoadState.Loaded
            adoptStandOutputPoints(layout, value(json, "layout"))
            // Raising the generation makes layout load replies that were requested before this
            // change count as stale in handleStandLayout.
            standLayoutGeneration++
        } else if (standLayout != null) {
            loadStandLayout()
        }
    }
    if (matchesState) {
        // The id comes from a positive item_id, else from the parsed item, else 0. Example:
        // item_id 0 with an item of id 7 gives 7.
        val id =
            BonJSON.intVal(value(json, "item_id")).takeIf { it > 0 }
                ?: item?.itemId ?: 0
        setStandCommandState(kind, StandCommandState.Succeeded(id, item))
    }
}

/**
 * Maps a request error to the state of the request named by target; each branch only replaces a
 * state that is still loading or working.
 */
fun LoginWebSocketService.handleStandRequestError(json: JSONObject, target: String) { // NOSONAR
    // Code and text come from standFailureText, which has the StandLabel fallback.
    val (code, message) = standFailureText(json)
    when (target) {
        "stand_items_list" -> {
            // A late error does not overwrite a list that has already loaded.
            if (standItemsLoadState is StandListLoadState.Loading) {
                standItemsLoadState = StandListLoadState.Failed(message)
            }
        }
        "stand_item_save" -> {
            if (standSaveState.isWorking()) {
                standSaveState = StandCommandState.Failed(code, message)
            }
        }
        "stand_item_stock" -> {
            if (standStockState.isWorking()) {
                standStockState = StandCommandState.Failed(code, message)
            }
        }
        "stand_item_visibility" -> {
            if (standVisibilityState.isWorking()) {
                standVisibilityState = StandCommandState.Failed(code, message)
            }
        }
        "stand_layout_get" -> {
            // The load marker is cleared even when the layout state is no longer Loading.
            standLayoutGetGeneration = null
            if (standLayoutState is StandListLoadState.Loading) {
                standLayoutState = StandListLoadState.Failed(message)
            }
        }
        else -> {
            // Other targets are read as layout actions; unknown ones are ignored. The failure
            // applies to a running command with the same action, without comparing client_ref.
            StandLayoutAction.from(target)?.let { action ->
                val state = standLayoutCommandState
                if (
                    state is StandLayoutCommandState.Working &&
                    state.action == action
                ) {
                    standLayoutCommandState =
                        StandLayoutCommandState.Failed(action, code, message)
                }
            }
        }
    }
}

/**
 * A Working state is kept so the running command's result can still be matched.
 */
fun LoginWebSocketService.resetStandLayoutCommandState() {
        if (!standLayoutCommandState.isWorking) {
            standLayoutCommandState = StandLayoutCommandState.Idle
        }
    }

    // --- Shared Helfer ---------------------------------------------------------

    /** Sendet einen Befehl und setzt den Arbeitszustand. Gibt false zurück, wenn keine
     *  Verbindung besteht oder der Befehl nicht kodiert werden konnte. Läuft bereits ein
     *  Befehl, zählt nur, ob es derselbe ist (gleiche client_ref). Scheitert das Senden
     *  selbst, wird der laufende Befehl als STAND_OFFLINE fehlgeschlagen markiert. */
    internal fun LoginWebSocketService.sendStandLayoutCommand(
        payload: JSONObject,
        action: StandLayoutAction,
        clientRef: String,
    ): Boolean {
        // While any layout command runs, nothing new is sent. The call returns true only for the
        // same clientRef (a repeat of that command) and false for a different one, and leaves the
        // state unchanged.
        val current = standLayoutCommandState
        if (current is StandLayoutCommandState.Working) return current.clientRef == clientRef
        // When offline, the state becomes Failed with STAND_OFFLINE before any Working state is
        // set.
        if (connectionState != LoginWebSocketService.ConnectionState.Connected ||
            socketTask == null) {
            standLayoutCommandState = StandLayoutCommandState.Failed(
                action = action,
                code = "STAND_OFFLINE",
                message = "Keine Verbindung zum Server. Das Layout lässt sich nur mit Verbindung ändern – bitte kurz warten und erneut versuchen.",
            )
            return false
        }
        // Encoding failure gives Failed with no code and StandLayoutLabel's default text.
        val text = encode(payload)
        if (text == null) {
            standLayoutCommandState = StandLayoutCommandState.Failed(action, null, StandLayoutLabel.errorText(null))
            return false
        }
        // Set before sending so the send-error check and the reply handlers can match clientRef.
        standLayoutCommandState = StandLayoutCommandState.Working(clientRef = clientRef, action = action)
        sendText(text)?.let {
            val s = standLayoutCommandState
            // The state is downgraded only if it is still this command's Working state.
            if (s is StandLayoutCommandState.Working && s.clientRef == clientRef) {
                standLayoutCommandState = StandLayoutCommandState.Failed(
                    action = action,
                    code = "STAND_OFFLINE",
                    message = "Keine Verbindung zum Server. Das Layout lässt sich nur mit Verbindung ändern – bitte kurz warten und erneut versuchen.",
                )
            }
            Log.w("LoginWebSocketService", "${action.rawValue} send error: $it")
        }
        // true even after a send error, which is reported through the Failed state above.
        return true
    }

    // --- Commands --------------------------------------------------------------

    fun LoginWebSocketService.deleteStandPage(pageId: Int, clientRef: String = UUID.randomUUID().toString()): Boolean {
        // The type string comes from the action, so the reply and error handlers can map it back
        // with StandLayoutAction.
        val payload = JSONObject().apply {
            put("type", StandLayoutAction.pageDelete.rawValue)
            put("client_ref", clientRef)
            put("page_id", pageId)
        }
        return sendStandLayoutCommand(payload, StandLayoutAction.pageDelete, clientRef)
    }

    fun LoginWebSocketService.reorderStandPages(pageIds: List<Int>, clientRef: String = UUID.randomUUID().toString()): Boolean {
        val payload = JSONObject().apply {
            put("type", StandLayoutAction.pagesReorder.rawValue)
            put("client_ref", clientRef)
            // Page ids are sent in the order given, which is the requested new order.
            put("page_ids", JSONArray().apply { pageIds.forEach { put(it) } })
        }
        return sendStandLayoutCommand(payload, StandLayoutAction.pagesReorder, clientRef)
    }

    /** Tauscht eine Seite im lokalen Layout mit der Seite, die `by` Positionen weiter liegt.
     *  Liefert false, wenn dort keine Seite ist. */
    fun LoginWebSocketService.moveStandPage(pageId: Int, by: Int): Boolean {
        // Without a cached layout or a known page the move is refused.
        val layout = standLayout ?: return false
        val from = layout.pages.indexOfFirst { it.pageId == pageId }
        if (from < 0) return false
        // Moves of zero and targets outside the page list return false before anything is sent.
        val to = from + by
        if (by == 0 || to < 0 || to >= layout.pages.size) return false
        // The two pages are swapped, not shifted: pages [10,20,30] with page 10 moved by 2 give
        // [30,20,10].
        val ids = layout.pages.map { it.pageId }.toMutableList()
        val moved = ids[from]
        ids[from] = ids[to]
        ids[to] = moved
        // Sent as a reorder with a fresh clientRef, so a layout command already running makes this
        // return false.
        return reorderStandPages(ids)
    }

    fun LoginWebSocketService.placeStandItem(
        itemId: Int,
        pageId: Int,
        gridPosition: Int,
        clientRef: String = UUID.randomUUID().toString(),
    ): Boolean {
        // Payload for placing an item at a grid position on a page.
        val payload = JSONObject().apply {
            put("type", StandLayoutAction.itemPlace.rawValue)
            put("client_ref", clientRef)
            put("item_id", itemId)
            put("page_id", pageId)
            put("grid_position", gridPosition)
        }
        return sendStandLayoutCommand(payload, StandLayoutAction.itemPlace, clientRef)
    }

    fun LoginWebSocketService.unplaceStandItem(
        itemId: Int,
        pageId: Int,
        clientRef: String = UUID.randomUUID().toString(),
    ): Boolean {
        // The payload names the page the item is removed from.
        val payload = JSONObject().apply {
            put("type", StandLayoutAction.itemUnplace.rawValue)
            put("client_ref", clientRef)
            put("item_id", itemId)
            put("page_id", pageId)
        }
        return sendStandLayoutCommand(payload, StandLayoutAction.itemUnplace, clientRef)
    }

    // --- Inbound: Layout & Ergebnisse ------------------------------------------

    private fun standLayoutFailureText(json: JSONObject): Pair<String?, String> {
        // Same as standFailureText, but the fallback text comes from StandLayoutLabel.
        val code = BonJSON.trimmedOrNil(value(json, "code"))
        val message = BonJSON.trimmedOrNil(value(json, "message"))
            ?: BonJSON.trimmedOrNil(value(json, "error"))
        return code to (message ?: StandLayoutLabel.errorText(code))
    }

    /**
     * stand_layout verarbeiten: eine erfolgreiche Antwort setzt das Layout; ein Fehler geht
     * nur an einen laufenden Ladezustand. Läuft gerade ein Befehl oder gehört die Antwort zu
     * einer veralteten Generation, bleibt das Layout unverändert; fehlt es ganz, wird neu
     * geladen, sofern kein Befehl läuft.
     */
    fun LoginWebSocketService.handleStandLayout(json: JSONObject) {
        // The generation recorded for the pending load is read and cleared first, so every reply
        // uses up the marker.
        val loadGeneration = standLayoutGetGeneration
        standLayoutGetGeneration = null

        // A failed load changes only a state that is still Loading; the cached layout stays.
        if (!BonJSON.boolVal(value(json, "ok"))) {
            if (standLayoutState is StandListLoadState.Loading) {
                val (_, text) = standLayoutFailureText(json)
                standLayoutState = StandListLoadState.Failed(text)
            }
            return
        }
        // Stale means the load was started under another generation. Example: a load started at
        // generation 4 whose reply arrives after a command result raised it to 5 is ignored. A
        // null marker never counts as stale.
        val staleGeneration = loadGeneration != null && loadGeneration != standLayoutGeneration
        if (staleGeneration || standLayoutCommandState.isWorking) {
            // A cached layout is kept and shown as loaded. With nothing cached, a new load starts
            // unless a command is running, whose result will bring a layout.
            if (standLayout != null) {
                standLayoutState = StandListLoadState.Loaded
            } else if (!standLayoutCommandState.isWorking) {
                loadStandLayout()
            }
            return
        }
        // The layout is parsed from the reply object itself, whereas command results carry it
        // under "layout".
        val layout = StandLayout.parse(json)
        if (layout != null) {
            standLayout = layout
            standRoleLabel = layout.roleLabel ?: standRoleLabel
            standLayoutState = StandListLoadState.Loaded
            adoptStandOutputPoints(layout, json)
        } else {
            // A reply marked ok whose layout cannot be parsed leaves the previous layout in place.
            standLayoutState = StandListLoadState.Failed("Layout konnte nicht gelesen werden.")
        }
    }

    /**
     * Befehls-Ergebnis: das mitgesendete Layout ersetzt das lokale, sofern das Ergebnis zum
     * laufenden Befehl gehört oder keiner läuft. Für den eigenen Befehl wird der Erfolg samt
     * Seite, Item und den nach "nicht platziert" verschobenen Items gemeldet.
     */
    fun LoginWebSocketService.handleStandLayoutResult(json: JSONObject, action: StandLayoutAction) {
        // Missing or blank client_ref is treated as null.
        val clientRef = BonJSON.trimmedOrNil(value(json, "client_ref"))
        // The reply belongs to the running command when the refs are equal, or when it has no ref
        // and the same action. This is stricter than the stand item match, which does not check
        // the action.
        val isOurs = standLayoutCommandState.let {
            it is StandLayoutCommandState.Working &&
                ((clientRef == null && it.action == action) || clientRef == it.clientRef)
        }
        // The failure path sets the state only for our own command; the reload below happens for
        // any failure.
        if (!BonJSON.boolVal(value(json, "ok"))) {
            val (code, text) = standLayoutFailureText(json)
            if (isOurs) {
                standLayoutCommandState = StandLayoutCommandState.Failed(action, code, text)
            }
            // Bei diesen Fehlern ist das lokale Layout veraltet, also neu laden.
            val stale = code?.uppercase() in setOf("STAND_PAGE_NOT_FOUND", "STAND_ITEM_NOT_FOUND",
                "STAND_INVALID_POSITION", "STAND_LAST_PAGE")
            // Codes showing that pages or items have moved (compared in upper case) and a missing
            // cached layout both trigger a reload.
            if (stale || standLayout == null) loadStandLayout()
            return
        }
        // Results of other commands may update the layout only while no command is running, so
        // they cannot overwrite a change in progress.
        if (isOurs || !standLayoutCommandState.isWorking) {
            // A missing or unparsable layout leaves the cached one as it is, but the command can
            // still be marked succeeded below.
            StandLayout.parse(value(json, "layout"))?.let {
                standLayout = it
                standLayoutState = StandListLoadState.Loaded
                // Noch ausstehende Ladeantworten gelten damit als veraltet.
                standLayoutGeneration += 1
                adoptStandOutputPoints(it, value(json, "layout"))
            }
            if (isOurs) {
                // Ids of items moved to "not placed"; non-positive values are dropped, and a
                // missing array gives an empty list.
                val movedToUnplaced = (value(json, "moved_to_unplaced") as? JSONArray)
                    ?.let { anyList(it) }?.map { BonJSON.intVal(it) }?.filter { it > 0 } ?: emptyList()
                // A page_id of 0 or a missing one is reported as null, and so is a missing
                // item_id.
                val commandPage = BonJSON.intVal(value(json, "page_id"))
                standLayoutCommandState = StandLayoutCommandState.Succeeded(
                    action = action,
                    pageId = if (commandPage > 0) commandPage else null,
                    itemId = BonJSON.intVal(value(json, "item_id")).let { if (it > 0) it else null },
                    movedToUnplaced = movedToUnplaced,
                )
            }
        }
    }
