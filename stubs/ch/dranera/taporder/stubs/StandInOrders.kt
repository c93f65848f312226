// Stand-in backend (not the real backend): the orders area of the stand-in in stubs/. Keeps the
// orders in memory and answers the order and payment frames of the session socket from them:
// submit_order, payment_progress, payment_release, publish_order, cancel_order, mark_paid,
// list_orders (scopes all, mine, table:N, pickup_only), list_open_tables, mark_paid_table and
// bon_quote (bon types of the event settings: menu, free items, credit), and serves the Twint QR
// image the settings name (a plain placeholder square). Sold units are booked with
// StandInState.addSold (menu items and the stand's articles) and pushed as stock_changed; other
// sessions get new_order / order_paid / order_updated / open_tables_changed / bons_changed
// pushes. Other areas use [orders], [orderJson], [menuItem] and [pushChange].
package ch.dranera.taporder.stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.time.OffsetDateTime
import org.json.JSONArray
import javax.imageio.ImageIO
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject

private fun round2(v: Double) = Math.round(v * 100.0) / 100.0

/** One line of a stored order. */
class StandInOrderItem(
    val orderItemId: Int,
    val itemId: Int,
    var name: String,
    /** The parent item's name when the line is a variant. */
    val parentName: String?,
    /** Unit price without deposit. */
    var price: Double,
    var quantity: Int,
    val variant: String?,
    var notes: String?,
    /** Deposit per unit (deposit type amount times its pieces) and the deposit type. */
    val depositUnit: Double,
    val depositTypeId: Int?,
    val depositQty: Int,
    val depositName: String?,
    val orderPoint: Int?,
    val minAge16: Boolean,
    val minAge18: Boolean,
    var prepStatus: String = "open",
    var paidQuantity: Int = 0,
    var prepStartedAt: OffsetDateTime? = null,
    var readyAt: OffsetDateTime? = null,
    var servedAt: OffsetDateTime? = null,
) {
    val charge: Double get() = quantity * (price + depositUnit)
}

/** A stored order with its payment state. */
class StandInOrder(
    val id: Int,
    val eventId: Int,
    var tableId: String,
    val employeeId: Int?,
    val accountKey: String,
    val employeeName: String,
    val role: String,
    val items: MutableList<StandInOrderItem>,
    var notes: String?,
    val clientRef: String,
    /** Written to a table tab (stays open on its table until paid). */
    val tableTab: Boolean,
    /** Announced to the stations (notify_stations or publish_order). */
    var published: Boolean,
    val pickupToken: String?,
    val ageCheck: JSONObject?,
    val createdAt: OffsetDateTime = OffsetDateTime.now(),
) {
    /** open, prepared, delivered, paid, cancelled. */
    var status = "open"
    var paidAt: OffsetDateTime? = null
    var preparedAt: OffsetDateTime? = null
    var deliveredAt: OffsetDateTime? = null
    var cancelledAt: OffsetDateTime? = null
    var cancelledByName: String? = null
    var paymentMethod: String? = null
    var paymentParts = JSONArray()
    var tip = 0.0
    var paidByName: String? = null
    var paidByRole: String? = null
    var bonAmount = 0.0
    var bons = JSONArray()
    var depositReturned = 0.0
    /** Kinds of the payment photos received (before, after). */
    val photoKinds = ArrayList<String>()

    /** The running payment session (payment_progress): state and the fields the app saves. */
    var paymentState = "none"
    var session = JSONObject()

    val price: Double get() = round2(items.sumOf { it.charge })
    val depositAmount: Double get() = round2(items.sumOf { it.quantity * it.depositUnit })
    val isPaid: Boolean get() = paidAt != null
    val isOpen: Boolean get() = paidAt == null && cancelledAt == null
    /** What the lines not yet marked paid still cost. */
    val openAmount: Double get() = round2(items.sumOf { (it.quantity - it.paidQuantity).coerceAtLeast(0) * (it.price + it.depositUnit) })
}

class StandInOrders(private val backend: StandInBackend) : StandInArea {
    private val state get() = backend.state
    val orders = ArrayList<StandInOrder>()
    /** mark_paid / mark_paid_table results by client_ref: a replay gets the first answer again. */
    val paidResults = HashMap<String, JSONObject>()
    private var nextOrderId = 1001
    private var nextOrderItemId = 5001
    /** The stations' checks on a submit (pickup numbers) and a payment (wallet redemptions). */
    private val stations by lazy { backend.area<StandInStations>() }

    override val handlers: Map<String, (StandInBackend.Session, StandInAccount, JSONObject) -> Unit> = mapOf(
        "submit_order" to ::submitOrder,
        "mark_paid" to ::markPaid,
        "list_orders" to ::listOrders,
        "payment_progress" to ::paymentProgress,
        "payment_release" to ::paymentRelease,
        "publish_order" to ::publishOrder,
        "cancel_order" to ::cancelOrder,
        "list_open_tables" to { s, _, _ -> backend.send(s, backend.ok("open_tables").put("tables", JSONArray(openTables()))) },
        "mark_paid_table" to ::markPaidTable,
        "bon_quote" to ::bonQuote,
    )

