// Stand-in backend (not the real backend): the in-memory data of the stand-in in stubs/, seeded from
// seed.json beside this file, and the rules that build the session replies from it (accounts by
// token, group members, the event's menu with its stock, shifts, alerts and their answers).
package ch.dranera.taporder.stubs

import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

/** One login account: a staff member (personal token) or a member of a group token. */
class StandInAccount(
    val key: String,
    val token: String,
    val role: String,
    val employeeId: Int?,
    val functionEntryId: Int?,
    val firstName: String,
    val lastName: String,
    val shift: JSONObject?,
    val kasseEnabled: Boolean,
    var lastLoginAt: String?,
) {
    val displayName: String get() = "$firstName $lastName".trim()
}

/** A message the event lead sends to the devices; answers are kept per account. */
class StandInAlert(
    val id: Int,
    val title: String,
    val text: String,
    val fromName: String,
    val createdAt: String,
    val requiresAnswer: Boolean,
    val answerMode: String,
    val answerOptions: List<String>,
    val answerMaxLength: Int,
    /** Account keys the alert goes to; null means every account of the event. */
    val recipients: Set<String>?,
) {
    val answers = LinkedHashMap<String, String?>()

    fun isFor(account: StandInAccount) = recipients == null || account.key in recipients

    fun toJson() = JSONObject()
        .put("type", "app_alert").put("alert_id", id).put("title", title).put("text", text)
        .put("from_name", fromName).put("created_at", createdAt).put("requires_answer", requiresAnswer)
        .put("answer_mode", answerMode).put("answer_options", JSONArray(answerOptions))
        .put("answer_max_length", answerMaxLength)
}

class StandInState(val seed: JSONObject) {
    val roleLabels: JSONObject = seed.getJSONObject("roles")
    val event: JSONObject = seed.getJSONObject("event")
    val eventId: Int = event.getInt("id")
    val settings: JSONObject = event.getJSONObject("settings")
    val appRelease: JSONObject? = seed.optJSONObject("app_release")
    val menu: JSONObject = seed.getJSONObject("menu")

    /** Personal staff accounts by token. */
    val staff = LinkedHashMap<String, StandInAccount>()
    /** Group tokens: role and shift of the group, and the members created so far. */
    val groups = LinkedHashMap<String, Pair<JSONObject, MutableList<StandInAccount>>>()
    /** Per limited item: units sold, booked by [addSold]. */
    val stockSold = HashMap<Int, Int>()
    val manuallySoldOut = HashSet<Int>()
    /** The stand's own articles by id (StandInStand.items): `stock` is what is left (null: no limit), `sold` what went out. */
    var standItems: Map<Int, JSONObject> = emptyMap()
    val alerts = ArrayList<StandInAlert>()
    /** ack_app_hint entries by client_ref: account, hint key, answer. */
    val hintAcks = LinkedHashMap<String, Triple<String, String, String?>>()
    /** The pages a role's menu shows instead of the menu's own (the stand's come from its layout); null: the menu's. */
    var pagesFor: (role: String) -> JSONArray? = { null }
    private var nextFunctionEntryId = 900
    private var nextAlertId = 1

    init {
        for (s in objects(seed.getJSONArray("staff"))) {
            staff[s.getString("token")] = StandInAccount(
                key = "emp:" + s.getInt("employee_id"), token = s.getString("token"), role = s.getString("role"),
                employeeId = s.getInt("employee_id"), functionEntryId = s.optInt("function_entry_id").takeIf { it > 0 },
                firstName = s.getString("first_name"), lastName = s.getString("last_name"),
                shift = s.optJSONObject("shift"), kasseEnabled = s.optBoolean("kasse_enabled"), lastLoginAt = null,
            )
        }
        for (g in objects(seed.getJSONArray("groups"))) {
            val token = g.getString("token")
            val members = objects(g.optJSONArray("members") ?: JSONArray()).map { m ->
                StandInAccount(
                    key = m.getString("account_key"), token = token, role = g.getString("role"), employeeId = null,
                    functionEntryId = m.getInt("function_entry_id"), firstName = m.getString("first_name"),
                    lastName = m.getString("last_name"), shift = g.optJSONObject("shift"), kasseEnabled = false,
                    lastLoginAt = m.optString("last_login_at").ifEmpty { null },
                )
            }
            groups[token] = g to members.toMutableList()
        }
    }

    val accounts: List<StandInAccount> get() = staff.values + groups.values.flatMap { it.second }

    fun roleLabel(role: String): String = roleLabels.optString(role).ifEmpty { role }

