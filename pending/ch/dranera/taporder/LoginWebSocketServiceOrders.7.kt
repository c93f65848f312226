package ch.dranera.taporder

import android.util.Log
import ch.dranera.taporder.core.jsonOf
import ch.dranera.taporder.core.string
import ch.dranera.taporder.core.value
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

internal fun LoginWebSocketService.failPendingPaymentStatusChecks() {
    // Snapshot and clear first, so checks registered while completing are neither dropped nor
    // completed here; null tells each waiter the check failed.
    val pending = pendingPaymentStatusChecks.values.toList()
    pendingPaymentStatusChecks.clear()
    pending.forEach { it.complete(null) }
}

internal fun LoginWebSocketService.updateOrderItemsStatus(orderId: Int, eventId: Int, status: PrepStatus) {
    if (orderId <= 0) return
    // Applied before the connection check, so the local list changes even when nothing can be
    // sent.
    applyOrderItemsStatusLocally(orderId, status)
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) return
    val payload = jsonOf(
        "type" to "update_order_items_status",
        "client_ref" to UUID.randomUUID().toString(),
        "order_id" to orderId,
        "event_id" to eventId,
        "status" to status.rawValue,
    )
    val viewerRole = activeUser?.role ?: scannedUser?.role
    if (!viewerRole.isNullOrBlank()) payload.put("viewer_role", viewerRole)
    val text = encode(payload)
    if (text != null) sendText(text)?.let { Log.w("LoginWebSocketService", "updateOrderItemsStatus send error: $it") }
}

internal fun LoginWebSocketService.reloadOrders(silent: Boolean = false) {
    val query = lastOrdersQuery ?: return
    loadOrders(query.eventId, query.tableId, query.includeAll, query.pickupOnly, silent)
}

internal fun LoginWebSocketService.handleOrderCreatedBroadcast(json: JSONObject) {
    val broadcastEventId = BonJSON.intVal(json.value("event_id"))
    val ownEventId = activeUser?.eventId ?: scannedUser?.eventId ?: 0
    // Filters by event only when both ids are known (above 0).
    if (broadcastEventId > 0 && ownEventId > 0 && broadcastEventId != ownEventId) return
    if (LoginWebSocketService.isAusgabeRole(activeUser?.role ?: scannedUser?.role)) return
    if (tableTabsEnabled || openTablesLoadState != TableListLoadState.Idle) loadOpenTables()

    val query = lastOrdersQuery ?: return
    if (ordersLoadState != OrdersLoadState.Loaded || query.pickupOnly) return

    val queryTable = query.tableId?.trim()
    if (!queryTable.isNullOrEmpty()) {
        val broadcastTable = LoginWebSocketService.tableNumber(BonJSON.trimmedOrNil(json.value("table_id")) ?: "")
        // A broadcast without a table number still triggers the reload.
        if (broadcastTable.isNotEmpty() && LoginWebSocketService.tableNumber(queryTable) != broadcastTable) return
    } else if (!query.includeAll && (activeUser?.employeeId ?: scannedUser?.employeeId) != null) {
        return
    }
    reloadOrders(silent = true)
}

internal fun LoginWebSocketService.verifyExpectedNewOrders(list: List<ServerOrderModel>) {
    if (expectedNewOrderIds.isEmpty()) return
    val loadedIds = list.map { it.id }.toSet()
    val missing = expectedNewOrderIds.filter { it !in loadedIds }
    // Cleared before retrying, so each expected id is checked only once.
    expectedNewOrderIds.clear()
    // Orders we expected but did not receive yet: reload once after a short delay.
    if (missing.isNotEmpty() && newOrderRetryTask == null) {
        newOrderRetryTask = scope.launch {
            delay(1_000)
            newOrderRetryTask = null
            if (isActive && connectionState == LoginWebSocketService.ConnectionState.Connected) reloadOrders(silent = false)
        }
    }
}