    /** The Twint QR image of the event settings' twint_qr_path: a black square on white, as PNG. */
    override val routes: Map<String, (okhttp3.mockwebserver.RecordedRequest) -> MockResponse> =
        listOfNotNull(state.settings.optString("twint_qr_path").substringBefore('?').ifEmpty { null }).associateWith { _ ->
            { _ ->
                val image = BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB)
                for (x in 0 until 120) for (y in 0 until 120) image.setRGB(x, y, if (x in 20 until 100 && y in 20 until 100) 0 else 0xFFFFFF)
                val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
                MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png))
            }
        }

    fun order(id: Int): StandInOrder? = orders.firstOrNull { it.id == id }

    // -- submit ------------------------------------------------------------------------------

    private fun submitOrder(s: StandInBackend.Session, a: StandInAccount, m: JSONObject) {
        val ref = m.optString("client_ref")
        val reply = backend.ok("order_result").put("client_ref", ref)
        // A replayed submit (offline queue) gets the stored order again.
        orders.firstOrNull { ref.isNotEmpty() && it.clientRef == ref }?.let { return backend.send(s, orderResult(reply, it)) }
        fun fail(code: String, error: String) = backend.send(s, reply.put("ok", false).put("code", code).put("error", error))
        val eventId = m.optInt("event_id").takeIf { it > 0 } ?: state.eventId
        if (eventId != state.eventId) return fail("WRONG_EVENT", "Falsche Veranstaltung.")
        val lines = StandInState.objects(m.optJSONArray("items") ?: JSONArray()).filter { it.optInt("quantity") > 0 }
        if (lines.isEmpty()) return fail("NO_ITEMS", "Keine Artikel zum Bestellen.")
        val tableId = m.optString("table_id").trim()
        val tableTab = m.optBoolean("table_tab")
        if (tableTab) {
            if (!state.settings.optBoolean("table_tabs_enabled")) return fail("TABLE_TABS_DISABLED", "Tischrechnungen sind nicht aktiv.")
            if (eventTable(tableId) == null) return fail("UNKNOWN_TABLE", "Tisch $tableId gibt es nicht.")
        }
        if (!stations.admitPickup(m, reply)) return backend.send(s, reply)
        val depositTypes = StandInState.objects(state.menu.getJSONArray("deposit_types")).associateBy { it.getInt("id") }
        val items = ArrayList<StandInOrderItem>()
        for (line in lines) {
            val itemId = line.optInt("item_id")
            val custom = line.optString("custom_name").trim()
            val (item, parent) = menuItem(itemId) ?: (null to null)
            if (item == null && custom.isEmpty()) return fail("UNKNOWN_ITEM", "Artikel $itemId gibt es nicht.")
            val roles = (parent ?: item)?.optJSONArray("roles")
            if (roles != null && (0 until roles.length()).none { roles.getString(it) == a.role }) {
                return backend.send(s, reply.put("ok", false).put("code", "ITEM_NOT_ALLOWED_FOR_ROLE").put("item_id", itemId)
                    .put("item_name", item?.getString("name")).put("error", "${item?.getString("name")} darf hier nicht verkauft werden."))
            }
            val deposit = item?.let { depositTypes[it.optInt("deposit_type_id")] }
            val depositQty = if (deposit != null) item.optInt("deposit_qty", 1) else 0
            items += StandInOrderItem(
                orderItemId = 0, itemId = itemId, name = item?.getString("name") ?: custom, parentName = parent?.getString("name"),
                price = item?.getDouble("price") ?: line.optDouble("unit_price", 0.0), quantity = line.getInt("quantity"),
                variant = line.optString("variant_label").ifEmpty { null }, notes = line.optString("notes").ifEmpty { null },
                depositUnit = deposit?.let { it.getDouble("amount") * depositQty } ?: 0.0, depositTypeId = deposit?.getInt("id"),
                depositQty = depositQty, depositName = deposit?.getString("name"),
                orderPoint = item?.optInt("order_point")?.takeIf { it > 0 } ?: line.optInt("custom_order_point").takeIf { it > 0 },
                minAge16 = item?.optBoolean("min_age_16") == true, minAge18 = item?.optBoolean("min_age_18") == true,
            )
        }
        // Stock: what each limited item has left, summed over the order's lines.
        for ((itemId, qty) in items.groupBy { it.itemId }.mapValues { e -> e.value.sumOf { it.quantity } }) {
            val left = state.stockLeft(itemId) ?: continue
            if (state.isSoldOut(itemId) || qty > left) {
                val name = items.first { it.itemId == itemId }.name
                return backend.send(s, reply.put("ok", false).put("code", "INSUFFICIENT_STOCK").put("item_id", itemId)
                    .put("item_name", name).put("available", if (itemId in state.manuallySoldOut) 0 else left).put("requested", qty)
                    .put("error", "$name: nur noch ${if (itemId in state.manuallySoldOut) 0 else left} verfügbar."))
            }
        }
        val sold = items.map { it.itemId }.toSet()
        items.forEach { state.addSold(it.itemId, it.quantity) }
        val order = StandInOrder(
            id = nextOrderId++, eventId = eventId, tableId = tableId, employeeId = a.employeeId, accountKey = a.key,
            employeeName = a.displayName, role = a.role,
            items = items.map { copyItem(it, nextOrderItemId++) }.toMutableList(),
            notes = m.optString("notes").ifEmpty { null }, clientRef = ref, tableTab = tableTab,
            published = m.optBoolean("notify_stations", true), pickupToken = m.optString("pickup_token").ifEmpty { null },
            ageCheck = m.optJSONObject("age_check")?.let { JSONObject(it.toString()).put("by_name", a.displayName).put("at", OffsetDateTime.now().toString()) },
        )
        orders += order
        backend.send(s, orderResult(reply, order))
        backend.sendHolds(sold)
        backend.pushStock(sold)
        backend.push(JSONObject().put("type", "new_order").put("event_id", eventId).put("order_id", order.id)
            .put("table_id", tableId).put("published", order.published)) { it !== s }
        if (order.tableId.isNotEmpty()) pushTablesChanged()
    }

    private fun orderResult(reply: JSONObject, order: StandInOrder): JSONObject = reply.put("ok", true).put("order_id", order.id)
        .put("price", order.price).put("deposit_amount", order.depositAmount).put("table_id", order.tableId)
        .put("items", JSONArray(order.items.mapIndexed { i, it -> JSONObject().put("index", i).put("order_item_id", it.orderItemId).put("item_id", it.itemId) }))

    private fun copyItem(i: StandInOrderItem, id: Int) = StandInOrderItem(
        id, i.itemId, i.name, i.parentName, i.price, i.quantity, i.variant, i.notes, i.depositUnit, i.depositTypeId, i.depositQty,
        i.depositName, i.orderPoint, i.minAge16, i.minAge18,
    )

    /** The menu item with this id and, for a variant, its parent item; else the stand article (StandInStand.items) with this id. */
    fun menuItem(itemId: Int): Pair<JSONObject, JSONObject?>? {
        for (page in StandInState.objects(state.menu.getJSONArray("pages"))) for (item in StandInState.objects(page.getJSONArray("items"))) {
            if (item.getInt("item_id") == itemId) return item to null
            StandInState.objects(item.optJSONArray("variants") ?: JSONArray()).firstOrNull { it.getInt("item_id") == itemId }?.let { return it to item }
        }
        return state.standItems[itemId]?.let { it to null }
    }

    fun eventTable(tableId: String): JSONObject? {
        val number = tableNumber(tableId)
        return StandInState.objects(state.event.optJSONArray("tables") ?: JSONArray()).firstOrNull { it.getString("number") == number }
    }

    // -- payment session -----------------------------------------------------------------------

    private fun paymentProgress(s: StandInBackend.Session, a: StandInAccount, m: JSONObject) {
        val reply = backend.ok("payment_progress_result").put("client_ref", m.optString("client_ref"))
        val order = order(m.optInt("order_id"))?.takeIf { it.isOpen }
            ?: return backend.send(s, reply.put("ok", false).put("code", "ORDER_NOT_OPEN").put("error", "Bestellung ist nicht mehr offen."))
        for (entry in StandInState.objects(m.optJSONArray("paid_items") ?: JSONArray())) {
            order.items.firstOrNull { it.orderItemId == entry.optInt("order_item_id") }
                ?.let { it.paidQuantity = entry.optInt("paid_quantity").coerceIn(0, it.quantity) }
        }
        for (key in listOf("accumulated_tip", "split_mode", "split_paid_persons", "split_total_persons", "payment_step",
            "payment_method_pending", "bon_redemptions", "wallet_redemptions", "payment_parts")) {
            if (m.has(key)) order.session.put(key, m.get(key))
        }
        order.paymentState = "in_progress"
        val session = sessionJson(order)
        backend.send(s, reply.put("session", session))
        backend.push(JSONObject().put("type", "payment_session_changed").put("session", session)) { it !== s }
    }

    /** The payment session as payment_progress_result and payment_session_changed carry it. */
    fun sessionJson(order: StandInOrder): JSONObject = StandInState.copy(order.session).put("order_id", order.id)
        .put("payment_state", order.paymentState)
        .put("paid_items", JSONArray(order.items.map { JSONObject().put("order_item_id", it.orderItemId).put("paid_quantity", it.paidQuantity) }))

    private fun paymentRelease(s: StandInBackend.Session, a: StandInAccount, m: JSONObject) {
        // Claims are not kept, so a release only confirms; the saved progress stays with the order.
        val reply = backend.ok("payment_release_result").put("client_ref", m.optString("client_ref"))
        if (m.has("table_number")) reply.put("table_number", m.optString("table_number")) else reply.put("order_id", m.optInt("order_id"))
        backend.send(s, reply)
    }

    private fun publishOrder(s: StandInBackend.Session, a: StandInAccount, m: JSONObject) {
        val reply = backend.ok("publish_order_result").put("client_ref", m.optString("client_ref"))
        val order = order(m.optInt("order_id"))?.takeIf { it.cancelledAt == null }
            ?: return backend.send(s, reply.put("ok", false).put("error", "Bestellung ${m.optInt("order_id")} gibt es nicht."))
        val announce = !order.published
        order.published = true
        backend.send(s, reply.put("order_id", order.id))
        if (announce) backend.push(JSONObject().put("type", "new_order").put("event_id", order.eventId).put("order_id", order.id)
            .put("table_id", order.tableId).put("published", true)) { it !== s }
    }

    private fun cancelOrder(s: StandInBackend.Session, a: StandInAccount, m: JSONObject) {
        val reply = backend.ok("cancel_order_result").put("order_id", m.optInt("order_id"))
        val order = order(m.optInt("order_id"))?.takeIf { it.isOpen }
            ?: return backend.send(s, reply.put("ok", false).put("deleted", false).put("error", "Bestellung ist nicht mehr offen."))
        val reason = when {
            order.session.optDouble("accumulated_tip", 0.0) > 0.001 -> "trinkgeld erfasst"
            order.items.any { it.paidQuantity > 0 } -> "bereits teilweise bezahlt"
            order.items.any { it.prepStatus != "open" } -> "zubereitung bereits begonnen"
            else -> null
        }
        if (reason != null) return backend.send(s, reply.put("ok", false).put("deleted", false).put("reason", reason))
        orders.remove(order)
        order.items.forEach { state.addSold(it.itemId, -it.quantity) }
        backend.send(s, reply.put("deleted", true))
        backend.sendHolds(order.items.map { it.itemId }.toSet())
        backend.pushStock(order.items.map { it.itemId }.toSet())
        backend.push(JSONObject().put("type", "order_cancelled").put("event_id", order.eventId).put("order_id", order.id)) { it !== s }
        if (order.tableId.isNotEmpty()) pushTablesChanged()
    }

    // -- mark paid -----------------------------------------------------------------------------

    private fun markPaid(s: StandInBackend.Session, a: StandInAccount, m: JSONObject) {
        val ref = m.optString("client_ref")
        paidResults[ref]?.let { return backend.send(s, it) }
        val reply = backend.ok("mark_paid_result").put("client_ref", ref)
        // A payment queued offline carries no order id: it names its order by the submit's client_ref,
        // else it is the newest open order of this account at its table.
        val order = if (m.optInt("order_id") > 0) order(m.optInt("order_id")) else {
            val orderRef = m.optString("order_client_ref")
            orders.lastOrNull { if (orderRef.isNotEmpty()) it.clientRef == orderRef else it.isOpen && it.accountKey == a.key && it.tableId == m.optString("table_id").trim() }
        }
        if (order == null || order.cancelledAt != null) {
            return backend.send(s, reply.put("ok", false).put("code", "ORDER_NOT_FOUND").put("error", "Bestellung nicht gefunden."))
        }
        reply.put("order_id", order.id)
        if (order.isPaid) return backend.send(s, reply.put("ok", false).put("code", "ALREADY_PAID").put("error", "Die Bestellung ist bereits bezahlt."))
        val bons = coverBons(orderLines(order), m.optJSONArray("bon_redemptions") ?: JSONArray())
        bons.error?.let { (code, error) -> return backend.send(s, reply.put("ok", false).put("code", code).put("error", error)) }
        if (!stations.redeem(order, a, m, reply)) return backend.send(s, reply)
        pay(order, a, m)
        if (bons.entries.isNotEmpty()) {
            // The bons cover what the money parts leave open (a station pays the deposit apart).
            val money = StandInState.objects(order.paymentParts).filter { it.optString("method") != "bon" }.sumOf { it.optDouble("amount") }
            order.bonAmount = round2(minOf(bons.amount, order.price - money))
            order.bons = JSONArray(bons.entries.map { StandInState.copy(it, "covered_items") })
            useBons(bons.entries.map { it.getInt("bon_id") }, s)
        }
        val result = reply.put("payment_method", order.paymentMethod).put("price", order.price).put("tip", order.tip)
            .put("deposit_amount", order.depositAmount).put("bon_amount", order.bonAmount).put("bons", order.bons)
            .put("rest_amount", round2(maxOf(0.0, order.price - order.bonAmount)))
        paidResults[ref] = result
        backend.send(s, result)
        pushPaid(order, s)
    }

    /** Books a payment on [order] from a mark_paid / mark_paid_table request. */
    fun pay(order: StandInOrder, a: StandInAccount, m: JSONObject, tip: Double = m.optDouble("tip", 0.0)) {
        val parts = m.optJSONArray("payment_parts") ?: JSONArray()
        val methods = StandInState.objects(parts).map { it.optString("method") }.distinct()
        order.paymentMethod = m.optString("payment_method").ifEmpty { null } ?: methods.singleOrNull() ?: if (methods.isEmpty()) "cash" else "mixed"
        order.paymentParts = parts
        order.tip = round2(maxOf(0.0, tip))
        StandInState.objects(m.optJSONArray("payment_photos") ?: JSONArray()).forEach { order.photoKinds += it.optString("kind") }
        order.paidAt = OffsetDateTime.now()
        order.status = "paid"
        order.paymentState = "paid"
        order.paidByName = a.displayName
        order.paidByRole = a.role
        order.items.forEach { it.paidQuantity = it.quantity }
    }

    private fun pushPaid(order: StandInOrder, from: StandInBackend.Session?) {
        backend.push(JSONObject().put("type", "order_paid").put("event_id", order.eventId).put("order_id", order.id)
            .put("payment_method", order.paymentMethod).put("tip", order.tip).put("bon_amount", order.bonAmount).put("bons", order.bons)
            .put("deposit_amount", order.depositAmount).put("paid_by_name", order.paidByName).put("paid_by_role", order.paidByRole)
            .put("sale_role", order.role)) { it !== from }
        if (order.tableId.isNotEmpty()) pushTablesChanged()
    }

    // -- lists ---------------------------------------------------------------------------------

    private fun listOrders(s: StandInBackend.Session, a: StandInAccount, m: JSONObject) {
        val scope = m.optString("scope").ifEmpty { if (m.optString("table_id").isNotBlank()) "table:${m.optString("table_id").trim()}" else "mine" }
        val viewer = m.optString("viewer_role").ifEmpty { a.role }
        val picked = orders.filter { o ->
            // Cancelled (stornoed) orders stay in the lists; a table's payment sees only live ones.
            (o.cancelledAt == null || !scope.startsWith("table:")) && when {
                scope.startsWith("table:") -> tableNumber(o.tableId) == tableNumber(scope.removePrefix("table:"))
                scope == "all" -> true
                else -> o.accountKey == a.key
            } && (!m.optBoolean("pickup_only") || isPickup(o.tableId)) && (o.published || viewer != "ausgabe")
        }.sortedByDescending { it.id }.take(m.optInt("limit", 100).coerceAtLeast(1))
        backend.send(s, backend.ok("orders_list").put("event_id", state.eventId).put("scope", scope).put("orders", JSONArray(picked.map(::orderJson))))
    }

    /** An order as list_orders gives it (the fields handleOrdersList reads). */
    fun orderJson(o: StandInOrder): JSONObject {
        val now = OffsetDateTime.now()
        val out = JSONObject().put("id", o.id).put("event_id", o.eventId).put("employee_id", o.employeeId ?: JSONObject.NULL)
            .put("employee_name", o.employeeName).put("employee_account", o.accountKey).put("table_id", o.tableId)
            .put("sector", eventTable(o.tableId)?.optString("sector") ?: "").put("price", o.price).put("status", o.status)
            .put("notes", o.notes ?: JSONObject.NULL).put("created_at", o.createdAt.toString())
            .put("age_seconds", Duration.between(o.createdAt, now).seconds).put("client_ref", o.clientRef)
            .put("table_tab", o.tableTab).put("published", o.published)
            .put("payment_state", o.paymentState).put("payment_method", o.paymentMethod ?: JSONObject.NULL)
            .put("payment_parts", if (o.isPaid) o.paymentParts else o.session.optJSONArray("payment_parts") ?: JSONArray())
            .put("tip", o.tip).put("bon_amount", o.bonAmount).put("bons", o.bons).put("sale_role", o.role)
            .put("paid_by_name", o.paidByName ?: JSONObject.NULL).put("paid_by_role", o.paidByRole ?: JSONObject.NULL)
            .put("deposit_amount", o.depositAmount).put("deposit_returned_amount", o.depositReturned)
            .put("age_check", o.ageCheck ?: JSONObject.NULL)
        for (key in listOf("accumulated_tip", "split_mode", "split_paid_persons", "split_total_persons", "payment_step",
            "payment_method_pending", "bon_redemptions", "wallet_redemptions")) {
            if (o.session.has(key)) out.put(key, o.session.get(key))
        }
        listOf("paid_at" to o.paidAt, "prepared_at" to o.preparedAt, "delivered_at" to o.deliveredAt, "cancelled_at" to o.cancelledAt)
            .forEach { (key, at) -> out.put(key, at?.toString() ?: JSONObject.NULL) }
        out.put("cancelled_by_name", o.cancelledByName ?: JSONObject.NULL)
        if ("before" in o.photoKinds) out.put("payment_photo_before_path", "/uploads/payment_photos/${o.id}_before.jpg")
        if ("after" in o.photoKinds) out.put("payment_photo_after_path", "/uploads/payment_photos/${o.id}_after.jpg")
        val depositTypes = StandInState.objects(state.menu.getJSONArray("deposit_types")).associateBy { it.getInt("id") }
        out.put("items", JSONArray(o.items.map { i ->
            val since = i.servedAt ?: i.readyAt ?: i.prepStartedAt ?: o.createdAt
            val item = menuItem(i.itemId)?.first
            JSONObject().put("order_item_id", i.orderItemId).put("item_id", i.itemId).put("item_name", i.name)
                .put("parent_name", i.parentName ?: JSONObject.NULL).put("item_price", i.price).put("quantity", i.quantity)
                .put("paid_quantity", i.paidQuantity).put("item_notes", i.notes ?: JSONObject.NULL)
                .put("variant_label", i.variant ?: JSONObject.NULL).put("prep_status", i.prepStatus)
                .put("order_point", i.orderPoint ?: JSONObject.NULL).put("min_age_16", if (i.minAge16) 1 else 0)
                .put("min_age_18", if (i.minAge18) 1 else 0).put("is_vegan", if (item?.optBoolean("is_vegan") == true) 1 else 0)
                .put("is_vegetarian", if (item?.optBoolean("is_vegetarian") == true) 1 else 0)
                .put("prep_started_at", i.prepStartedAt?.toString() ?: JSONObject.NULL)
                .put("ready_at", i.readyAt?.toString() ?: JSONObject.NULL).put("served_at", i.servedAt?.toString() ?: JSONObject.NULL)
                .put("phase_since", since.toString()).put("phase_seconds", Duration.between(since, now).seconds)
                .put("deposit_type_id", i.depositTypeId ?: JSONObject.NULL).put("deposit_quantity", i.quantity * i.depositQty)
                .put("deposit_unit_amount", if (i.depositQty > 0) i.depositUnit / i.depositQty else 0.0)
                .put("deposit_name", i.depositName ?: JSONObject.NULL)
                .put("deposit_show_output", depositTypes[i.depositTypeId]?.optBoolean("show_on_output") == true)
        }))
        return out
    }

    /** Pushes a change of [order] to the other sessions (order_updated, or [type]); table orders also refresh the open tables. */
    fun pushChange(order: StandInOrder, type: String = "order_updated", from: StandInBackend.Session? = null) {
        backend.push(JSONObject().put("type", type).put("event_id", order.eventId).put("order_id", order.id)) { it !== from }
        if (order.tableId.isNotEmpty() && !isPickup(order.tableId)) pushTablesChanged()
    }

    fun pushTablesChanged() = backend.push(JSONObject().put("type", "open_tables_changed").put("event_id", state.eventId))

    // -- tables --------------------------------------------------------------------------------

    /** Tables with open orders: count, open amount, deposit and the oldest order's age. */
    fun openTables(): List<JSONObject> {
        val now = OffsetDateTime.now()
        return orders.filter { it.isOpen && it.tableId.isNotEmpty() && !isPickup(it.tableId) }.groupBy { tableNumber(it.tableId) }
            .map { (number, open) ->
                val table = eventTable(number)
                val oldest = open.minOf { it.createdAt }
                JSONObject().put("number", number).put("name", table?.optString("name")?.ifEmpty { null } ?: JSONObject.NULL)
                    .put("sector", table?.optString("sector") ?: JSONObject.NULL).put("order_count", open.size)
                    .put("open_amount", round2(open.sumOf { it.openAmount })).put("deposit_amount", round2(open.sumOf { it.depositAmount }))
                    .put("oldest_created_at", oldest.toString()).put("oldest_age_seconds", Duration.between(oldest, now).seconds)
                    .put("order_ids", JSONArray(open.map { it.id }))
            }.sortedBy { it.getString("number").toIntOrNull() ?: Int.MAX_VALUE }
    }

    private fun markPaidTable(s: StandInBackend.Session, a: StandInAccount, m: JSONObject) {
        val ref = m.optString("client_ref")
        paidResults[ref]?.let { return backend.send(s, it) }
        val number = tableNumber(m.optString("table_number"))
        val ids = (0 until (m.optJSONArray("order_ids")?.length() ?: 0)).map { m.getJSONArray("order_ids").optInt(it) }
        val reply = backend.ok("mark_paid_table_result").put("client_ref", ref).put("table_number", number).put("order_ids", JSONArray(ids))
        if (!state.settings.optBoolean("table_tabs_enabled")) {
            return backend.send(s, reply.put("ok", false).put("code", "TABLE_TABS_DISABLED").put("error", "Tischrechnungen sind nicht aktiv."))
        }
        val atTable = orders.filter { tableNumber(it.tableId) == number && it.cancelledAt == null }
        val named = ids.mapNotNull { id -> atTable.firstOrNull { it.id == id } }
        if (named.isEmpty() || named.size != ids.size) {
            return backend.send(s, reply.put("ok", false).put("code", "ORDER_IDS_REQUIRED").put("error", "Bestellungen gehören nicht zu Tisch $number."))
        }
        if (named.all { it.isPaid }) return backend.send(s, reply.put("ok", false).put("code", "ALREADY_PAID").put("already_paid", true).put("total", 0))
        val openNow = atTable.filter { it.isOpen }.map { it.id }.sorted()
        if (openNow != ids.sorted()) {
            return backend.send(s, reply.put("ok", false).put("code", "TABLE_CHANGED").put("order_ids_now", JSONArray(openNow))
                .put("error", "Am Tisch $number hat sich etwas geändert."))
        }
        val total = round2(named.sumOf { it.price })
        var index = 0
        val bons = coverBons(named.flatMap { o -> orderLines(o).map { BonLine(index++, it.orderItemId, it.itemId, it.name, it.quantity, it.unitPrice) } },
            m.optJSONArray("bon_redemptions") ?: JSONArray())
        bons.error?.let { (code, error) -> return backend.send(s, reply.put("ok", false).put("code", code).put("error", error)) }
        // The tip, the parts and the bons go with the first order; the others are paid by the same method.
        named.forEachIndexed { i, o -> pay(o, a, if (i == 0) m else JSONObject().put("payment_method", named.first().paymentMethod), if (i == 0) m.optDouble("tip", 0.0) else 0.0) }
        if (bons.entries.isNotEmpty()) {
            named.first().bonAmount = bons.amount
            named.first().bons = JSONArray(bons.entries.map { StandInState.copy(it, "covered_items") })
            useBons(bons.entries.map { it.getInt("bon_id") }, s)
        }
        val result = reply.put("total", total).put("deposit_amount", round2(named.sumOf { it.depositAmount }))
            .put("bon_amount", round2(named.sumOf { it.bonAmount })).put("payment_method", named.first().paymentMethod)
        paidResults[ref] = result
        backend.send(s, result)
        named.forEach { pushPaid(it, s) }
    }

    // -- bons ----------------------------------------------------------------------------------

    /** One payable line for the bon rules: position, order line (if stored), item, units, price per unit. */
    class BonLine(val index: Int, val orderItemId: Int?, val itemId: Int, val name: String, val quantity: Int, val unitPrice: Double)

    /** Bons applied to lines: per bon its entry (bon_id, name, helper_name, covered_amount, covered_items), or an error. */
    class BonCover(val entries: List<JSONObject>, val error: Pair<String, String>? = null) {
        val amount: Double get() = round2(entries.sumOf { it.getDouble("covered_amount") })
    }

    fun orderLines(order: StandInOrder) = order.items.mapIndexed { i, it ->
        BonLine(i, it.orderItemId, it.itemId, it.variant ?: it.name, it.quantity, round2(it.price + it.depositUnit))
    }

    /** The bon types of the event settings by id. */
    private fun bonTypes(): Map<Int, JSONObject> = if (!state.settings.optBoolean("bons_enabled")) emptyMap()
        else StandInState.objects(state.settings.optJSONArray("bons") ?: JSONArray()).associateBy { it.getInt("id") }

    /**
     * Applies [redemptions] in order: a menu bon takes its items' units, a free bon up to free_qty units
     * of its items (dearest first), a credit bon its amount from what is still open.
     */
    fun coverBons(lines: List<BonLine>, redemptions: JSONArray): BonCover {
        if (redemptions.length() == 0) return BonCover(emptyList())
        val types = bonTypes()
        if (types.isEmpty()) return BonCover(emptyList(), "BON_DISABLED" to "Bons sind für diesen Anlass nicht freigeschaltet.")
        if (redemptions.length() > 10) return BonCover(emptyList(), "BON_TOO_MANY" to "Zu viele Bons für eine Bestellung (maximal 10).")
        val units = lines.map { it.quantity }.toIntArray()
        val open = lines.map { it.quantity * it.unitPrice }.toDoubleArray()
        val usedNow = HashMap<Int, Int>()
        val entries = ArrayList<JSONObject>()
        for (r in StandInState.objects(redemptions)) {
            val type = types[r.optInt("bon_id")] ?: return BonCover(emptyList(), "BON_NOT_FOUND" to "Bon nicht gefunden.")
            val helper = r.optString("helper_name").trim()
            if (type.optBoolean("require_helper_name") && helper.isEmpty()) {
                return BonCover(emptyList(), "BON_HELPER_NAME_REQUIRED" to "Für ${type.getString("name")} fehlt der Name des Helfers.")
            }
            val id = type.getInt("id")
            val total = type.optInt("quantity_total")
            if (total > 0 && type.optInt("quantity_used") + (usedNow[id] ?: 0) >= total) {
                return BonCover(emptyList(), "BON_EXHAUSTED" to "${type.getString("name")} ist aufgebraucht.")
            }
            val covered = ArrayList<JSONObject>()
            fun takeUnits(i: Int, n: Int, kind: String) {
                if (n <= 0) return
                units[i] -= n
                val amount = minOf(open[i], n * lines[i].unitPrice)
                open[i] -= amount
                covered += JSONObject().put("index", lines[i].index).put("order_item_id", lines[i].orderItemId ?: JSONObject.NULL)
                    .put("item_id", lines[i].itemId).put("name", lines[i].name).put("quantity", n).put("amount", round2(amount)).put("kind", kind)
            }
            for (menuItem in StandInState.objects(type.optJSONArray("menu_items") ?: JSONArray())) {
                var want = maxOf(1, menuItem.optInt("qty"))
                lines.indices.filter { lines[it].itemId == menuItem.optInt("item_id") }.forEach { i ->
                    val n = minOf(want, units[i]); takeUnits(i, n, "menu"); want -= n
                }
            }
            val freeIds = (0 until (type.optJSONArray("free_items")?.length() ?: 0)).map { k ->
                type.getJSONArray("free_items").let { it.optJSONObject(k)?.optInt("item_id") ?: it.optInt(k) }
            }
            var free = type.optInt("free_qty")
            lines.indices.filter { lines[it].itemId in freeIds }.sortedByDescending { lines[it].unitPrice }.forEach { i ->
                val n = minOf(free, units[i]); takeUnits(i, n, "free"); free -= n
            }
            var credit = type.optDouble("amount", 0.0)
            for (i in lines.indices) {
                if (credit <= 0.001 || open[i] <= 0.001) continue
                val amount = minOf(credit, open[i])
                open[i] -= amount
                credit -= amount
                covered += JSONObject().put("index", lines[i].index).put("order_item_id", lines[i].orderItemId ?: JSONObject.NULL)
                    .put("item_id", lines[i].itemId).put("name", lines[i].name).put("quantity", 0).put("amount", round2(amount)).put("kind", "credit")
            }
            if (covered.isEmpty()) return BonCover(emptyList(), "BON_NOT_APPLICABLE" to "${type.getString("name")} deckt keine Position dieser Bestellung.")
            usedNow[id] = (usedNow[id] ?: 0) + 1
            entries += JSONObject().put("bon_id", id).put("name", type.getString("name")).put("helper_name", helper)
                .put("covered_amount", round2(covered.sumOf { it.getDouble("amount") })).put("covered_items", JSONArray(covered))
                .put("remaining", if (total > 0) total - type.optInt("quantity_used") - usedNow.getValue(id) else JSONObject.NULL)
        }
        return BonCover(entries)
    }

    /** Counts the redeemed bons in the event settings and tells every session (bons_changed). */
    private fun useBons(ids: List<Int>, from: StandInBackend.Session?) {
        val types = bonTypes()
        ids.forEach { id -> types[id]?.let { it.put("quantity_used", it.optInt("quantity_used") + 1) } }
        backend.push(JSONObject().put("type", "bons_changed").put("event_id", state.eventId).put("bons", JSONArray(ids.distinct().mapNotNull { types[it] }
            .map { JSONObject().put("id", it.getInt("id")).put("quantity_used", it.optInt("quantity_used")) })))
    }

    private fun bonQuote(s: StandInBackend.Session, a: StandInAccount, m: JSONObject) {
        val reply = backend.ok("bon_quote_result").put("client_ref", m.optString("client_ref"))
        val requested = StandInState.objects(m.optJSONArray("items") ?: JSONArray())
        val order = order(m.optInt("order_id"))
        val lines = if (requested.isEmpty() && order != null) orderLines(order) else requested.map {
            val itemId = it.optInt("item_id")
            BonLine(it.optInt("index"), null, itemId, menuItem(itemId)?.first?.optString("name") ?: "Artikel", it.optInt("quantity"), it.optDouble("unit_price", 0.0))
        }
        val cover = coverBons(lines, m.optJSONArray("bon_redemptions") ?: JSONArray())
        cover.error?.let { (code, error) -> return backend.send(s, reply.put("ok", false).put("code", code).put("error", error)) }
        val total = round2(lines.sumOf { it.quantity * it.unitPrice })
        backend.send(s, reply.put("total", total).put("bon_amount", cover.amount).put("rest_amount", round2(maxOf(0.0, total - cover.amount)))
            .put("bons", JSONArray(cover.entries)))
    }

    companion object {
        fun isPickup(tableId: String) = tableId.trim().lowercase().startsWith("nr:")
        /** A table id as its number, as the app reads it: the part after the last "|" ("Saal|4" is table 4). */
        fun tableNumber(tableId: String): String = tableId.substringAfterLast('|').trim()
    }
}
