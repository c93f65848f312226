package ch.dranera.taporder

import ch.dranera.taporder.core.array
import ch.dranera.taporder.core.dict
import ch.dranera.taporder.core.dicts
import ch.dranera.taporder.core.string
import ch.dranera.taporder.core.value
import java.util.Date
import org.json.JSONObject

// Extension functions on LoginWebSocketService for paid-order broadcasts,
// payment session parsing, and the replies to payment claim and progress requests.
fun LoginWebSocketService.handleOrderPaidBroadcast(json: JSONObject) {
    // A missing or non-numeric order_id becomes 0 and returns at the next check, so the table gate
    // is left untouched as well.
    val orderId = (LoginWebSocketService.numberInt(json.value("order_id")) ?: 0)

    if (orderId <= 0) return

    val orderIndex = orders.indexOfFirst { it.id == orderId }

    // An order missing from the local list is skipped, but the gate below is still cleared for its
    // id.
    if (orderIndex >= 0) {
        val current = orders[orderIndex]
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

        // The paid snapshot carries over only the accumulated tip; split, step, redemption and
        // claim data of the running session are dropped.
        val paidSnap = OrderPaymentSession(
            state = OrderPaymentSession.State.paid,
            accumulatedTip = current.payment.accumulatedTip,
        )

        // Every item is marked fully paid from its own quantity, e.g. quantity 3 gives
        // paidQuantity 3, whatever partial amounts were booked before.
        val fullyPaidItems = current.items.map {
            it.copy(paidQuantity = it.quantity)
        }

        // newOrder was built without payment, so the paid snapshot is set here.
        val newOrder2 = newOrder.copy(items = fullyPaidItems, payment = paidSnap)

        // An empty or missing bons list keeps the local bons, so this broadcast can never clear
        // them.
        val broadcastBons = OrderBonInfo.parseList(json.value("bons"))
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

        // Orders is copied, changed and reassigned, so it gets a new list instance instead of
        // being changed in place.
        val newOrders = orders.toMutableList()
        newOrders[orderIndex] = newOrder3
        orders = newOrders
    }

    // Gate: nur clearen wenn es die aktuell-angezeigte Rechnung war.
    val g = tableGate ?: return

    // The table id is kept; only the unpaid order is removed from the gate.
    if (g.unpaidOrder?.id == orderId) {
        tableGate = TableGateResult(tableId = g.tableId, unpaidOrder = null)
    }
}

// Parst den Zahlvorgang aus einem Session-Objekt des Servers.

fun LoginWebSocketService.parsePaymentSession(dict: JSONObject): OrderPaymentSession {
    // Strings must parse as whole numbers: "2.5" gives 0, while the number 2.5 gives 2.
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

    val state = OrderPaymentSession.State.fromServerValue(dict.string("payment_state"))
    val accumulatedTip = doubleVal(dict.value("accumulated_tip"))
    val splitMode = emptyToNull(dict.string("split_mode"))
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
    val claimedByDeviceId = claimedBy?.toInt()
    val claimedByName = emptyToNull(dict.string("claimed_by_name"))
    val claimedAt = parseISODate(dict.value("claimed_at"))
    val claimAgeSeconds = (dict.value("claim_age_seconds") as? Number)?.toInt()
    // A value that is not a Boolean also counts as stale.
    val claimIsStale = dict.value("claim_is_stale") as? Boolean ?: true
    return OrderPaymentSession(
        state = state,
        accumulatedTip = accumulatedTip,
        splitMode = splitMode,
        splitPaidPersons = splitPaidPersons,
        splitTotalPersons = splitTotalPersons,
        paymentStep = step,
        paymentMethodPending = paymentMethodPending,
        bonRedemptions = bonRedemptions,
        walletRedemptions = WalletRedemptionDraft.parseList(dict.value("wallet_redemptions")),
        paymentParts = paymentParts,
        claimedByDeviceId = claimedByDeviceId,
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
    // A missing paid_items array returns before the order id is checked.
    if (orderId <= 0) return

    val quantityByItemId = mutableMapOf<Int, Int>()

    for (pi in paidItems) {
        val itemId = LoginWebSocketService.numberInt(pi.value("order_item_id")) ?: 0
        val paidQty = LoginWebSocketService.numberInt(pi.value("paid_quantity")) ?: 0
        // Entries without a positive item id are skipped, a later duplicate overwrites an earlier
        // one, and a missing paid_quantity writes 0.
        if (itemId > 0) quantityByItemId[itemId] = paidQty
    }

    val orderIdx = orders.indexOfFirst { it.id == orderId }

    if (orderIdx < 0) return

    val newOrders = orders.toMutableList()
    val current = newOrders[orderIdx]

    val newItems = current.items.map { item ->
        val paidQty = quantityByItemId[item.id] ?: return@map item
        item.copy(paidQuantity = paidQty)
    }

    newOrders[orderIdx] = current.withItems(newItems)
    orders = newOrders
}

// Verarbeitet die Antwort auf den Zahlung-uebernehmen-Command.

fun LoginWebSocketService.handlePaymentClaimResult(json: JSONObject) {
    // Only a JSON true counts as success; "true" or 1 are handled as failure.
    val ok = json.value("ok") == true
    val session = json.dict("session")

    if (ok && session != null) {
        // Without an order_id the session id becomes 0 and applyPaidQuantities changes no order.
        val sessionOrderId = LoginWebSocketService.numberInt(session.value("order_id")) ?: 0
        paymentSessionOrderId = sessionOrderId
        paymentSession = parsePaymentSession(session)
        applyPaidQuantities(session, sessionOrderId)
        // A successful claim clears the lock; the progress reply leaves paymentLock as it is.
        paymentLock = null
        paymentCommandState = PaymentCommandState.Ok
        return
    }

    val error = json.string("error")?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?: "Zahlung konnte nicht uebernommen werden."

    // The lock uses the order id of the current session, not an id from this reply. Other error
    // codes keep any existing lock.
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