internal fun LoginWebSocketService.syncLoginWalletFlags(dict: JSONObject) {
    val incomingMode = (dict.value("wallet_mode") as? String)?.trim()?.lowercase() ?: return
    // Unknown modes fall back to "off"; a missing wallet_mode leaves every flag unchanged.
    loginWalletMode = incomingMode.takeIf { it in listOf("tao", "extern", "off") } ?: "off"
    val taoAllowed = loginWalletMode == "tao"
    // A flag can be true only in "tao" mode; an absent key keeps its previous value.
    if (dict.value("wallet_topup_allowed") != null) loginWalletTopupAllowed = taoAllowed && LoginWebSocketService.handshakeBool(dict.value("wallet_topup_allowed"))
    if (dict.value("wallet_redeem_allowed") != null) loginWalletRedeemAllowed = taoAllowed && LoginWebSocketService.handshakeBool(dict.value("wallet_redeem_allowed"))
    if (dict.value("wallet_require_name") != null) loginWalletRequireName = taoAllowed && LoginWebSocketService.handshakeBool(dict.value("wallet_require_name"))
    if (dict.value("wallet_require_email") != null) loginWalletRequireEmail = taoAllowed && LoginWebSocketService.handshakeBool(dict.value("wallet_require_email"))
}

internal fun LoginWebSocketService.applyItemStatusLocally(orderItemId: Int, status: PrepStatus) {
    orders.forEachIndexed { orderIndex, order ->
        val itemIndex = order.items.indexOfFirst { it.id == orderItemId }
        if (itemIndex < 0) return@forEachIndexed
        val items = order.items.toMutableList()
        items[itemIndex] = LoginWebSocketService.transitionItem(items[itemIndex], status, order.createdAt)
        orders = orders.toMutableList().also { it[orderIndex] = order.withItems(items) }
        // Leaves the whole function: only the first order holding this item is updated.
        return
    }
}

internal fun LoginWebSocketService.applyOrderItemsStatusLocally(orderId: Int, status: PrepStatus) {
    val orderIndex = orders.indexOfFirst { it.id == orderId }
    if (orderIndex < 0) return
    val point = LoginWebSocketService.orderPoint(activeUser?.role ?: scannedUser?.role)
    val items = orders[orderIndex].items.toMutableList()
    items.indices.forEach { idx ->
        if (point == null || items[idx].orderPoint == null || items[idx].orderPoint == point) {
            items[idx] = LoginWebSocketService.transitionItem(items[idx], status, orders[orderIndex].createdAt)
        }
    }
    orders = orders.toMutableList().also { it[orderIndex] = orders[orderIndex].withItems(items) }
}

internal fun LoginWebSocketService.checkPickupNumber(eventId: Int, number: Int, token: String) {
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) {
        // Sets a failed result at once, so a caller waiting for a result still gets one.
        pickupCheck = PickupCheckResult(number, false, null, null, "Keine Verbindung zum Server.")
        return
    }
    val text = encode(jsonOf("type" to "check_pickup_number", "event_id" to eventId, "number" to number, "token" to token))
    if (text != null) sendText(text)?.let { pickupCheck = PickupCheckResult(number, false, null, null, "Prüfung fehlgeschlagen: $it") }
}

internal fun LoginWebSocketService.releasePickupNumber(eventId: Int, number: Int, token: String) {
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) return
    val text = encode(jsonOf("type" to "release_pickup_number", "event_id" to eventId, "number" to number, "token" to token))
    if (text != null) sendText(text)
}

internal fun LoginWebSocketService.handlePickupNumberResult(json: JSONObject) {
    // A missing or non-numeric number is reported as 0.
    val resolvedNumber = LoginWebSocketService.numberInt(json.value("number")) ?: 0
    // Both fields must be the Boolean true; any other value counts as unavailable.
    val ok = json.value("ok") == true && json.value("available") == true
    val errorMessage = if (ok) null else json.string("error")?.trim()?.takeIf { it.isNotEmpty() } ?: "Nummer konnte nicht geprüft werden."
    pickupCheck = PickupCheckResult(
        number = resolvedNumber,
        available = ok,
        code = json.string("code"),
        blockingOrderId = LoginWebSocketService.numberInt(json.value("blocking_order_id")),
        errorMessage = errorMessage,
    )
}