    /** Group members whose name is the entered one, or close to it (same last name, or same first name and initial). */
    fun groupCandidates(token: String, first: String, last: String): Pair<List<StandInAccount>, List<StandInAccount>> {
        val members = groups[token]?.second ?: return emptyList<StandInAccount>() to emptyList()
        fun eq(a: String, b: String) = a.trim().equals(b.trim(), ignoreCase = true)
        val exact = members.filter { eq(it.firstName, first) && eq(it.lastName, last) }
        val close = members.filter {
            it !in exact && (eq(it.lastName, last) || (eq(it.firstName, first) && it.lastName.take(1).equals(last.take(1), true)))
        }
        return exact to close
    }

    fun addGroupMember(token: String, first: String, last: String): StandInAccount {
        val (group, members) = groups.getValue(token)
        val fid = nextFunctionEntryId++
        val account = StandInAccount(
            key = "grp:$fid", token = token, role = group.getString("role"), employeeId = null, functionEntryId = fid,
            firstName = first, lastName = last, shift = group.optJSONObject("shift"), kasseEnabled = false, lastLoginAt = null,
        )
        members += account
        return account
    }

    /** The `login_result` of a successful login, from the account, the event and the client's build. */
    fun loginResult(account: StandInAccount, appBuild: Int): JSONObject {
        val minBuild = settings.optInt("min_app_build")
        val out = JSONObject()
            .put("type", "login_result").put("ok", true)
            .put("user_name", account.displayName).put("role", account.role).put("role_label", roleLabel(account.role))
            .put("event_id", eventId).put("account_key", account.key)
            .put("user", JSONObject().put("first_name", account.firstName).put("last_name", account.lastName)
                .put("function_entry_id", account.functionEntryId ?: JSONObject.NULL))
            .put("kasse_enabled", account.kasseEnabled)
            .put("serve_orders_together", event.optBoolean("serve_orders_together"))
            .put("min_app_build", minBuild).put("update_required", appBuild in 1 until minBuild)
            .put("update_hard", appBuild in 1 until minBuild).put("server_protocol", 3)
            .put("role_info_text", settings.optJSONObject("role_info_texts")?.optString(account.role) ?: "")
        account.employeeId?.let { out.put("employee_id", it) }
        account.functionEntryId?.let { out.put("function_entry_id", it) }
        putShift(out, account)
        for (key in listOf("sidebar_messages_enabled", "sidebar_support_enabled", "chat_rooms_enabled",
            "app_stock_refill_allowed", "wallet_mode", "wallet_topup_allowed", "wallet_redeem_allowed",
            "wallet_require_name", "wallet_require_email", "table_tabs_enabled", "deposit_enabled",
            "deposit_refund_methods", "deposit_show_open_in_app", "unpaid_handover_notice")) {
            if (settings.has(key)) out.put(key, settings.get(key))
        }
        // The shift-start hint goes to the roles its settings name (all roles when none are named).
        settings.optJSONObject("app_hints")?.optJSONObject("shift_start")?.let { hint ->
            val roles = hint.optJSONArray("roles")?.let { r -> List(r.length()) { r.getString(it) } }.orEmpty()
            if (hint.optBoolean("enabled") && (roles.isEmpty() || account.role in roles)) {
                val text = hint.optJSONObject("texts_by_role")?.optString(account.role)?.ifEmpty { null } ?: hint.optString("text")
                if (text.isNotBlank()) out.put("shift_start_hint", JSONObject().put("text", text))
            }
        }
        return out
    }

    /** Shift keys as the app reads them; accounts without a shift get none. */
    fun putShift(out: JSONObject, account: StandInAccount) {
        val shift = account.shift ?: return
        out.put("shift_title", shift.optString("title")).put("shift_from", shift.optString("from")).put("shift_to", shift.optString("to"))
    }

    /** `menu_data` for a role: pages and items the role may sell, with stock computed from the sold counts. */
    fun menuData(role: String, menuId: Int): JSONObject {
        if (menuId > 0 && menuId != menu.getInt("id")) {
            return JSONObject().put("type", "menu_data").put("ok", false).put("error", "Speisekarte $menuId gibt es nicht.")
        }
        var filtered = false
        val depositTypes = objects(menu.getJSONArray("deposit_types")).associateBy { it.getInt("id") }
        val pages = JSONArray()
        for (page in objects(pagesFor(role) ?: menu.getJSONArray("pages"))) {
            val items = JSONArray()
            for (item in objects(page.getJSONArray("items"))) {
                val roles = item.optJSONArray("roles")
                if (roles != null && (0 until roles.length()).none { roles.getString(it) == role }) {
                    filtered = true
                    continue
                }
                items.put(menuItem(item, depositTypes))
            }
            pages.put(copy(page, "items").put("items", items))
        }
        val outMenu = copy(menu, "pages").put("pages", pages).put("role_key", role).put("role_filtered", filtered)
        return JSONObject().put("type", "menu_data").put("ok", true).put("menu", outMenu).put("event_settings", JSONObject(settings.toString()))
    }

