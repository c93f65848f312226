// Stand-in backend (not the real backend): the stand area. A stand role's own articles (stand
// items: seeded from seed.json `stand.items`, then created, edited, archived and restocked by the
// app; sales lower their stock through StandInState.addSold) and per stand role its layout of
// pages, slots, the unplaced pool and the released menu items, built at first use from the menu's
// pages. The stand's `menu_data` follows its layout (StandInState.pagesFor); every change is pushed
// to the stand's sessions as `menu_changed`.
package ch.dranera.taporder.stubs

import java.util.TreeMap
import org.json.JSONArray
import org.json.JSONObject

class StandInStand(private val backend: StandInBackend) : StandInArea {
    private val state get() = backend.state

    /** One page of a stand's layout: slot position to item id. */
    class Page(val id: Int, var name: String, var color: String?, var columns: Int, var rows: Int) {
        val slots = TreeMap<Int, Int>()
        val capacity get() = columns * rows
        fun firstFree(): Int? = (0 until capacity).firstOrNull { it !in slots }
    }

    /** A stand role's layout: its pages in order, and the menu items taken off its grid. */
    class Layout(val pages: MutableList<Page>, val released: MutableSet<Int> = LinkedHashSet())

    /** Stand items by id, in the shape of `stand_items` (`stand_item: true`). */
    val items = LinkedHashMap<Int, JSONObject>()
    /** Layouts by stand role. */
    val layouts = HashMap<String, Layout>()
    private val seedPlacements = LinkedHashMap<Int, Pair<Int, Int>>()
    private var nextPageId = 0
    private var nextItemId = 0

    init {
        for (seed in StandInState.objects(state.seed.optJSONObject("stand")?.optJSONArray("items") ?: JSONArray())) {
            val id = seed.getInt("item_id")
            if (seed.has("page_id")) seedPlacements[id] = seed.getInt("page_id") to seed.getInt("grid_position")
            items[id] = StandInState.copy(seed, "page_id", "grid_position").put("stand_item", true)
        }
        state.pagesFor = { role -> if (isStand(role)) menuPages(role) else null }
        state.standItems = items
    }

    override val handlers: Map<String, (StandInBackend.Session, StandInAccount, JSONObject) -> Unit> = mapOf(
        "stand_layout_get" to stand("stand_layout") { _, a, _ -> layoutJson(a.role).put("type", "stand_layout").put("ok", true) },
        "stand_items_list" to stand("stand_items") { _, a, _ ->
            backend.ok("stand_items").put("items", JSONArray(items.values.toList())).put("role_label", state.roleLabel(a.role))
        },
        "stand_page_save" to command(::savePage),
        "stand_page_delete" to command(::deletePage),
        "stand_pages_reorder" to command(::reorderPages),
        "stand_item_place" to command(::placeItem),
        "stand_item_unplace" to command(::unplaceItem),
        "stand_item_save" to command(::saveItem),
        "stand_item_visibility" to command(::setVisibility),
        "stand_item_stock" to command(::changeStock),
    )

    private fun isStand(role: String) = role.trim().lowercase().startsWith("stand")

    /** Refused with STAND_FORBIDDEN for roles other than a stand. */
    private fun stand(replyType: String, reply: (StandInBackend.Session, StandInAccount, JSONObject) -> JSONObject) =
        { s: StandInBackend.Session, a: StandInAccount, m: JSONObject ->
            backend.send(s, if (isStand(a.role)) reply(s, a, m) else refusal(replyType, "STAND_FORBIDDEN", "Diese Funktion gibt es nur für das Stand-Login."))
        }

    private class Refused(val code: String, message: String) : Exception(message)

    private fun refusal(type: String, code: String, message: String) =
        JSONObject().put("type", type).put("ok", false).put("code", code).put("message", message)

