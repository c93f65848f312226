// Stand-in backend (not the real backend): the order-admin area of the stand-in in stubs/. Works on
// the orders StandInOrders stores: update_order_items (edit), storno_order (push order_stornoed; both
// push stock_changed), deposit_return / list_deposit_returns (push deposit_changed), stock_refill
// (push stock_changed), load_item_prep_stats / load_item_prep_detail (from the stored item status
// times) and the HTTP POST /api/receipt_link.php (receipt link of a stored order).
package ch.dranera.taporder.stubs

import java.net.URLDecoder
import java.time.Duration
import java.time.OffsetDateTime
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/** One booked deposit return line (deposit_return books one record per deposit type). */
class StandInDepositReturn(
    val id: Int, val typeId: Int, val name: String, val quantity: Int, val unitAmount: Double, val method: String,
    val refundRef: String?, val orderId: Int?, val byName: String, val byAccount: String,
    val createdAt: OffsetDateTime = OffsetDateTime.now(),
) {
    val amount: Double get() = round2(quantity * unitAmount)
}

private fun round2(v: Double) = Math.round(v * 100.0) / 100.0

class StandInOrderAdmin(private val backend: StandInBackend) : StandInArea {
    private val state get() = backend.state
    private val orders get() = backend.area<StandInOrders>()
    val depositReturns = ArrayList<StandInDepositReturn>()
    /** Storno reasons by order id. */
    val stornoReasons = HashMap<Int, String?>()
    /** deposit_return and stock_refill results by client_ref: a replay gets the first answer again. */
    private val results = HashMap<String, JSONObject>()
    private var nextReturnId = 1
    private var nextOrderItemId = 8001

    override val handlers: Map<String, (StandInBackend.Session, StandInAccount, JSONObject) -> Unit> = mapOf(
        "update_order_items" to ::updateOrderItems,
        "storno_order" to ::stornoOrder,
        "deposit_return" to ::depositReturn,
        "list_deposit_returns" to { s, a, m -> backend.send(s, depositList(a, m)) },
        "stock_refill" to ::stockRefill,
        "load_item_prep_stats" to ::prepStats,
        "load_item_prep_detail" to ::prepDetail,
    )

    override val routes: Map<String, (RecordedRequest) -> MockResponse> = mapOf("/api/receipt_link.php" to ::receiptLink)

    // -- edit ----------------------------------------------------------------------------------

