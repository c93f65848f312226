package ch.dranera.taporder

import android.util.Log
import ch.dranera.taporder.LoginWebSocketService.ConnectionState
import ch.dranera.taporder.core.jsonArrayOf
import ch.dranera.taporder.core.jsonOf
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

fun LoginWebSocketService.loadMenu(eventId: Int, menuId: Int = 0, mode: String = "grid") {
    // Stored before the connection check, so a later background refresh reuses this mode even if
    // this call never sends.
    lastMenuMode = mode
    if (connectionState != ConnectionState.Connected) {
        // Offline, a menu that is already loaded stays usable and only a missing menu counts as a
        // failure.
        menuLoadState = if (menuData != null) MenuLoadState.Loaded else MenuLoadState.Failed("Verbindung zum Server ist nicht bereit.")
        return
    }
    val payload = jsonOf(
        "type" to "load_menu"
    )
    if (eventId > 0) payload.put("event_id", eventId)
    if (menuId > 0) payload.put("menu_id", menuId)
    // Only "bar" is sent. Any other mode, including "grid", sends no mode field.
    if (mode == "bar") payload.put("mode", "bar")
    val text = encode(payload)
    if (text == null) {
        menuLoadState = MenuLoadState.Failed("Speisekarten-Anfrage konnte nicht erzeugt werden.")
        return
    }
    menuLoadState = MenuLoadState.Loading
    // The previous menu is dropped while loading, unlike the background refresh, which leaves
    // menuData and menuLoadState untouched.
    menuData = null
    menuRequestSentAt = System.currentTimeMillis()
    sendText(text)?.let { error ->
        menuLoadState = MenuLoadState.Failed("Speisekarte konnte nicht angefordert werden: $error")
    }
}

fun LoginWebSocketService.refreshMenuInBackground(eventId: Int, menuId: Int = 0) {
    if (connectionState != ConnectionState.Connected) return
    val payload = jsonOf(
        "type" to "load_menu"
    )
    if (eventId > 0) payload.put("event_id", eventId)
    if (menuId > 0) payload.put("menu_id", menuId)
    if (lastMenuMode == "bar") payload.put("mode", "bar")
    // An encode or send failure here changes no state and is not reported.
    encode(payload)?.let {
        menuRequestSentAt = System.currentTimeMillis()
        sendText(it)
    }
}

fun LoginWebSocketService.resetMenuLoadState() {
    menuLoadState = MenuLoadState.Idle
    menuData = null
    // Assigns a new map instead of clearing, so code still holding the old map keeps its contents.
    recentStockChanges = mutableMapOf()
    menuRequestSentAt = null
    eventSettings = null
}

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
    if (items.isEmpty()) {
        orderSubmitState = OrderSubmitState.Failed("Keine Artikel zum Bestellen.")
        return
    }
    // Idempotency: one fresh client_ref per logical order.
    val clientRef = UUID.randomUUID().toString()
    // Set before any branch, so the queued, failed-send and sent paths all carry this same
    // client_ref.
    pendingOrderRef = clientRef
    pendingOrderTableId = tableId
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
    if (employeeId != null) payload.put("employee_id", employeeId)
    if (!notes.isNullOrEmpty()) payload.put("notes", notes)
    if (!pickupToken.isNullOrEmpty()) payload.put("pickup_token", pickupToken)
    if (ageCheck != null) payload.put("age_check", ageCheck.payload)
    if (tableTab) payload.put("table_tab", true)
    // Offline (or no socket yet): queue locally.
    val socket = socketTask
    // Either a disconnected state or a missing socket sends the order to the local queue.
    if (connectionState != ConnectionState.Connected || socket == null) {
        persistOrder(payload)
        // Submitted(0) is reported for every locally queued order, in contrast to Submitting for a
        // live send.
        orderSubmitState = OrderSubmitState.Submitted(0)
        return
    }
    val text = encode(payload)
    if (text == null) {
        // Encoding failed locally: still offer the offline queue
        persistOrder(payload)
        orderSubmitState = OrderSubmitState.Submitted(0)
        return
    }
    orderSubmitState = OrderSubmitState.Submitting
    sendText(text)?.let { error ->
        persistOrder(payload)
        orderSubmitState = OrderSubmitState.Submitted(0)
        Log.w("LoginWebSocketService", "submitOrder send error → queued: $error")
    }
}