    private fun menuItem(item: JSONObject, depositTypes: Map<Int, JSONObject>): JSONObject {
        val out = copy(item, "roles", "variants", "stock_total")
        depositTypes[item.optInt("deposit_type_id")]?.let {
            out.put("deposit_amount", it.getDouble("amount")).put("deposit_name", it.getString("name"))
        }
        val id = item.getInt("item_id")
        stockLeft(id)?.takeIf { item.has("stock_total") }?.let { left ->
            out.put("stock_total", item.getInt("stock_total")).put("stock_sold", stockSold[id] ?: 0)
                .put("stock_left", left).put("stock", left)
        }
        out.put("manually_sold_out", id in manuallySoldOut).put("sold_out", isSoldOut(id) || (!out.isNull("stock") && out.getInt("stock") <= 0))
        item.optJSONArray("variants")?.let { variants ->
            out.put("variants", JSONArray(objects(variants).map { menuItem(it, depositTypes) }))
        }
        return out
    }

    /** Units left of a limited item (a stand article: its stock); null for items without a stock limit. */
    fun stockLeft(itemId: Int): Int? {
        standItems[itemId]?.let { return if (it.isNull("stock")) null else maxOf(0, it.getInt("stock")) }
        val total = findItem(itemId)?.takeIf { it.has("stock_total") }?.getInt("stock_total") ?: return null
        return maxOf(0, total - (stockSold[itemId] ?: 0))
    }

    /** Books [qty] units of [itemId] as sold (given back when negative); a stand article's stock and sold count follow. */
    fun addSold(itemId: Int, qty: Int) {
        stockSold[itemId] = maxOf(0, (stockSold[itemId] ?: 0) + qty)
        standItems[itemId]?.let { item ->
            item.put("sold", item.optInt("sold") + qty)
            if (!item.isNull("stock")) item.put("stock", item.getInt("stock") - qty)
        }
    }

    fun isSoldOut(itemId: Int) = itemId in manuallySoldOut || stockLeft(itemId) == 0

    private fun findItem(itemId: Int): JSONObject? = objects(menu.getJSONArray("pages"))
        .flatMap { objects(it.getJSONArray("items")) }
        .flatMap { listOf(it) + objects(it.optJSONArray("variants") ?: JSONArray()) }
        .firstOrNull { it.getInt("item_id") == itemId }

    fun newAlert(
        title: String, text: String, fromName: String, requiresAnswer: Boolean, answerMode: String,
        answerOptions: List<String>, recipients: Set<String>?,
    ): StandInAlert = StandInAlert(
        nextAlertId++, title, text, fromName, OffsetDateTime.now().toString(), requiresAnswer, answerMode,
        answerOptions, if (answerMode == "text") 500 else 100, recipients,
    ).also { alerts += it }

    /** Stores the answer to an alert and gives the `ack_app_alert_result`. */
    fun answerAlert(account: StandInAccount, alertId: Int, answer: String?): JSONObject {
        val out = JSONObject().put("type", "ack_app_alert_result").put("alert_id", alertId)
        val alert = alerts.firstOrNull { it.id == alertId && it.isFor(account) }
            ?: return out.put("ok", false).put("code", "ALERT_NOT_FOUND").put("error", "Meldung nicht gefunden.")
        val text = answer?.trim()?.takeIf { it.isNotEmpty() }
        val valid = when {
            !alert.requiresAnswer -> true
            text == null -> false
            alert.answerMode == "text" -> text.length <= alert.answerMaxLength
            else -> text in (alert.answerOptions.ifEmpty { listOf("Ja", "Nein") })
        }
        if (!valid) {
            return out.put("ok", false).put("code", "ANSWER_REQUIRED").put("error", "Bitte eine Antwort wählen.")
                .put("answer_mode", alert.answerMode).put("answer_options", JSONArray(alert.answerOptions))
                .put("answer_max_length", alert.answerMaxLength)
        }
        alert.answers[account.key] = text
        return out.put("ok", true)
    }

    /** Alerts the account has not answered yet; they are sent again at each login. */
    fun openAlerts(account: StandInAccount) = alerts.filter { it.isFor(account) && account.key !in it.answers }

    companion object {
        fun objects(array: JSONArray): List<JSONObject> = List(array.length()) { array.getJSONObject(it) }

        /** A copy of [source] without the given keys. */
        fun copy(source: JSONObject, vararg without: String): JSONObject {
            val out = JSONObject(source.toString())
            without.forEach { out.remove(it) }
            return out
        }
    }
}
