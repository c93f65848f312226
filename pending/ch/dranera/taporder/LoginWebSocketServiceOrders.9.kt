package ch.dranera.taporder

import ch.dranera.taporder.core.string
import ch.dranera.taporder.core.value
import java.util.Date
import org.json.JSONObject

private fun LoginWebSocketService.noteItemNotAllowed(json: JSONObject, fallbackMessage: String) {
    val serverMessage = string(json, "error")?.trim()
    // A missing or non-numeric item_id becomes 0.
    val itemId = LoginWebSocketService.numberInt(json.value("item_id")) ?: 0
    val itemName = string(json, "item_name") ?: "Artikel"
    itemNotAllowed = ItemNotAllowedInfo(
        itemId = itemId,
        itemName = itemName,
        message = serverMessage?.takeIf { it.isNotEmpty() } ?: fallbackMessage
    )
    // The menu is refreshed only when an event id is known. activeUser takes precedence over
    // scannedUser.
    val eventId = (activeUser ?: scannedUser)?.eventId ?: 0
    if (eventId > 0) refreshMenuInBackground(eventId)
}


internal fun LoginWebSocketService.handleMarkPaidResult(json: JSONObject) {
    val ok = json.value("ok") == true
    val code = BonJSON.trimmedOrNil(json.value("code"))
    var message = string(json, "error")?.trim()
    val detailMessage = string(json, "message")?.trim()
    // PAYMENT_METHOD_REQUIRED takes the bon fallback text even though it has no BON_ prefix.
    val hasBonCode = (code ?: "").startsWith("BON_") || code == "PAYMENT_METHOD_REQUIRED"
    val hasWalletCode = (code ?: "").startsWith("WALLET_")
    // A non-empty "message" overrides "error". The code-based fallback is used only when both are
    // empty, and a WALLET_ code is checked before a bon code.
    if (detailMessage?.isNotEmpty() == true) message = detailMessage
    else if (message.isNullOrEmpty()) {
        message = when {
            hasWalletCode && code != null -> PaymentMethodLabel.walletErrorFallback(code)
            hasBonCode && code != null -> PaymentMethodLabel.bonErrorFallback(code)
            else -> null
        }
    }

    val ref = string(json, "client_ref")
    // A client_ref found in flushedRefs belongs to an offline payment being replayed. Its result
    // only goes into offlineSyncReport, and the early return leaves the live mark-paid state
    // untouched.
    val flushed = if (ref != null) flushedRefs[ref] else null
    if (ref != null && flushed != null) {
        flushedRefs.remove(ref)
        offlineSyncReport = offlineSyncReport + OfflineSyncItem(
            ref = ref,
            kind = flushed.kind,
            tableDisplay = flushed.tableDisplay,
            price = flushed.price,
            ok = ok,
            detail = if (ok) null else (message?.takeIf { it.isNotEmpty() } ?: "Zahlung wurde abgelehnt.")
        )
        return
    }

    if (ok) {
        markPaidFailureCode = null
        val bons = OrderBonInfo.parseList(json.value("bons"))
        val bonAmount = BonJSON.doubleVal(json.value("bon_amount"))
        // A 0.001 threshold absorbs floating-point residue. For example, a bon_amount of 0.0004
        // with an empty bons list counts as no bon payment.
        if (bons.isNotEmpty() || bonAmount > 0.001) {
            lastMarkPaidBonSummary = MarkPaidBonSummary(
                orderId = BonJSON.intVal(json.value("order_id")),
                amount = bonAmount,
                restAmount = maxOf(0.0, BonJSON.optDouble(json.value("rest_amount")) ?: 0.0),
                bons = bons
            )
            // Set bonsTotal + bons on the matching order.
            val orderId = BonJSON.intVal(json.value("order_id"))
            if (orderId > 0) {
                val idx = orders.indexOfFirst { it.id == orderId }
                if (idx >= 0) {
                    // orders is always reassigned to a modified copy and never mutated in place.
                    orders = orders.toMutableList().also { list ->
                        list[idx] = list[idx].copy(bonsTotal = bonAmount, bons = bons)
                            // Persist the payment method onto the order
                            // when the server sends one.
                            .let { updated ->
                                val pm = BonJSON.trimmedOrNil(json.value("payment_method"))
                                if (pm != null) updated.copy(paymentMethod = pm) else updated
                            }
                    }
                }
            }
        } else {
            // The bon summary is cleared so a summary from an earlier payment is not shown for
            // this one.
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
        if (walletAmount > 0.001) {
            val orderId = BonJSON.intVal(json.value("order_id"))
            val walletShortCode = BonJSON.trimmedOrNil(json.value("wallet_code_short"))
            lastMarkPaidWalletSummary = WalletMarkPaidSummary(
                orderId = orderId,
                amount = walletAmount,
                walletShortCode = walletShortCode,
                walletBalance = BonJSON.optDouble(json.value("wallet_balance"))
            )
            if (orderId > 0) {
                val idx = orders.indexOfFirst { it.id == orderId }
                if (idx >= 0) {
                    orders = orders.toMutableList().also { list ->
                        val current = list[idx]
                        var updated = current.copy(walletAmount = walletAmount)
                        if (walletShortCode != null) {
                            updated = updated.copy(walletUniqueId = walletShortCode)
                        }
                        // payment_method is applied here and in the bon branch. When both run, the
                        // wallet branch applies it again to the already updated order.
                        val pm = BonJSON.trimmedOrNil(json.value("payment_method"))
                        if (pm != null) {
                            updated = updated.copy(paymentMethod = pm)
                        }
                        list[idx] = updated
                    }
                }
            }
        } else {
            // The wallet summary is cleared for the same reason when no wallet amount above the
            // threshold is reported.
            lastMarkPaidWalletSummary = null
        }
        // Persist the split roll-up when the response carries it,
        // matching the order by id.
        val paymentDetails = OrderPaymentDetails.parse(json.value("payment_details"))
        if (paymentDetails != null) {
            val orderId = BonJSON.intVal(json.value("order_id"))
            val idx = if (orderId > 0) orders.indexOfFirst { it.id == orderId } else -1
            if (idx >= 0) {
                orders = orders.toMutableList().also { list ->
                    list[idx] = list[idx].copy(paymentDetails = paymentDetails)
                }
            }
        }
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
            // markPaidCarriesRedemptions is reset in every branch, so the flag applies to a single
            // response only.
            markPaidCarriesRedemptions = false
            markPaidFailureCode = code
            val fallback = "Bezahlung konnte nicht gespeichert werden."
            val displayMessage = message?.takeIf { it.isNotEmpty() } ?: fallback
            // Wallet failure details are parsed only for WALLET_ codes, where code is never null.
            markPaidWalletFailure = if (hasWalletCode) WalletFailureInfo.parse(json, code ?: "", displayMessage) else null
            markPaidState = MarkPaidState.Failed(displayMessage)
        }
    }
}

