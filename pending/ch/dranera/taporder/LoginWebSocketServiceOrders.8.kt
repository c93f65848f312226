package ch.dranera.taporder

import ch.dranera.taporder.core.array
import ch.dranera.taporder.core.dict
import ch.dranera.taporder.core.dicts
import ch.dranera.taporder.core.jsonOf
import ch.dranera.taporder.core.string
import ch.dranera.taporder.core.value
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID

// Order, slip number, and room plan handling of the login web socket service.

fun LoginWebSocketService.requestSlipNumberStatus(number: Int, token: String) {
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
    val number = LoginWebSocketService.numberInt(json.value("number")) ?: return
    val available = json.value("available") as? Boolean
    // A failed or malformed answer clears the status only when it belongs to the same number, so
    // an answer for another number keeps the current one.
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
    // Loading, Loaded and Failed all skip the call for the same event, so a failed load is only
    // retried through loadRoomPlan.
    if (roomPlanLoadState != RoomPlanLoadState.Idle && roomPlanEventId == eventId) return
    loadRoomPlan(eventId)
}

fun LoginWebSocketService.resetRoomPlanState() {
    roomPlan = null
    roomPlanEventId = null
    pendingRoomPlanEventId = null
    // Bumping the token cancels the timeout and send error handling of any request still in
    // flight.
    roomPlanRequestToken += 1
    roomPlanLoadState = RoomPlanLoadState.Idle
}

fun LoginWebSocketService.loadRoomPlan(eventId: Int) {
    if (connectionState != LoginWebSocketService.ConnectionState.Connected) {
        roomPlanLoadState = RoomPlanLoadState.Failed("Verbindung zum Server ist nicht bereit.")
        return
    }
    // A plan for the same event stays visible while it is refreshed; a plan for another event is
    // dropped at once.
    if (roomPlanEventId != eventId) {
        roomPlan = null
        roomPlanEventId = null
    }
    // The captured token lets a newer request or a reset stop this request's send error and
    // timeout from changing the state.
    roomPlanRequestToken += 1
    val token = roomPlanRequestToken
    pendingRoomPlanEventId = eventId
    val payload = jsonOf("type" to "load_room_plan")
    if (eventId > 0) payload.put("event_id", eventId)
    val encoded = encode(payload)
    if (encoded == null) {
        roomPlanLoadState = RoomPlanLoadState.Failed("Raumplan-Anfrage konnte nicht erzeugt werden.")
        return
    }
    // Loading must be set before sending, because the timeout only fails a request still in
    // Loading.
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
        if (roomPlanLoadState == RoomPlanLoadState.Loading) {
            roomPlanLoadState = RoomPlanLoadState.Failed("Server antwortet nicht. Bitte Tischnummer manuell eingeben.")
        }
    }
}

fun LoginWebSocketService.handleRoomPlanData(json: JSONObject) {
    // Answers that arrive with no pending request are ignored.
    val expected = pendingRoomPlanEventId ?: return
    // A missing or unparsable event_id counts as the expected one, so answers without an event id
    // are still accepted.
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
    val plan = json.dict("plan") ?: JSONObject()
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
    roomPlan = RoomPlanModel(
        planId = plan.value("id") as? Int,
        name = plan.string("name"),
        tables = tables,
        data = RoomPlanParser.parse(plan.value("data")),
    )
    roomPlanEventId = responseEventId
    roomPlanLoadState = RoomPlanLoadState.Loaded
}

fun LoginWebSocketService.handleOrderResult(json: JSONObject) {
    val ok = json.value("ok") == true
    val clientRef = json.string("client_ref")
    // Answers to flushed offline orders go only to the sync report and never touch the live submit
    // state.
    val flushedEntry = clientRef?.let { flushedRefs[it] }
    if (clientRef != null && flushedEntry != null) {
        flushedRefs.remove(clientRef)
        val error = json.string("error")?.trim()
        offlineSyncReport = offlineSyncReport + OfflineSyncItem(
            clientRef = clientRef,
            kind = flushedEntry.kind,
            tableDisplay = flushedEntry.tableDisplay,
            price = flushedEntry.price,
            success = ok,
            message = if (ok) null else error?.takeIf { it.isNotEmpty() } ?: "Bestellung wurde abgelehnt.",
        )
        return
    }

    val pendingRef = pendingOrderRef
    // A result for another client_ref is dropped; one without a client_ref, or arriving when
    // nothing is pending, is applied.
    if (clientRef != null && pendingRef != null && clientRef != pendingRef) return
    if (ok) {
        val order = LoginWebSocketService.numberInt(json.value("order_id")) ?: 0
        tableBlocked = null
        insufficientStock = null
        itemNotAllowed = null
        orderSubmitFailureCode = null
        lastSubmittedItemIds = json.array("items")
            .dicts()
            .mapNotNull { item ->
                val index = LoginWebSocketService.numberInt(item.value("index"))
                val id = LoginWebSocketService.numberInt(item.value("order_item_id"))
                // Maps index to order_item_id, e.g. [{index: 0, order_item_id: 17}] gives {0: 17};
                // entries with a missing or non-positive id are skipped.
                if (index == null || id == null || id <= 0) null else index to id
            }
            .toMap()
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
        if (json.string("code")?.startsWith("PICKUP_NUMBER_") == true) {
            pickupCheck = PickupCheckResult(
                slipNumber = PickupNumber.parse(pendingOrderTableId) ?: 0,
                available = false,
                reason = json.string("code"),
                blockingOrderId = LoginWebSocketService.numberInt(json.value("blocking_order_id")),
                message = message,
            )
        }
        if (json.string("code") == "TABLE_HAS_UNPAID_ORDER") {
            tableBlocked = TableBlockedInfo(
                blockingOrderId = LoginWebSocketService.numberInt(json.value("blocking_order_id")) ?: 0,
                waiter = json.string("blocking_claimed_by_name")?.takeIf { it.isNotEmpty() },
                message = message,
            )
        }
        val code = BonJSON.trimmedOrNil(json.value("code"))
        orderSubmitFailureCode = code
        if (code == "UNKNOWN_TABLE") {
            // An unknown table triggers a reload of the event's table list.
            loadEventTables()
        }
        orderSubmitState = OrderSubmitState.Failed(message)
    }
}
