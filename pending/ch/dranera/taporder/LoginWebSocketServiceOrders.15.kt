package ch.dranera.taporder

import ch.dranera.taporder.core.jsonArrayOf
import ch.dranera.taporder.core.jsonOf
import ch.dranera.taporder.core.value
import java.util.UUID
import kotlin.math.max
import org.json.JSONObject

// Wallet helpers for LoginWebSocketService: flush, quote, lookup, history, create and topup handling.
internal fun LoginWebSocketService.flushPendingWalletTopups(fromLogin: Boolean) {
    val sessionEventId = walletSessionEventId
    if (sessionEventId <= 0) return
    if (connectionState != LoginWebSocketService.ConnectionState.Connected) return

    // A login flush and a sidebar flush are gated by different flags.
    val topupAllowed = if (fromLogin) loginWalletTopupAllowed else walletSidebarAvailable
    if (!topupAllowed) return

    for (pending in pendingWalletTopups) {
        // Entries with eventId 0 are sent in any session; entries from another event wait.
        if (pending.eventId != sessionEventId && pending.eventId != 0) continue
        // Rejected entries stay listed for display but are never resent.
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
        val rounded = WalletRedemptionDraft.roundTo005(amount)
        // After rounding, amounts of 0.001 or less are left out.
        if (rounded > 0.001) payload.put("amount", rounded)
    }
    if (orderId > 0) payload.put("order_id", orderId)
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
        // Only the first 10 redemptions are sent.
        payload.put("bon_redemptions", jsonArrayOf(BonRedemptionDraft.payload(bonRedemptions.take(10))))
    }

    // Set before sending so the failure callback and the result handler can match this ref.
    pendingWalletQuoteRef = ref
    walletQuoteState = WalletQuoteState.Loading
    val sent = sendWalletMessage(payload) {
        // Fails only if this is still the latest quote, so a later quote's state is not
        // overwritten.
        if (pendingWalletQuoteRef == ref) {
            pendingWalletQuoteRef = null
            walletQuoteState = WalletQuoteState.Failed(
                "WALLET_OFFLINE",
                "Keine Verbindung. Wertkarten können nur online gelesen, aufgeladen und eingelöst werden."
            )
        }
    }
    // A message that could not be sent gets the same offline failure as the callback.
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
    val awaited = pendingWalletLookupRef ?: return
    val responseRef = value(json, "client_ref") as? String
    // A response without client_ref is accepted; one with a different ref is ignored.
    if (responseRef != null && responseRef != awaited) return

    pendingWalletLookupRef = null
    walletLookupCodeInFlight = null
    val ok = value(json, "ok") == true
    val card = if (ok) WalletCardModel.parse(value(json, "card"), value(json, "can_topup")) else null
    if (card != null) {
        val settings = WalletTopupSettings.parse(
            value(json, "settings"),
            eventSettings?.walletTopupSettings ?: WalletTopupSettings()
        )
        walletLookupState = WalletLookupState.Ready(
            WalletLookupResult(
                card = card.copy(),
                history = emptyList(),
                settings = settings
            )
        )
        return
    }

    // ok without a readable card is reported as WALLET_NOT_FOUND; a failure without a code keeps a
    // null code.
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
    walletHistoryState = WalletHistoryState.Loaded(
        code = WalletPayload.normalizeCode(value(json, "code") as? String ?: "") ?: "",
        transactions = WalletTransactionModel.parseList(
            value(json, "items") ?: value(json, "transactions") ?: value(json, "history") ?: value(json, "recent")
        )
    )
}

internal fun LoginWebSocketService.handleWalletCreateResult(json: JSONObject) {
    val awaited = pendingWalletCreateRef ?: return
    val responseRef = value(json, "client_ref") as? String
    if (responseRef != null && responseRef != awaited) return

    pendingWalletCreateRef = null
    if (value(json, "ok") == true) {
        val card = WalletCardModel.parse(value(json, "card"))
        if (card != null) {
            walletCreateState = WalletCreateState.Succeeded(card)
            return
        }
    }

    // An ok response without a readable card also lands here, possibly with a null code.
    val code = BonJSON.trimmedOrNil(value(json, "code"))
    walletCreateState = WalletCreateState.Failed(code = code, message = walletErrorText(json, code))
}

internal fun LoginWebSocketService.handleWalletTopupResult(json: JSONObject) {
    // Without a client_ref no pending entry can be matched, so the result is ignored.
    val ref = BonJSON.trimmedOrNil(value(json, "client_ref")) ?: return
    walletTopupsInFlight.remove(ref)
    val pending = pendingWalletTopups.firstOrNull { it.clientRef == ref }
    // Only the topup the UI is waiting on updates walletTopupState; background resends change only
    // the pending list.
    val isForeground = activeWalletTopupRef == ref
    val ok = value(json, "ok") == true

    if (ok) {
        val outcome = WalletTopupOutcome.parse(json, ref)
        removePendingWalletTopup(ref)
        val paymentIntentId = pending?.paymentIntentId
        // A card topup's payment intent is reported with the server transaction id; a non-positive
        // id is sent as null.
        if (pending?.paymentMethod == "card" && !paymentIntentId.isNullOrEmpty()) {
            StripeTapToPayService.shared.reportWalletTopupCardReference(
                transactionId = outcome.txId.takeIf { it > 0 },
                clientRef = ref,
                paymentIntentId = paymentIntentId,
                failed = false
            )
        }
        if (isForeground) {
            walletTopupState = WalletTopupState.Succeeded(outcome)
        }
        return
    }

    val code = BonJSON.trimmedOrNil(value(json, "code"))
    val message = walletErrorText(json, code)

    // A duplicate means the server already booked this topup, so it counts as success and the
    // pending entry is dropped.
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
    // Definite codes end the entry. In the foreground it is removed; in the background it stays,
    // marked with rejectedCode, so the flush loop skips it and the notice stays visible.
    if (rejectAfterPayment) {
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
        if (pending?.paymentMethod == "card") {
            val paymentIntentId = pending.paymentIntentId
            if (!paymentIntentId.isNullOrEmpty()) {
                StripeTapToPayService.shared.reportWalletTopupCardReference(null, ref, paymentIntentId, failed = true)
            }
        }
    } else {
        // Any other failure keeps the entry with its error so a later flush resends it.
        updatePendingWalletTopup(ref) { it.copy(lastError = message) }
    }

    if (isForeground) {
        // The paid-amount note is added only when the pending entry is still known.
        val finalMessage = if (rejectAfterPayment && pending != null) {
            message + "\n\n" + WalletLabel.topupRejectedAfterPayment(pending.paymentMethod, pending.amount)
        } else {
            message
        }
        walletTopupState = WalletTopupState.Failed(
            clientRef = ref,
            code = code,
            message = finalMessage,
            retryable = !rejectAfterPayment
        )
    }
}