    private fun updateOrderItems(s: StandInBackend.Session, a: StandInAccount, m: JSONObject) {
        val reply = backend.ok("update_order_items_result").put("client_ref", m.optString("client_ref")).put("order_id", m.optInt("order_id"))
        fun fail(code: String, error: String) = backend.send(s, reply.put("ok", false).put("code", code).put("error", error))
        val order = orders.order(m.optInt("order_id")) ?: return fail("ORDER_NOT_FOUND", "Bestellung nicht gefunden.")
        if (!order.isOpen || order.items.any { it.paidQuantity > 0 } || order.session.optDouble("accumulated_tip", 0.0) > 0.001) {
            return fail("ORDER_NOT_EDITABLE", "Die Bestellung kann nicht mehr geändert werden.")
        }
        val lines = StandInState.objects(m.optJSONArray("items") ?: JSONArray()).filter { it.optInt("quantity") > 0 }
        if (lines.isEmpty()) return fail("NO_ITEMS", "Mindestens ein Artikel ist nötig.")
        val depositTypes = StandInState.objects(state.menu.getJSONArray("deposit_types")).associateBy { it.getInt("id") }
        val before = order.items.groupBy { it.itemId }.mapValues { e -> e.value.sumOf { it.quantity } }
        val unused = order.items.toMutableList()
        val items = ArrayList<StandInOrderItem>()
        for (line in lines) {
            val itemId = line.optInt("item_id")
            val (item, parent) = orders.menuItem(itemId) ?: return fail("UNKNOWN_ITEM", "Artikel $itemId gibt es nicht.")
            val roles = (parent ?: item).optJSONArray("roles")
            // An item the role may not sell stays at what the order held; only more of it is refused.
            val more = lines.filter { it.optInt("item_id") == itemId }.sumOf { it.getInt("quantity") } > (before[itemId] ?: 0)
            if (more && roles != null && (0 until roles.length()).none { roles.getString(it) == a.role }) {
                return backend.send(s, reply.put("ok", false).put("code", "ITEM_NOT_ALLOWED_FOR_ROLE").put("item_id", itemId)
                    .put("item_name", item.getString("name")).put("error", "${item.getString("name")} darf hier nicht verkauft werden."))
            }
            val variant = line.optString("variant_label").ifEmpty { null }
            // A line of the stored order keeps its id and kitchen status.
            val kept = unused.firstOrNull { it.itemId == itemId && it.variant == variant }?.also { unused.remove(it) }
            val deposit = depositTypes[item.optInt("deposit_type_id")]
            val depositQty = if (deposit != null) item.optInt("deposit_qty", 1) else 0
            items += StandInOrderItem(
                orderItemId = kept?.orderItemId ?: nextOrderItemId++, itemId = itemId, name = item.getString("name"),
                parentName = parent?.getString("name"), price = item.getDouble("price"), quantity = line.getInt("quantity"),
                variant = variant, notes = line.optString("notes").ifEmpty { null },
                depositUnit = deposit?.let { it.getDouble("amount") * depositQty } ?: 0.0, depositTypeId = deposit?.getInt("id"),
                depositQty = depositQty, depositName = deposit?.getString("name"),
                orderPoint = item.optInt("order_point").takeIf { it > 0 }, minAge16 = item.optBoolean("min_age_16"),
                minAge18 = item.optBoolean("min_age_18"), prepStatus = kept?.prepStatus ?: "open",
                prepStartedAt = kept?.prepStartedAt, readyAt = kept?.readyAt, servedAt = kept?.servedAt,
            )
        }
        // Stock: only what the edit adds must still be there.
        val after = items.groupBy { it.itemId }.mapValues { e -> e.value.sumOf { it.quantity } }
        for ((itemId, qty) in after) {
            val had = before[itemId] ?: 0
            val left = state.stockLeft(itemId) ?: continue
            val available = if (itemId in state.manuallySoldOut) had else left + had
            if (qty > had && qty > available) {
                val name = items.first { it.itemId == itemId }.name
                return backend.send(s, reply.put("ok", false).put("code", "INSUFFICIENT_STOCK").put("item_id", itemId)
                    .put("item_name", name).put("available", available).put("requested", qty)
                    .put("error", "$name: nur noch $available verfügbar."))
            }
        }
        val changed = (before.keys + after.keys).filter { before[it] != after[it] }.toSet()
        changed.forEach { state.addSold(it, (after[it] ?: 0) - (before[it] ?: 0)) }
        order.items.clear()
        order.items += items
        order.notes = m.optString("notes").ifEmpty { null }
        backend.send(s, reply.put("price", order.price))
        backend.sendHolds(before.keys + after.keys)
        backend.pushStock(changed)
        orders.pushChange(order)
    }

    // -- storno --------------------------------------------------------------------------------

    private fun stornoOrder(s: StandInBackend.Session, a: StandInAccount, m: JSONObject) {
        val reply = backend.ok("storno_order_result").put("client_ref", m.optString("client_ref")).put("order_id", m.optInt("order_id"))
        fun fail(code: String, error: String) = backend.send(s, reply.put("ok", false).put("code", code).put("error", error))
        val order = orders.order(m.optInt("order_id")) ?: return fail("ORDER_NOT_FOUND", "Bestellung nicht gefunden.")
        if (order.cancelledAt != null) return fail("ALREADY_CANCELLED", "Die Bestellung ist bereits storniert.")
        val reason = m.optString("reason").trim().ifEmpty { null }
        val hint = state.settings.optJSONObject("app_hints")?.optJSONObject("cancel_reason")
        val reasonRequired = order.isPaid || (hint?.optBoolean("enabled") == true && hint.optString("mode") == "confirm")
        if (reasonRequired && reason == null) {
            return fail("STORNO_REASON_REQUIRED", if (order.isPaid) "Für eine bezahlte Bestellung braucht es einen Grund." else "Bitte einen Grund für den Storno angeben.")
        }
        order.cancelledAt = OffsetDateTime.now()
        order.cancelledByName = a.displayName
        order.status = "cancelled"
        stornoReasons[order.id] = reason
        order.items.forEach { state.addSold(it.itemId, -it.quantity) }
        backend.send(s, reply.put("deposit_amount", order.depositAmount).put("deposit_returned_amount", order.depositReturned).put("wallet_amount", 0.0))
        backend.sendHolds(order.items.map { it.itemId }.toSet())
        backend.pushStock(order.items.map { it.itemId }.toSet())
        // Every session hears of it, the one that asked too (its list then shows the order as cancelled).
        backend.push(JSONObject().put("type", "order_stornoed").put("event_id", order.eventId).put("order_id", order.id)
            .put("table_id", order.tableId).put("cancelled_by_name", a.displayName).put("reason", reason ?: JSONObject.NULL)
            .put("bon_amount", order.bonAmount).put("deposit_amount", order.depositAmount)
            .put("deposit_returned_amount", order.depositReturned).put("wallet_amount", 0.0)
            .put("items", JSONArray(order.items.map {
                JSONObject().put("item_name", it.name).put("quantity", it.quantity).put("order_point", it.orderPoint ?: JSONObject.NULL)
                    .put("prep_status", it.prepStatus)
            })))
        if (order.tableId.isNotEmpty() && !StandInOrders.isPickup(order.tableId)) orders.pushTablesChanged()
    }