@Throws(JSONException::class)
fun orderItemPayloadDict(item: OrderItemPayload): JSONObject {
    val dict = jsonOf(
        "item_id" to item.itemId,
        "quantity" to item.quantity
    )
    val notes = item.notes
    // Null and empty strings are both omitted; unit_price is sent whenever it is non-null, zero
    // included.
    if (!notes.isNullOrEmpty()) dict.put("notes", notes)
    val variantLabel = item.variantLabel
    if (!variantLabel.isNullOrEmpty()) dict.put("variant_label", variantLabel)
    item.unitPrice?.let { dict.put("unit_price", it) }
    // Custom line item, routed by custom_order_point.
    val customName = item.customName
    if (!customName.isNullOrEmpty()) dict.put("custom_name", customName)
    item.customOrderPoint?.let { dict.put("custom_order_point", it) }
    return dict
}

const val pendingWalletTopupsKey = "pending_wallet_topups_v1"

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

fun LoginWebSocketService.publishOrder(orderId: Int): Boolean {
    // Non-positive ids are rejected without sending anything.
    if (orderId <= 0) return false
    return sendPaymentCommand(
        jsonOf(
            "type" to "publish_order",
            "client_ref" to UUID.randomUUID().toString(),
            "order_id" to orderId
        )
    )
}

fun LoginWebSocketService.resetOrderSubmitState() {
    orderSubmitState = OrderSubmitState.Idle
    pendingOrderRef = null
}

// Scope: with tableId the table's orders, with includeAllWhenNoTable all
// event orders, otherwise the current operator's own orders ("mine").
fun LoginWebSocketService.loadOrders(eventId: Int, tableId: String? = null, includeAllWhenNoTable: Boolean = false, pickupOnly: Boolean = false, silent: Boolean = false) {
    // When silent, a missing connection leaves the current load state as it was.
    if (connectionState != ConnectionState.Connected || socketTask == null) {
        if (!silent) ordersLoadState = OrdersLoadState.Failed("Keine Verbindung zum Server.")
        return
    }
    // Recorded only once connected, and before encoding, so a query that fails to encode is still
    // remembered.
    lastOrdersQuery = OrdersQuery(eventId, tableId, includeAllWhenNoTable, pickupOnly)
    // Silent refreshes keep an already loaded list visible.
    if (!silent || ordersLoadState != OrdersLoadState.Loaded) {
        ordersLoadState = OrdersLoadState.Loading
    }
    val payload = jsonOf(
        "type" to "list_orders",
        "event_id" to eventId,
        "limit" to 100
    )
    if (pickupOnly) payload.put("pickup_only", true)
    // The current operator's role travels along as viewer_role.
    val viewerRole = activeUser?.role ?: scannedUser?.role
    if (!viewerRole.isNullOrBlank()) payload.put("viewer_role", viewerRole)
    // A blank or whitespace-only tableId falls through to the "all" or "mine" scope.
    val table = tableId?.trim().orEmpty()
    when {
        table.isNotEmpty() -> {
            payload.put("table_id", table)
            payload.put("scope", "table:$table")
        }
        includeAllWhenNoTable -> payload.put("scope", "all")
        else -> {
            val employeeId = activeUser?.employeeId ?: scannedUser?.employeeId
            if (employeeId != null) payload.put("employee_id", employeeId)
            payload.put("scope", "mine")
        }
    }
    // Must stay in step with the scope written into the payload above.
    ordersScope = when {
        table.isNotEmpty() -> "table:$table"
        includeAllWhenNoTable -> "all"
        else -> "mine"
    }
    val text = encode(payload)
    if (text == null) {
        // Unlike a send error, an encode failure sets Failed even for silent refreshes.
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
    if (table.isEmpty()) {
        // An empty table resolves at once without touching pendingTableGate.
        tableGate = TableGateResult(table, null)
        return
    }
    // With table tabs enabled there is no gate at scan time.
    if (tableTabsEnabled) {
        pendingTableGate = null
        tableGate = TableGateResult(table, null)
        return
    }
    if (connectionState != ConnectionState.Connected) {
        // Offline: fail-open here.
        pendingTableGate = null
        // The third argument is set only on this offline path.
        tableGate = TableGateResult(table, null, true)
        return
    }
    pendingTableGate = table
    loadOrders(eventId, tableId = table)
}