    /** A command: `<type>_result` with the client_ref, what [run] gives and the new layout; the stand's sessions get `menu_changed`. */
    private fun command(run: (Layout, StandInAccount, JSONObject, JSONObject) -> Unit) = { s: StandInBackend.Session, a: StandInAccount, m: JSONObject ->
        val type = m.optString("type") + "_result"
        val ref = m.opt("client_ref") ?: JSONObject.NULL
        if (!isStand(a.role)) {
            backend.send(s, refusal(type, "STAND_FORBIDDEN", "Diese Funktion gibt es nur für das Stand-Login.").put("client_ref", ref))
        } else {
            val out = backend.ok(type).put("client_ref", ref)
            try {
                run(layout(a.role), a, m, out)
                backend.send(s, out.put("layout", layoutJson(a.role)))
                backend.push(JSONObject().put("type", "menu_changed").put("reason", "stand")) { isStand(it.account?.role.orEmpty()) }
            } catch (e: Refused) {
                backend.send(s, refusal(type, e.code, e.message.orEmpty()).put("client_ref", ref))
            }
        }
    }

    private fun layout(role: String) = layouts.getOrPut(role) {
        val grid = state.menu
        Layout(StandInState.objects(grid.getJSONArray("pages")).mapTo(ArrayList()) { p ->
            Page(p.getInt("id"), p.getString("name"), p.optString("color").ifEmpty { null },
                p.optInt("grid_columns", grid.optInt("grid_columns", 4)), p.optInt("grid_rows", grid.optInt("grid_rows", 4))).apply {
                StandInState.objects(p.getJSONArray("items")).filter { visible(it, role) }
                    .forEach { slots.putIfAbsent(it.optInt("grid_position"), it.getInt("item_id")) }
                seedPlacements.filter { it.value.first == id }.forEach { (item, at) -> slots.putIfAbsent(at.second, item) }
            }
        })
    }

    private fun visible(item: JSONObject, role: String) =
        item.optJSONArray("roles")?.let { r -> (0 until r.length()).any { r.getString(it) == role } } ?: true

    /** The menu's items the role sells, by id. */
    private fun menuItems(role: String): Map<Int, JSONObject> = StandInState.objects(state.menu.getJSONArray("pages"))
        .flatMap { StandInState.objects(it.getJSONArray("items")) }.filter { visible(it, role) }.associateBy { it.getInt("item_id") }

    private fun isActive(id: Int) = items[id]?.optBoolean("active", true) ?: true

    private fun unplaced(l: Layout) = items.keys.filter { id -> isActive(id) && l.pages.none { id in it.slots.values } }

    /** Takes [id] off every page; the slots it had. */
    private fun takeOff(l: Layout, id: Int): List<Pair<Page, Int>> =
        l.pages.flatMap { p -> p.slots.filterValues { it == id }.keys.map { p to it } }.onEach { (p, at) -> p.slots.remove(at) }

    /** Moves what stands on [page] from [from] on into the pool (menu items: released); their ids. */
    private fun clear(l: Layout, page: Page, from: Int): List<Int> {
        val moved = page.slots.tailMap(from).values.toList()
        page.slots.tailMap(from).clear()
        l.released += moved.filter { it !in items }
        return moved
    }

    private fun page(l: Layout, m: JSONObject) =
        l.pages.firstOrNull { it.id == m.optInt("page_id") } ?: throw Refused("STAND_PAGE_NOT_FOUND", "Seite nicht gefunden.")

    private fun savePage(l: Layout, a: StandInAccount, m: JSONObject, out: JSONObject) {
        val name = m.optString("name").trim()
        if (name.isEmpty() || name.length > 60) throw Refused("STAND_INVALID_NAME", "Seitenname fehlt oder ist zu lang.")
        val columns = m.optInt("grid_columns")
        val rows = m.optInt("grid_rows")
        if (columns !in 1..8 || rows !in 1..10) throw Refused("STAND_INVALID_GRID", "Raster ausserhalb 1-8 x 1-10.")
        val page = if (m.has("page_id")) page(l, m) else {
            if (nextPageId == 0) nextPageId = layouts.values.flatMap { it.pages }.maxOf { it.id } + 1
            Page(nextPageId++, name, null, columns, rows).also { l.pages += it }
        }
        page.name = name
        page.columns = columns
        page.rows = rows
        if (m.has("color")) page.color = m.optString("color").trim().ifEmpty { null }
        out.put("page_id", page.id).put("moved_to_unplaced", JSONArray(clear(l, page, page.capacity)))
    }

