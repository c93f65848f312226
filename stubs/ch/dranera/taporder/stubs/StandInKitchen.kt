// Stand-in backend (not the real backend): the kitchen / handover frames of the session socket.
// update_item_status (one line) and update_order_items_status (the lines of an order that the
// viewer's handover point serves) change the prep status of the orders StandInOrders stores, stamp
// when a line started, got ready or was served, and push item_status_changed to every session.
package ch.dranera.taporder.stubs

import java.time.OffsetDateTime
import org.json.JSONObject

class StandInKitchen(private val backend: StandInBackend) : StandInArea {
    private val orders get() = backend.area<StandInOrders>()

    override val handlers: Map<String, (StandInBackend.Session, StandInAccount, JSONObject) -> Unit> = mapOf(
        "update_item_status" to ::updateItemStatus,
        "update_order_items_status" to ::updateOrderItemsStatus,
    )

    private fun updateItemStatus(s: StandInBackend.Session, a: StandInAccount, m: JSONObject) {
        val itemId = m.optInt("order_item_id")
        val status = m.optString("status")
        val order = orders.orders.firstOrNull { o -> o.cancelledAt == null && o.items.any { it.orderItemId == itemId } }
            ?: return backend.send(s, backend.error("update_item_status", "ITEM_NOT_FOUND", "Artikel $itemId gibt es nicht."))
        if (status !in statuses) return backend.send(s, backend.error("update_item_status", "INVALID_STATUS", "Unbekannter Status: $status"))
        setStatus(order, order.items.filter { it.orderItemId == itemId }, status)
        backend.push(changed(order, status).put("bulk", false).put("order_item_id", itemId))
    }

    private fun updateOrderItemsStatus(s: StandInBackend.Session, a: StandInAccount, m: JSONObject) {
        val status = m.optString("status")
        val order = orders.order(m.optInt("order_id"))?.takeIf { it.cancelledAt == null }
            ?: return backend.send(s, backend.error("update_order_items_status", "ORDER_NOT_FOUND", "Bestellung ${m.optInt("order_id")} gibt es nicht."))
        if (status !in statuses) return backend.send(s, backend.error("update_order_items_status", "INVALID_STATUS", "Unbekannter Status: $status"))
        // A numbered handover ("Ausgabe 2") serves the lines of its own order point and those without one.
        val role = m.optString("viewer_role").ifEmpty { a.role }.lowercase()
        val point = if ("ausgabe" in role) role.filter { it.isDigit() }.toIntOrNull()?.takeIf { it > 0 } else null
        setStatus(order, order.items.filter { point == null || it.orderPoint == null || it.orderPoint == point }, status)
        backend.push(changed(order, status).put("bulk", true))
    }

    private fun setStatus(order: StandInOrder, items: List<StandInOrderItem>, status: String) {
        val now = OffsetDateTime.now()
        for (item in items) {
            item.prepStatus = status
            when (status) {
                "preparing" -> item.prepStartedAt = now
                "ready" -> item.readyAt = now
                "served" -> item.servedAt = now
            }
        }
        // The order is prepared once every line is ready or served, delivered once every line is served.
        val done = order.items.all { it.prepStatus == "ready" || it.prepStatus == "served" }
        val served = order.items.all { it.prepStatus == "served" }
        order.preparedAt = if (done) order.preparedAt ?: now else null
        order.deliveredAt = if (served) order.deliveredAt ?: now else null
        if (order.status in listOf("open", "prepared", "delivered")) order.status = if (served) "delivered" else if (done) "prepared" else "open"
    }

    private fun changed(order: StandInOrder, status: String) = JSONObject().put("type", "item_status_changed")
        .put("event_id", order.eventId).put("order_id", order.id).put("status", status)

    companion object {
        val statuses = listOf("open", "preparing", "ready", "served")
    }
}
