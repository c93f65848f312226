package ch.dranera.taporder

import android.util.Log
import ch.dranera.taporder.core.jsonArrayOf
import ch.dranera.taporder.core.jsonOf
import ch.dranera.taporder.core.value
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

// =========================================================================
// Fehlerantwort auf eine Tisch-Anfrage
// =========================================================================
//
// Setzt den zum Ziel gehörenden Ladezustand auf «Failed», sofern er noch
// auf die Antwort wartet. Ohne Servertext wird aus dem Code ein Text gebaut.
fun LoginWebSocketService.handleTableRequestError(json: JSONObject, target: String) {
    val code = BonJSON.trimmedOrNil(value(json, "code")) ?: ""
    val message = BonJSON.trimmedOrNil(value(json, "message"))
        ?: BonJSON.trimmedOrNil(value(json, "error"))
        ?: if (code.isEmpty()) "Anfrage wurde vom Server abgewiesen." else TableTabsLabel.errorText(code)
    // Each branch overwrites only a state that is still waiting, so a late error never replaces a
    // result already shown. Unknown targets are ignored.
    when (target) {
        "mark_paid_table" -> if (tablePaymentState is TablePaymentState.Pending) {
            // A missing code is stored as null rather than as an empty string.
            tablePaymentState = TablePaymentState.Failed(code.ifEmpty { null }, message)
        }
        "payment_claim_table" -> if (tableClaimState is PaymentCommandState.Working) {
            // Forget the pending claim so a later reply is not matched to it.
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
    // Non-positive ids are rejected without touching any state.
    if (orderId <= 0) return false
    val ref = UUID.randomUUID().toString()
    val payload = jsonOf(
        "type" to "cancel_order",
        "client_ref" to ref,
        "order_id" to orderId
    )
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
    // Working is set before sending and is reset here only when the send itself fails.
    stornoState = PaymentCommandState.Working
    val ref = UUID.randomUUID().toString()
    val payload = jsonOf(
        "type" to "storno_order",
        "client_ref" to ref,
        "order_id" to orderId
    )
    // An empty reason is omitted rather than sent as an empty field.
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
    if (orderId <= 0 || items.isEmpty()) return false
    editOrderState = PaymentCommandState.Working
    // Clear the previous rejection so it does not show for this new attempt.
    itemNotAllowed = null
    val arr = jsonArrayOf(items.map { orderItemPayloadDict(it) })
    val payload = jsonOf(
        "type"       to "update_order_items",
        "client_ref" to UUID.randomUUID().toString(),
        "order_id"   to orderId,
        "price"      to price,
        "items"      to arr
    )
    if (!notes.isNullOrEmpty()) payload.put("notes", notes)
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
    val hintKey = key.trim()
    if (hintKey.isEmpty()) return
    val payload = jsonOf(
        "type" to "ack_app_hint",
        "hint_key" to hintKey,
        "client_ref" to UUID.randomUUID().toString()
    )
    val trimmedAnswer = answer?.trim()
    // Blank answers are left out; others are trimmed and capped at 100 characters.
    if (!trimmedAnswer.isNullOrEmpty()) payload.put("answer", trimmedAnswer.take(100))
    // Order id and level are sent only when positive.
    if (orderId != null && orderId > 0) payload.put("order_id", orderId)
    if (level != null && level > 0) payload.put("level", level)
    // Without a usable socket, the acknowledgement is parked via persistOrder instead of being
    // lost.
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
    // The flag is set regardless of whether the acknowledgement is sent or parked.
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
    if (orderId <= 0) return false
    val payload = jsonOf(
        "type" to "payment_takeover_request",
        "client_ref" to UUID.randomUUID().toString(),
        "order_id" to orderId,
        "event_id" to eventId
    )
    if (!tableId.isNullOrEmpty()) payload.put("table_id", tableId)
    if (!reason.isNullOrEmpty()) payload.put("reason", reason)
    takeoverRequestState = PaymentCommandState.Working
    takeoverRequestedOrderId = orderId
    return sendPaymentCommand(payload)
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
    if (orderId <= 0) return null
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) return null
    // The map key is exactly this uppercase string. The result handler finds the waiter only if
    // the echoed client_ref equals it after trimming.
    val ref = UUID.randomUUID().toString().uppercase()
    val payload = jsonOf(
        "type" to "order_payment_status",
        "order_id" to orderId,
        "client_ref" to ref
    )
    val text = encode(payload) ?: return null
    val deferred = CompletableDeferred<Boolean?>()
    // Register the waiter before sending, so a reply that arrives quickly already finds its entry.
    pendingPaymentStatusChecks[ref] = deferred
    return try {
        val err = sendText(text)
        if (err != null) {
            Log.w("LoginWebSocketService", "order_payment_status send error: $err")
            null
        } else withTimeoutOrNull(timeoutMillis) { deferred.await() }
    } finally {
        // Runs on every exit: send error, timeout, success or cancellation. A reply that arrives
        // afterwards finds no entry and is dropped.
        pendingPaymentStatusChecks.remove(ref)
    }
}

/** `order_payment_status_result` einspielen. */
fun LoginWebSocketService.handleOrderPaymentStatusResult(json: JSONObject) {
    val ref = BonJSON.trimmedOrNil(value(json, "client_ref")) ?: return
    // Removing before completing means a second result with the same ref is ignored.
    val deferred = pendingPaymentStatusChecks.remove(ref) ?: return
    // Nur bei ok=true zählt `paid`, sonst null.
    deferred.complete(if (value(json, "ok") == true) LoginWebSocketService.numberBool(value(json, "paid")) else null)
}