    // -- deposit returns -----------------------------------------------------------------------

    private fun depositReturn(s: StandInBackend.Session, a: StandInAccount, m: JSONObject) {
        val ref = m.optString("client_ref")
        results[ref]?.let { return backend.send(s, it) }
        val reply = backend.ok("deposit_return_result").put("client_ref", ref)
        fun fail(code: String, message: String) = backend.send(s, reply.put("ok", false).put("code", code).put("message", message).put("error", message))
        val method = m.optString("refund_method").lowercase()
        val methods = state.settings.optJSONArray("deposit_refund_methods") ?: JSONArray().put("cash")
        if (!state.settings.optBoolean("deposit_enabled") || (0 until methods.length()).none { methods.getString(it) == method }) {
            return fail("DEPOSIT_METHOD_NOT_ALLOWED", "Diese Rückzahlart ist für diesen Anlass nicht freigegeben.")
        }
        if (method == "card") return fail("DEPOSIT_CARD_VIA_HTTP", "Rückerstattungen auf die Karte laufen über «Auf Karte zurückerstatten».")
        val refundRef = m.optString("refund_ref").trim().ifEmpty { null }
        if (method == "bon") {
            val bonId = refundRef?.toIntOrNull() ?: return fail("DEPOSIT_BON_REQUIRED", "Bitte einen Bon-Typ für den Depot-Gutschein wählen.")
            val bon = StandInState.objects(state.settings.optJSONArray("bons") ?: JSONArray())
                .firstOrNull { it.optInt("id") == bonId && state.settings.optBoolean("bons_enabled") }
                ?: return fail("DEPOSIT_BON_NOT_FOUND", "Der gewählte Bon-Typ ist nicht (mehr) aktiv.")
            if (bon.has("quantity_total")) return fail("DEPOSIT_BON_LIMITED", "Dieser Bon-Typ hat ein Kontingent.")
        }
        if (method == "wallet" && refundRef == null) return fail("DEPOSIT_WALLET_REQUIRED", "Bitte die Wertkarte angeben.")
        val types = StandInState.objects(state.menu.getJSONArray("deposit_types")).associateBy { it.getInt("id") }
        val lines = StandInState.objects(m.optJSONArray("lines") ?: JSONArray()).filter { it.optInt("quantity") > 0 }
        if (lines.isEmpty()) return fail("DEPOSIT_INVALID_QUANTITY", "Bitte mindestens ein Stück Geschirr erfassen.")
        if (lines.any { it.optInt("deposit_type_id") !in types }) return fail("DEPOSIT_TYPE_NOT_FOUND", "Unbekannter Depot-Typ.")
        val amount = round2(lines.sumOf { types.getValue(it.getInt("deposit_type_id")).getDouble("amount") * it.getInt("quantity") })
        val order = if (m.optInt("order_id") > 0) {
            orders.order(m.optInt("order_id"))?.takeIf { it.isPaid && it.cancelledAt == null }
                ?: return fail("order_not_found", "Bestellung nicht gefunden, nicht bezahlt oder storniert.")
        } else null
        if (order != null && order.depositReturned + amount > order.depositAmount + 0.001) {
            return fail("DEPOSIT_EXCEEDS_OPEN", "Mehr Geschirr als bei dieser Bestellung noch offen ist.")
        }
        val booked = lines.map { line ->
            val type = types.getValue(line.getInt("deposit_type_id"))
            StandInDepositReturn(nextReturnId++, type.getInt("id"), type.getString("name"), line.getInt("quantity"),
                type.getDouble("amount"), method, refundRef, order?.id, a.displayName, a.key)
        }
        depositReturns += booked
        order?.let { it.depositReturned = round2(it.depositReturned + amount) }
        val result = reply.put("return_ids", JSONArray(booked.map { it.id })).put("amount", amount).put("refund_method", method)
            .put("refund_ref", refundRef ?: JSONObject.NULL).put("order_id", order?.id ?: JSONObject.NULL)
            .put("lines", JSONArray(booked.map {
                JSONObject().put("deposit_type_id", it.typeId).put("name", it.name).put("quantity", it.quantity)
                    .put("unit_amount", it.unitAmount).put("amount", it.amount)
            }))
        results[ref] = result
        backend.send(s, result)
        backend.push(JSONObject().put("type", "deposit_changed").put("event_id", state.eventId)) { it !== s }
    }