    private fun deletePage(l: Layout, a: StandInAccount, m: JSONObject, out: JSONObject) {
        val page = page(l, m)
        if (l.pages.size == 1) throw Refused("STAND_LAST_PAGE", "Die letzte Seite kann nicht gelöscht werden.")
        out.put("page_id", page.id).put("moved_to_unplaced", JSONArray(clear(l, page, 0)))
        l.pages.remove(page)
    }

    private fun reorderPages(l: Layout, a: StandInAccount, m: JSONObject, out: JSONObject) {
        val ids = m.optJSONArray("page_ids")?.let { r -> List(r.length()) { r.optInt(it) } }.orEmpty()
        if (ids.sorted() != l.pages.map { it.id }.sorted()) throw Refused("STAND_PAGE_NOT_FOUND", "Die Seitenliste ist nicht mehr aktuell.")
        l.pages.sortBy { ids.indexOf(it.id) }
    }

    /** Places the item; an item already on the slot takes the placed item's former slot, or goes to the pool. */
    private fun placeItem(l: Layout, a: StandInAccount, m: JSONObject, out: JSONObject) {
        val id = m.optInt("item_id")
        if (!(id in items && isActive(id)) && id !in menuItems(a.role)) throw Refused("STAND_ITEM_NOT_FOUND", "Artikel nicht gefunden.")
        val page = page(l, m)
        val at = m.optInt("grid_position", -1)
        if (at !in 0 until page.capacity) throw Refused("STAND_INVALID_POSITION", "Dieser Platz ist nicht verfügbar.")
        val from = takeOff(l, id).firstOrNull()
        l.released -= id
        val occupant = page.slots.put(at, id)
        val moved = when {
            occupant == null || occupant == id -> emptyList()
            from != null -> { from.first.slots[from.second] = occupant; emptyList() }
            else -> { if (occupant !in items) l.released += occupant; listOf(occupant) }
        }
        out.put("page_id", page.id).put("item_id", id).put("moved_to_unplaced", JSONArray(moved))
    }

    private fun unplaceItem(l: Layout, a: StandInAccount, m: JSONObject, out: JSONObject) {
        val page = page(l, m)
        val id = m.optInt("item_id")
        if (!page.slots.values.remove(id)) throw Refused("STAND_ITEM_NOT_FOUND", "Der Artikel liegt nicht auf dieser Seite.")
        if (id !in items) l.released += id
        out.put("page_id", page.id).put("item_id", id)
    }

    private fun standItem(m: JSONObject) = items[m.optInt("item_id")] ?: throw Refused("STAND_ITEM_NOT_FOUND", "Artikel nicht gefunden.")

    /** Creates (no item_id) or edits a stand item; a new one goes to the asked slot, else the page's first free one, else the pool. */
    private fun saveItem(l: Layout, a: StandInAccount, m: JSONObject, out: JSONObject) {
        val name = m.optString("name").trim()
        if (name.isEmpty() || name.length > 150) throw Refused("STAND_INVALID_NAME", "Name fehlt oder ist zu lang.")
        val price = m.optString("price").toDoubleOrNull()
        if (price == null || price !in 0.0..1000.0 || Math.round(price * 100) % 5 != 0L) throw Refused("STAND_INVALID_PRICE", "Ungültiger Preis.")
        val item = if (m.has("item_id")) standItem(m) else {
            val stock = if (m.isNull("stock")) null else m.optInt("stock", -1)
            if (stock != null && stock !in 0..9999) throw Refused("STAND_INVALID_STOCK", "Ungültige Menge.")
            if (nextItemId == 0) nextItemId = (items.keys + menuItems(a.role).keys).max() + 1
            JSONObject().put("item_id", nextItemId++).put("stand_item", true).put("active", true).put("stock", stock ?: JSONObject.NULL)
                .put("stock_added", stock ?: 0).put("sold", 0).put("created_by_name", a.displayName)
        }
        for (key in listOf("allergens", "description")) item.put(key, m.optString(key).trim())
        for (key in listOf("is_vegan", "is_vegetarian", "min_age_16", "min_age_18")) item.put(key, m.optBoolean(key))
        item.put("name", name).put("price", price).put("order_point", m.optInt("order_point", -1))
        if (m.has("image_path")) item.put("image_path", m.opt("image_path"))
        val id = item.getInt("item_id")
        if (id !in items) {
            items[id] = item
            l.pages.firstOrNull { it.id == m.optInt("page_id") }?.let { page ->
                val at = m.optInt("grid_position", -1).takeIf { it in 0 until page.capacity && it !in page.slots } ?: page.firstFree()
                if (at != null) page.slots[at] = id
            }
        }
        out.put("item_id", id).put("item", item)
    }

