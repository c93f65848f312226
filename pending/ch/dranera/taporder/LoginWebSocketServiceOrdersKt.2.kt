package ch.dranera.taporder

import ch.dranera.taporder.core.array
import ch.dranera.taporder.core.dict
import ch.dranera.taporder.core.dicts
import ch.dranera.taporder.core.string
import ch.dranera.taporder.core.value
import java.util.Date
import org.json.JSONObject

/**
 * Turns an "orders" reply into ServerOrderModel values and resolves any pending table gate. The
 * list is replaced only when "ok" is true and "orders" is an array. Otherwise the load state
 * becomes Failed and the previous orders stay as they were.
 */
fun LoginWebSocketService.handleOrdersList(json: JSONObject) {
    fun parseDate(value: Any?) = parseIsoDate(value)

    // Tolerante Zahlen-Parser: Zahl oder numerischer String, sonst 0.
    fun intVal(value: Any?): Int = when (value) {
        is Int -> value
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: 0
        else -> 0
    }

    // Numeric strings such as "12.50" are accepted. Anything else, including null, becomes 0.0, so
    // one bad price does not stop the whole list from loading.
    fun doubleVal(value: Any?): Double = when (value) {
        is Double -> value
        is Number -> value.toDouble()
        is String -> value.toDoubleOrNull() ?: 0.0
        else -> 0.0
    }

    // Makes an empty string and a missing field look the same to callers.
    fun emptyToNull(s: String?): String? = s?.ifEmpty { null }

    // Only a JSON boolean true counts. The string "true" or the number 1 leads to the failure
    // branch.
    val ok = json.value("ok") == true
    val rawOrders = json.array("orders")?.dicts()
    if (ok && rawOrders != null) {
        val parsed = rawOrders.map { o ->
            val paymentDetails = OrderPaymentDetails.parse(o.value("payment_details"))
            // The wallet object is optional. Without it, the wallet fields become null or false,
            // and walletCodeShort falls back to the top-level wallet_code_short.
            val wallet = o.dict("wallet")
            // Fields read with "as? Number" (employeeId, ageSeconds, orderPoint, claim ids) stay
            // null for numeric strings, unlike the intVal fields, which fall back to 0. Fixed
            // fallbacks also apply: status "open", item name "Artikel", and a claim counts as
            // stale unless the server sends a boolean.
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
                        orderItemId = intVal(i.value("order_item_id")),
                        itemId = intVal(i.value("item_id")),
                        itemName = i.string("item_name") ?: "Artikel",
                        parentName = emptyToNull(i.string("parent_name")),
                        price = doubleVal(i.value("item_price")),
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
                        preparedAt = parseDate(i.value("prep_started_at")),
                        readyAt = parseDate(i.value("ready_at")),
                        servedAt = parseDate(i.value("served_at")),
                        openSeconds = intVal(i.value("open_seconds")),
                        preparingSeconds = intVal(i.value("preparing_seconds")),
                        readySeconds = intVal(i.value("ready_seconds")),
                        phaseSeconds = intVal(i.value("phase_seconds")),
                        serverTime = Date(), // Client-Ankerpunkt für die Timer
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
                paymentSession = OrderPaymentSession(
                    paymentState = OrderPaymentSession.State.fromServerValue(o.string("payment_state")),
                    accumulatedTip = doubleVal(o.value("accumulated_tip")),
                    splitMode = emptyToNull(o.string("split_mode")),
                    splitPaidPersons = intVal(o.value("split_paid_persons")),
                    splitTotalPersons = intVal(o.value("split_total_persons")),
                    paymentStep = emptyToNull(o.string("payment_step")),
                    paymentMethodPending = emptyToNull(o.string("payment_method_pending")),
                    bonRedemptions = BonRedemptionDraft.parseList(o.value("bon_redemptions")),
                    walletRedemptions = WalletRedemptionDraft.parseList(o.value("wallet_redemptions")),
                    // Teilzahlungen aus payment_parts; fehlt das Feld, aus payment_details, solange diese pending sind.
                    paymentParts = if (o.has("payment_parts")) {
                        // A present payment_parts key wins even when its list is empty, so
                        // payment_details are then ignored for the parts.
                        PaymentPartDraft.parseList(o.value("payment_parts"))
                    } else {
                        paymentDetails?.takeIf { it.pending }?.parts ?: emptyList()
                    },
                    paymentClaimedBy = (o.value("payment_claimed_by") as? Number)?.toInt(),
                    paymentClaimedByName = emptyToNull(o.string("payment_claimed_by_name")),
                    // „Überfälliger Claim" (payment_claimed_at + is_stale)
                    paymentClaimedAt = parseDate(o.value("payment_claimed_at")),
                    paymentClaimAgeSeconds = (o.value("payment_claim_age_seconds") as? Number)?.toInt(),
                    paymentClaimIsStale = o.value("payment_claim_is_stale") as? Boolean ?: true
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
                isTableShared = BonJSON.boolVal(wallet?.value("table_shared")),
                transactionAmount = BonJSON.optDouble(o.value("card_charged")),
                cardRefunded = maxOf(0.0, BonJSON.doubleVal(o.value("card_refunded"))),
                beforeImagePath = BonJSON.trimmedOrNil(o.value("payment_photo_before_path")),
                afterImagePath = BonJSON.trimmedOrNil(o.value("payment_photo_after_path"))
            )
        }
        // The list is assigned before the load state and the gate check, so both already see the
        // new orders.
        orders = parsed
        ordersLoadState = OrdersLoadState.Loaded
        // Server meldet den tatsächlichen Umfang.
        json.string("scope")?.let { ordersScope = it }
        verifyExpectedNewOrders(parsed)
        // Tisch-Gate nach dem Refresh auswerten (Sperre bei unbezahlter Bestellung am Tisch).
        val gateTable = pendingTableGate
        if (gateTable != null) {
            // The request is cleared first, so each pending gate is answered by exactly one reply.
            // Later replies leave tableGate alone until a new request is made.
            pendingTableGate = null
            val tno = LoginWebSocketService.tableNumber(gateTable)
            // Both sides are compared by tableNumber, so different table id strings with the same
            // number count as one table. Exempt numbers never block, even with unpaid orders.
            val blocking = if (LoginWebSocketService.gateExemptTableNumbers.contains(tno)) {
                null
            } else {
                // Only the first unpaid order on the table is reported. Orders without a tableId
                // are compared as tableNumber("").
                parsed.firstOrNull { o ->
                    LoginWebSocketService.tableNumber(o.tableId ?: "") == tno && o.isUnpaid
                }
            }
            tableGate = TableGateResult(tableId = gateTable, blockingOrder = blocking)
        }
    } else {
        val err = json.string("error")?.trim().orEmpty()
        // An error text that is missing or only whitespace is replaced by the default message.
        ordersLoadState = OrdersLoadState.Failed(err.ifEmpty { "Bestellungen konnten nicht geladen werden." })
        val gateTable = pendingTableGate
        if (gateTable != null) {
            pendingTableGate = null
            // A failed refresh still answers the pending gate. It reports no blocking order and
            // sets refreshFailed, so callers can tell it apart from a free table.
            tableGate = TableGateResult(tableId = gateTable, blockingOrder = null, refreshFailed = true)
        }
    }
}