internal fun LoginWebSocketService.handleCancelOrderResult(json: JSONObject) {
    val ok = json.value("ok") == true
    val deleted = json.value("deleted") == true
    // Success needs both flags. ok without deleted is still reported as a problem.
    if (ok && deleted) {
        cancelOrderProblem = null
        return
    }
    val raw = string(json, "reason") ?: string(json, "error")
    // The known server reasons are replaced with full sentences. Any other text is shown
    // unchanged.
    val reason = when (raw) {
        "trinkgeld erfasst" -> "Es wurde bereits Trinkgeld erfasst."
        "bereits teilweise bezahlt" -> "Es wurde bereits ein Teil kassiert."
        "zubereitung bereits begonnen" -> "Die Ausgabe hat mit der Zubereitung begonnen."
        // This case applies when the server sends neither "reason" nor "error".
        null -> "Unbekannter Grund."
        else -> raw
    }
    cancelOrderProblem =
        "Die Bestellung konnte nicht zurückgenommen werden: $reason\n\n" +
            "Sie bleibt offen und der Tisch gesperrt, bis sie abgeschlossen wird."
}

internal fun LoginWebSocketService.handleOrderCancelled(json: JSONObject) {
    val orderId = LoginWebSocketService.numberInt(json.value("order_id")) ?: 0
    if (orderId > 0) {
        // filterNot removes every order with this id. The payment session is dropped only when it
        // is bound to that order.
        orders = orders.filterNot { it.id == orderId }
        if (paymentSessionOrderId == orderId) {
            paymentSession = null
            paymentSessionOrderId = 0
        }
    }
}

internal fun LoginWebSocketService.handleOrderStornoed(json: JSONObject) {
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
                    list[idx] = list[idx].copy(bonsTotal = BonJSON.doubleVal(json.value("bon_amount")))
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
    // The session is cleared even when the order is not in the local list.
    if (paymentSessionOrderId == orderId) {
        paymentSession = null
        paymentSessionOrderId = 0
    }
    // Beobachter über die Stornierung informieren.
    if (orderId > 0) lastStornoedOrderId = orderId
}