    /** deposit_returns_list: the latest returns (all or the account's own), per type issued/returned/open, and the types. */
    private fun depositList(a: StandInAccount, m: JSONObject): JSONObject {
        val mine = m.optString("scope") == "mine"
        val shown = depositReturns.filter { !mine || it.byAccount == a.key }.sortedByDescending { it.id }
            .take(m.optInt("limit", 100).coerceIn(1, 200))
        val types = StandInState.objects(state.menu.getJSONArray("deposit_types"))
        val summary = types.map { type ->
            val id = type.getInt("id")
            val amount = type.getDouble("amount")
            val issued = orders.orders.filter { it.cancelledAt == null }.flatMap { it.items }
                .filter { it.depositTypeId == id }.sumOf { it.quantity * it.depositQty }
            val returned = depositReturns.filter { it.typeId == id }.sumOf { it.quantity }
            val open = maxOf(0, issued - returned)
            JSONObject().put("deposit_type_id", id).put("name", type.getString("name")).put("amount", amount)
                .put("issued_qty", issued).put("issued_amount", round2(issued * amount)).put("returned_qty", returned)
                .put("returned_amount", round2(returned * amount)).put("open_qty", open).put("open_amount", round2(open * amount))
        }
        return backend.ok("deposit_returns_list").put("returns", JSONArray(shown.map {
            JSONObject().put("id", it.id).put("created_at", it.createdAt.toString()).put("deposit_type_id", it.typeId)
                .put("name", it.name).put("quantity", it.quantity).put("unit_amount", it.unitAmount).put("amount", it.amount)
                .put("refund_method", it.method).put("refund_ref", it.refundRef ?: JSONObject.NULL)
                .put("order_id", it.orderId ?: JSONObject.NULL).put("by_name", it.byName).put("by_account", it.byAccount)
                .put("source", "app").put("cancelled", false)
        })).put("summary", JSONArray(summary)).put("types", JSONArray(types))
    }

    // -- stock ---------------------------------------------------------------------------------

    private fun stockRefill(s: StandInBackend.Session, a: StandInAccount, m: JSONObject) {
        val ref = m.optString("client_ref")
        results[ref]?.let { return backend.send(s, StandInState.copy(it).put("duplicate", true)) }
        val itemId = m.optInt("item_id")
        val add = m.optInt("add")
        val reply = backend.ok("stock_refill_result").put("client_ref", ref).put("item_id", itemId)
        fun fail(code: String, message: String) = backend.send(s, reply.put("ok", false).put("code", code).put("message", message).put("error", message))
        if (!state.settings.optBoolean("app_stock_refill_allowed")) return fail("STOCK_REFILL_FORBIDDEN", "Auffüllen ist in der App nicht freigegeben.")
        if (add !in 1..9999) return fail("STOCK_REFILL_INVALID", "Bitte eine Menge von 1 bis 9999 wählen.")
        val (item, _) = orders.menuItem(itemId) ?: return fail("UNKNOWN_ITEM", "Artikel $itemId gibt es nicht.")
        // The menu item of the seed holds the stock: a refill raises its total.
        if (!item.has("stock_total")) return fail("STOCK_NOT_TRACKED", "Für ${item.getString("name")} wird kein Bestand geführt.")
        item.put("stock_total", item.getInt("stock_total") + add)
        state.manuallySoldOut -= itemId
        val left = state.stockLeft(itemId) ?: 0
        val result = reply.put("target_item_id", itemId).put("source", "menu_item").put("stock", left)
            .put("stock_total", item.getInt("stock_total")).put("added", add).put("sold_out", state.isSoldOut(itemId)).put("duplicate", false)
        results[ref] = result
        backend.send(s, result)
        backend.pushStock(setOf(itemId)) { it !== s }
        backend.sendHolds(setOf(itemId))
    }