    /** Archives (active false: off every page and out of sale) or shows the item again (into the pool). */
    private fun setVisibility(l: Layout, a: StandInAccount, m: JSONObject, out: JSONObject) {
        val item = standItem(m)
        val active = m.optBoolean("active", true)
        item.put("active", active)
        if (!active) layouts.values.forEach { takeOff(it, item.getInt("item_id")) }
        out.put("item_id", item.getInt("item_id")).put("item", item)
    }

    /** `add` adds the quantity (1-9999) to the stock, `set` sets it (0-9999; null: unlimited). */
    private fun changeStock(l: Layout, a: StandInAccount, m: JSONObject, out: JSONObject) {
        val item = standItem(m)
        val add = m.optString("mode") == "add"
        val quantity = if (m.isNull("quantity")) null else m.optInt("quantity", -1)
        if (if (add) quantity == null || quantity !in 1..9999 else quantity != null && quantity !in 0..9999) {
            throw Refused("STAND_INVALID_STOCK", "Ungültige Menge.")
        }
        val sold = item.optInt("sold")
        val stock = if (item.isNull("stock")) null else item.optInt("stock")
        if (add) item.put("stock", (stock ?: 0) + quantity!!).put("stock_added", item.optInt("stock_added") + quantity)
        else item.put("stock", quantity ?: JSONObject.NULL).put("stock_added", sold + (quantity ?: 0))
        out.put("item_id", item.getInt("item_id")).put("item", item)
    }

    /** The layout as `stand_layout` and the command results carry it. */
    fun layoutJson(role: String): JSONObject {
        val l = layout(role)
        val menuItems = menuItems(role)
        val catalog = menuItems.values.map { JSONObject().put("item_id", it.getInt("item_id")).put("name", it.getString("name")).put("price", it.getDouble("price")) } +
            items.values.map { JSONObject().put("item_id", it.getInt("item_id")).put("name", it.getString("name")).put("price", it.getDouble("price"))
                .put("stand_item", true).put("active", it.optBoolean("active", true)) }
        return JSONObject().put("role_key", role).put("role_label", state.roleLabel(role)).put("layout_key", "stand:$role")
            .put("menu_grid", JSONObject().put("columns", state.menu.optInt("grid_columns")).put("rows", state.menu.optInt("grid_rows")))
            .put("pages", JSONArray(l.pages.mapIndexed { i, p ->
                JSONObject().put("page_id", p.id).put("name", p.name).put("color", p.color ?: JSONObject.NULL)
                    .put("grid_columns", p.columns).put("grid_rows", p.rows).put("sort_order", i)
                    .put("items", JSONArray(p.slots.map { (at, id) -> JSONObject().put("item_id", id).put("grid_position", at) }))
            }))
            .put("unplaced", JSONArray(unplaced(l))).put("released", JSONArray(l.released.toList())).put("catalog", JSONArray(catalog))
    }

    /** The stand's menu pages (as in the seed's menu) from its layout; stand items carry their stock. */
    private fun menuPages(role: String): JSONArray {
        val menuItems = menuItems(role)
        return JSONArray(layout(role).pages.map { p ->
            val placed = p.slots.mapNotNull { (at, id) ->
                val item = items[id]?.takeIf { isActive(id) }?.let {
                    StandInState.copy(it, "stock_added", "sold").put("stand_stock_added", it.optInt("stock_added")).put("stand_sold", it.optInt("sold"))
                        .put("sold_out", !it.isNull("stock") && it.optInt("stock") <= 0)
                } ?: menuItems[id]?.let { StandInState.copy(it) }
                item?.put("grid_position", at)
            }
            JSONObject().put("id", p.id).put("name", p.name).put("color", p.color ?: JSONObject.NULL)
                .put("grid_columns", p.columns).put("grid_rows", p.rows).put("items", JSONArray(placed))
        })
    }
}
