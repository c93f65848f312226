package ch.dranera.taporder

import android.util.Log
import ch.dranera.taporder.core.array
import ch.dranera.taporder.core.dicts
import ch.dranera.taporder.core.jsonArrayOf
import ch.dranera.taporder.core.jsonOf
import ch.dranera.taporder.core.string
import ch.dranera.taporder.core.value
import java.util.UUID
import org.json.JSONObject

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
    val body = jsonOf(
        "type" to "mark_paid",
        "client_ref" to UUID.randomUUID().toString(),
        "event_id" to eventId,
        "table_id" to tableId,
        "tip" to maxOf(0.0, tip)
    )
    if (orderId > 0) body.put("order_id", orderId)
    paymentMethod?.takeIf { it.isNotEmpty() }?.let { body.put("payment_method", it) }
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
    if (walletSet.isNotEmpty()) {
        body.put("wallet_redemptions", jsonArrayOf(WalletRedemptionDraft.payload(walletSet)))
    }
    // Result fields from the previous attempt are cleared so they cannot be read as results of
    // this one.
    markPaidFailureCode = null
    lastMarkPaidBonSummary = null
    lastMarkPaidWalletSummary = null
    markPaidWalletFailure = null
    lastMarkPaidWasAlreadyPaid = false
    // This is set before the checks below, so it reflects this attempt even when one of them
    // returns early.
    markPaidCarriesRedemptions = bonRedemptions.isNotEmpty() || walletSet.isNotEmpty()

    fun walletOrderError(): String = "Keine Verbindung. Wertkarten können nur online gelesen, aufgeladen und eingelöst werden."

    // Wallet checks run before bon checks, so with both present a wallet failure code wins.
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

    if (bonRedemptions.isNotEmpty()) {
        if (orderId <= 0) {
            markPaidFailureCode = "BON_ORDER_REQUIRED"
            markPaidState = MarkPaidState.Failed(PaymentMethodLabel.bonErrorFallback("BON_ORDER_REQUIRED"))
            return
        }
        if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) {
            // Unlike the wallet offline case, a bon offline failure carries no code.
            markPaidFailureCode = null
            markPaidState = MarkPaidState.Failed(bonOrderError())
            return
        }
    }
    // Only payments without bons or wallet redemptions get here; they are stored for later and
    // shown as Pending.
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) {
        // Offline: nur Zahlungen ohne Bons/Wertkarten erreichen diese Stelle und werden gepuffert.
        persistOrder(body)
        markPaidState = MarkPaidState.Pending
        return
    }

    markPaidState = MarkPaidState.Pending
    val payload = encode(body)
    if (payload == null) {
        markPaidState = MarkPaidState.Failed("Bezahlung konnte nicht gesendet werden.")
        return
    }
    // Only plain payments may be stored when the send fails; redemptions must fail visibly
    // instead.
    val allowOfflineBonQueue = bonRedemptions.isEmpty() && walletSet.isEmpty()
    val err = sendText(payload)
    if (err != null) {
        if (allowOfflineBonQueue) {
            persistOrder(body)
            Log.w("LoginWebSocketService", "markOrderPaid send error → queued: $err")
        } else {
            // With both kinds present, the wallet error text and code take precedence.
            markPaidFailureCode = if (walletSet.isNotEmpty()) "WALLET_OFFLINE" else null
            markPaidState = MarkPaidState.Failed(if (walletSet.isNotEmpty()) walletOrderError() else bonOrderError())
            Log.w("LoginWebSocketService", "markOrderPaid send error (Bons/Wertkarte, nicht gepuffert): $err")
        }
    }
}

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
    if (redemptions.isEmpty()) {
        pendingBonQuoteRef = null
        bonQuoteState = BonQuoteState.Idle
        return false
    }
    // Without an order id and without items there is nothing to check.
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
    // The ref is stored before sending so a fast reply can already match it in
    // handleBonQuoteResult.
    pendingBonQuoteRef = ref
    bonQuoteState = BonQuoteState.Loading
    val err = sendText(encoded)
    // Fails only if the ref is still ours, since a reply handled during sendText may already have
    // cleared or replaced it.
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

internal fun LoginWebSocketService.handleBonQuoteResult(json: JSONObject) {
    // Without a pending quote, late or repeated replies are dropped.
    val pending = pendingBonQuoteRef ?: return
    val echoed = string(json, "client_ref")
    // A reply without client_ref is still accepted as the answer to the pending quote.
    if (echoed != null && echoed != pending) return          // Antwort auf eine andere Anfrage ignorieren
    pendingBonQuoteRef = null
    if (value(json, "ok") == true) {
        bonQuoteState = BonQuoteState.Ready(BonQuote.parse(json))
    } else {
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
    val current = eventSettings ?: return
    val updates = dicts(array(json, "bons"))
    if (updates.isEmpty()) return
    // Work on a copy; eventSettings is replaced only once something changed.
    val bons = current.bons.toMutableList()
    var changed = false
    for (update in updates) {
        val id = BonJSON.intVal(value(update, "id"))
        // Updates with a non-positive or unknown id are skipped; this handler never adds bons.
        if (id <= 0) continue
        val index = bons.indexOfFirst { it.id == id }
        if (index < 0) continue
        var next = bons[index]
        if (update.has("quantity_used")) {
            // A negative quantity_used is stored as 0.
            next = next.copy(quantityUsed = maxOf(0, BonJSON.intVal(value(update, "quantity_used"))))
            changed = true
        }
        if (update.has("quantity_total")) {
            next = next.copy(quantityTotal = BonJSON.optInt(value(update, "quantity_total"))?.takeIf { it > 0 })
            changed = true
        }
        bons[index] = next
    }
    if (changed) {
        eventSettings = current.copy(bons = bons)
    }
}