    // -- prep times ----------------------------------------------------------------------------

    /** Seconds from order to ready of each stored line the kitchen marked ready, by item, oldest first. */
    private fun prepSamples(): Map<Int, List<Pair<OffsetDateTime, Long>>> = orders.orders.filter { it.cancelledAt == null }
        .flatMap { o -> o.items.mapNotNull { i -> i.readyAt?.let { i.itemId to (o.createdAt to Duration.between(o.createdAt, it).seconds) } } }
        .groupBy({ it.first }, { it.second }).mapValues { e -> e.value.sortedBy { it.first } }

    private fun prepStats(s: StandInBackend.Session, a: StandInAccount, m: JSONObject) {
        val stats = prepSamples().map { (itemId, samples) ->
            val seconds = samples.takeLast(SAMPLE_SIZE).map { it.second }
            JSONObject().put("item_id", itemId).put("avg_seconds", seconds.average().toLong()).put("min_seconds", seconds.min())
                .put("max_seconds", seconds.max()).put("sample_count", seconds.size)
        }
        backend.send(s, backend.ok("item_prep_stats").put("event_id", state.eventId).put("stats", JSONArray(stats)).put("sample_size", SAMPLE_SIZE))
    }

    private fun prepDetail(s: StandInBackend.Session, a: StandInAccount, m: JSONObject) {
        val itemId = m.optInt("item_id")
        val reply = backend.ok("item_prep_detail").put("item_id", itemId)
        val samples = prepSamples()[itemId].orEmpty()
        if (samples.isEmpty()) return backend.send(s, reply.put("ok", false).put("message", "Für diesen Artikel gibt es noch keine Zeiten."))
        fun median(values: List<Long>) = values.sorted().let { (it[(it.size - 1) / 2] + it[it.size / 2]) / 2 }
        // Windows: the clock hours the orders came in, the latest six.
        val windows = samples.groupBy { it.first.hour }.entries.toList().takeLast(6).map { (hour, inHour) ->
            JSONObject().put("label", "%02d–%02d Uhr".format(hour, (hour + 1) % 24)).put("count", inHour.size)
                .put("median_sec", median(inHour.map { it.second }))
        }
        val seconds = samples.map { it.second }
        backend.send(s, reply.put("count", seconds.size).put("median_sec", median(seconds)).put("avg_sec", seconds.average().toLong())
            .put("windows", JSONArray(windows)))
    }

    // -- receipt -------------------------------------------------------------------------------

    /** POST token, order_id (form): the link to the order's receipt. */
    private fun receiptLink(request: RecordedRequest): MockResponse {
        val form = request.body.readUtf8().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        backend.accountForToken(form["token"]) ?: return backend.json(401, JSONObject().put("ok", false).put("error", "Nicht angemeldet."))
        val order = form["order_id"]?.toIntOrNull()?.let { orders.order(it) }
            ?: return backend.json(404, JSONObject().put("ok", false).put("error", "Bestellung nicht gefunden."))
        if (order.eventId != state.eventId) return backend.json(403, JSONObject().put("ok", false).put("error", "Falsche Veranstaltung."))
        val key = Integer.toHexString("${order.id}|${order.clientRef}".hashCode())
        return backend.json(200, JSONObject().put("ok", true).put("url", "${backend.origin}/receipt/${order.id}-$key"))
    }

    companion object {
        /** Prep statistics take the latest samples per item. */
        const val SAMPLE_SIZE = 50
    }
}
