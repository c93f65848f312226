// Stand-in backend (not the real backend): serves on 127.0.0.1 the session WebSocket `/ws` that
// LoginWebSocketService opens, the relay socket `/auth` (display relay, bar relay and ticket socket
// share it) and the app's HTTP endpoints, on one port with okhttp's MockWebServer. Every reply is
// built from the request and the in-memory StandInState (seeded from seed.json) and the state of
// the areas (one StandInArea file per area: orders, relay, tickets, wallet, chat, stand, card).
// StandInBackend.start() binds a free port and points the app at it through the system property
// `taporder.backend` (core.HttpClients); pushAlert/forceLogout push server events.
package ch.dranera.taporder.stubs

import ch.dranera.taporder.core.HttpClients
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.time.OffsetDateTime
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * One area of the stand-in: the session frames, `/auth` frames and HTTP paths it answers. Handlers
 * run under the backend's lock.
 */
interface StandInArea {
    /** Session (`/ws`) frames by type, for logged-in sessions. */
    val handlers: Map<String, (StandInBackend.Session, StandInAccount, JSONObject) -> Unit> get() = emptyMap()
    /** `/auth` frames by type; the three clients of that path are told apart by their frame types. */
    val authHandlers: Map<String, (StandInBackend.Peer, JSONObject) -> Unit> get() = emptyMap()
    /** HTTP endpoints by path (any method). */
    val routes: Map<String, (RecordedRequest) -> MockResponse> get() = emptyMap()
    /** An `/auth` socket closed. */
    fun peerClosed(peer: StandInBackend.Peer) {}
    /** A session logged out, was logged out or closed. */
    fun sessionEnded(session: StandInBackend.Session) {}
}

class StandInBackend private constructor(val state: StandInState) : Closeable {
    private val server = MockWebServer()
    private val lock = Any()
    val sessions = ArrayList<Session>()
    val peers = ArrayList<Peer>()

    /** The areas beside the session core; each file of stubs/ that serves an area is listed here. */
    private val areas: List<StandInArea> by lazy {
        listOf(
            StandInOrders(this),
            StandInWallet(this),
            StandInStand(this),
            StandInKitchen(this),
            StandInRelay(this),
            StandInTickets(this),
            StandInOrderAdmin(this),
            StandInChat(this),
            StandInStations(this),
            StandInCard(this),
        )
    }

    /** The area of type [T] (e.g. a test reading what the orders area stored, inside [read]). */
    inline fun <reified T : StandInArea> area(): T = areaList().filterIsInstance<T>().single()
    fun areaList(): List<StandInArea> = areas

    /** One open `/auth` socket. */
    class Peer(val socket: WebSocket) {
        fun send(message: JSONObject) { socket.send(message.toString()) }
    }

    /** One open socket; [account] is set by a successful `scan_token`. */
    class Session(val socket: WebSocket) {
        var account: StandInAccount? = null
        /** Cart holds (`cart_hold`): item id to quantity, and since when the cart holds anything. */
        var cart: Map<Int, Int> = emptyMap()
        var cartSince = 0L
    }

    /** `http://127.0.0.1:PORT`, the value of `taporder.backend` while this stand-in runs. */
    val origin: String get() = "http://127.0.0.1:${server.port}"

    /** Reads the state under the stand-in's lock (e.g. a test checking a stored alert answer). */
    fun <T> read(block: (StandInState) -> T): T = synchronized(lock) { block(state) }

    /** Sends [message] to every logged-in session that [to] accepts. */
    fun push(message: JSONObject, to: (Session) -> Boolean = { true }) {
        sessions.filter { it.account != null && to(it) }.forEach { send(it, message) }
    }

    /** The account an HTTP request's `token` belongs to: a staff token or a logged-in group member's code. */
    fun accountForToken(token: String?): StandInAccount? {
        if (token.isNullOrBlank()) return null
        return state.staff[token] ?: sessions.mapNotNull { it.account }.firstOrNull { it.token == token }
    }

    /** Sends an `app_alert` to the logged-in sessions it is for ([to]: account keys, null = everyone); returns its id. */
    fun pushAlert(
        title: String, text: String, to: Set<String>? = null, requiresAnswer: Boolean = false,
        answerOptions: List<String> = emptyList(), answerMode: String = "options", fromName: String = "Leitung",
    ): Int = synchronized(lock) {
        val alert = state.newAlert(title, text, fromName, requiresAnswer, answerMode, answerOptions, to)
        sessions.filter { s -> s.account?.let(alert::isFor) == true }.forEach { send(it, alert.toJson()) }
        alert.id
    }

    /** Logs the account out on every session (`force_logout`); returns how many sessions it ended. */
    fun forceLogout(accountKey: String, reason: String = "Die Einsatzleitung hat dich abgemeldet."): Int = synchronized(lock) {
        val hit = sessions.filter { it.account?.key == accountKey }
        hit.forEach { endLogin(it, reason) }
        hit.size
    }

    override fun close() {
        if (current === this) current = null
        // `taporder.backend` keeps this origin until the next start: what the app still sends after a
        // test fails at once on the closed port instead of waiting for the real hosts' names.
        synchronized(lock) { sessions.toList() }.forEach { it.socket.close(1001, null) }
        synchronized(lock) { peers.toList() }.forEach { it.socket.close(1001, null) }
        server.shutdown()
    }

    private val dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val path = request.requestUrl?.encodedPath.orEmpty()
            if (request.getHeader("Upgrade").equals("websocket", ignoreCase = true) && path == "/ws") {
                return MockResponse().withWebSocketUpgrade(SessionListener())
            }
            if (request.getHeader("Upgrade").equals("websocket", ignoreCase = true) && path == "/auth") {
                return MockResponse().withWebSocketUpgrade(PeerListener())
            }
            routes[path]?.let { route -> return synchronized(lock) { route(request) } }
            if (request.method == "GET" && path == "/api/android_latest.php" && state.appRelease != null) {
                return json(200, StandInState.copy(state.appRelease).put("ok", true))
            }
            return json(404, JSONObject().put("ok", false).put("error", "Nicht gefunden: ${request.method} $path"))
        }
    }

    fun json(code: Int, body: JSONObject) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    private inner class SessionListener : WebSocketListener() {
        private var session: Session? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            val s = Session(webSocket)
            session = s
            synchronized(lock) { sessions += s }
            webSocket.send(JSONObject().put("type", "welcome").toString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val s = session ?: return
            val message = try { JSONObject(text) } catch (_: Exception) {
                webSocket.send(JSONObject().put("type", "error").put("error", "Ungültige Nachricht.").toString())
                return
            }
            synchronized(lock) { handle(s, message) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            gone()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()

        private fun gone() {
            val s = session ?: return
            synchronized(lock) {
                if (sessions.remove(s)) { releaseCart(s); areas.forEach { it.sessionEnded(s) } }
            }
        }
    }

    /** The `/auth` socket: `welcome` on open (the ticket socket waits for it), frames routed by type. */
    private inner class PeerListener : WebSocketListener() {
        private var peer: Peer? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            val p = Peer(webSocket)
            peer = p
            synchronized(lock) { peers += p }
            p.send(JSONObject().put("type", "welcome"))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val p = peer ?: return
            val message = try { JSONObject(text) } catch (_: Exception) { return }
            val type = message.optString("type")
            synchronized(lock) {
                when (type) {
                    "ping" -> p.send(JSONObject().put("type", "pong"))
                    // A relay drops what it doesn't know.
                    else -> authHandlers[type]?.invoke(p, message)
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            gone()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()

        private fun gone() {
            val p = peer ?: return
            synchronized(lock) { if (peers.remove(p)) areas.forEach { it.peerClosed(p) } }
        }
    }

    fun send(s: Session, message: JSONObject) {
        s.socket.send(message.toString())
    }

    // -- messages ----------------------------------------------------------------------------

    private val handlers: Map<String, (Session, StandInAccount, JSONObject) -> Unit> by lazy { coreHandlers + areas.flatMap { it.handlers.entries }.associate { it.key to it.value } }
    private val authHandlers by lazy { areas.flatMap { it.authHandlers.entries }.associate { it.key to it.value } }
    private val routes by lazy { areas.flatMap { it.routes.entries }.associate { it.key to it.value } }

    private val coreHandlers: Map<String, (Session, StandInAccount, JSONObject) -> Unit> = mapOf(
        "load_menu" to ::loadMenu,
        "list_shift_members" to ::listShiftMembers,
        "list_online_users" to { s, _, _ -> send(s, ok("online_users").put("users", JSONArray(onlineAccounts().map(::person)))) },
        "load_event_tables" to { s, _, _ ->
            send(s, ok("event_tables_data").put("enabled", state.settings.optBoolean("table_tabs_enabled"))
                .put("tables", state.event.optJSONArray("tables") ?: JSONArray()))
        },
        "cart_hold" to ::cartHold,
        "ack_app_hint" to ::ackAppHint,
        "ack_app_alert" to { s, a, m ->
            send(s, state.answerAlert(a, m.optInt("alert_id"), m.optString("answer").takeIf { m.has("answer") }))
        },
    )

    private fun handle(s: Session, message: JSONObject) {
        val type = message.optString("type")
        when (type) {
            "ping" -> send(s, JSONObject().put("type", "pong"))
            "scan_token" -> scanToken(s, message)
            "logout" -> if (s.account != null) { s.account = null; releaseCart(s); areas.forEach { it.sessionEnded(s) } }
            else -> {
                val handler = handlers[type]
                    ?: return send(s, JSONObject().put("type", "error").put("error", "Unbekannter Nachrichtentyp: $type"))
                val account = s.account ?: return send(
                    s, JSONObject().put("type", "error").put("for", type).put("code", "NOT_AUTHENTICATED")
                        .put("message", "Nicht angemeldet.").put("error", "Nicht angemeldet."),
                )
                handler(s, account, message)
            }
        }
    }

    fun ok(type: String): JSONObject = JSONObject().put("type", type).put("ok", true)

    /** An `error` frame for a request of type [forType], as the app's error handlers read it. */
    fun error(forType: String, code: String, message: String): JSONObject = JSONObject().put("type", "error")
        .put("for", forType).put("code", code).put("message", message).put("error", message)

    private fun scanToken(s: Session, m: JSONObject) {
        val token = m.optString("token").trim()
        val appBuild = m.optJSONObject("client")?.optInt("app_build") ?: 0
        val account = state.staff[token] ?: groupAccount(s, token, m) ?: return
        // One device per account: another session of this account is logged out.
        sessions.filter { it !== s && it.account?.key == account.key }
            .forEach { endLogin(it, "Dieser Account wurde auf einem anderen Gerät angemeldet.") }
        s.account = account
        account.lastLoginAt = OffsetDateTime.now().toString()
        send(s, state.loginResult(account, appBuild))
        state.openAlerts(account).forEach { send(s, it.toJson()) }
    }

    /** The group member to log in, or null after sending the failure, the name form or the name confirmation. */
    private fun groupAccount(s: Session, token: String, m: JSONObject): StandInAccount? {
        val (group, members) = state.groups[token] ?: run {
            send(s, JSONObject().put("type", "login_result").put("ok", false)
                .put("error", if (token.isEmpty()) "Kein Code übermittelt." else "Unbekannter Code. Bitte den persönlichen Code scannen."))
            return null
        }
        val role = group.getString("role")
        val first = m.optString("first_name").trim()
        val last = m.optString("last_name").trim()
        if (first.isEmpty() || last.isEmpty()) {
            send(s, ok("login_requires_name").put("token", token).put("role", role).put("role_label", state.roleLabel(role))
                .put("event_id", state.eventId).put("title", state.event.optString("title"))
                .put("start_time", state.event.optString("start_time")).put("end_time", state.event.optString("end_time")))
            return null
        }
        val key = m.optString("group_account_key").trim()
        if (key.isNotEmpty()) {
            return members.firstOrNull { it.key == key } ?: run {
                send(s, JSONObject().put("type", "login_result").put("ok", false).put("error", "Dieses Konto gehört nicht zu diesem Gruppen-Code."))
                null
            }
        }
        if (m.optBoolean("force_new_user")) return state.addGroupMember(token, first, last)
        val (exact, close) = state.groupCandidates(token, first, last)
        if (exact.size == 1) return exact.single()
        if (exact.isEmpty() && close.isEmpty()) return state.addGroupMember(token, first, last)
        val candidates = (exact + close).map {
            JSONObject().put("account_key", it.key).put("display_name", it.displayName).put("last_login_at", it.lastLoginAt ?: JSONObject.NULL)
        }
        send(s, JSONObject().put("type", "login_requires_name_confirm").put("token", token).put("role", role)
            .put("role_label", state.roleLabel(role)).put("event_id", state.eventId).put("entered_name", "$first $last")
            .put("candidates", JSONArray(candidates)))
        return null
    }

    private fun endLogin(s: Session, reason: String) {
        send(s, JSONObject().put("type", "force_logout").put("reason", reason))
        s.account = null
        releaseCart(s)
        areas.forEach { it.sessionEnded(s) }
    }

    private fun loadMenu(s: Session, a: StandInAccount, m: JSONObject) {
        val eventId = m.optInt("event_id")
        if (eventId > 0 && eventId != state.eventId) {
            return send(s, JSONObject().put("type", "menu_data").put("ok", false).put("error", "Keine Speisekarte für Veranstaltung $eventId."))
        }
        send(s, state.menuData(a.role, m.optInt("menu_id")))
    }

    private fun onlineAccounts() = sessions.mapNotNull { it.account }.distinctBy { it.key }

    private fun person(a: StandInAccount) = JSONObject().put("account_key", a.key).put("user_name", a.displayName).put("role", a.role)
        .put("employee_id", a.employeeId ?: JSONObject.NULL).put("function_entry_id", a.functionEntryId ?: JSONObject.NULL)

    private fun listShiftMembers(s: Session, a: StandInAccount, m: JSONObject) {
        val eventId = m.optInt("event_id").takeIf { it > 0 } ?: state.eventId
        val online = onlineAccounts().map { it.key }.toSet()
        val members = if (eventId != state.eventId) emptyList() else state.accounts.map { member ->
            person(member).put("is_online", member.key in online).also { state.putShift(it, member) }
        }
        send(s, ok("shift_members").put("event_id", eventId).put("members", JSONArray(members)))
    }

    /** The event's chat rooms the account's role belongs to (rooms without roles are for everyone). */
    fun rooms(a: StandInAccount): List<JSONObject> = StandInState.objects(state.event.optJSONArray("rooms") ?: JSONArray())
        .filter { room -> room.optJSONArray("roles")?.let { r -> (0 until r.length()).any { r.getString(it) == a.role } } ?: true }

    fun roomJson(room: JSONObject): JSONObject {
        val roles = room.optJSONArray("roles")?.let { r -> List(r.length()) { r.getString(it) } }
        val members = state.accounts.filter { roles == null || it.role in roles }
        return JSONObject().put("room_id", room.getInt("id")).put("name", room.getString("name"))
            .put("room_type", room.optString("room_type", "group")).put("can_write", true).put("member_count", members.size)
            .put("members_summary", roles?.joinToString(", ") { state.roleLabel(it) } ?: "Alle")
            .put("last_text", "").put("unread", 0)
    }

    private fun ackAppHint(s: Session, a: StandInAccount, m: JSONObject) {
        val ref = m.optString("client_ref")
        val duplicate = ref in state.hintAcks
        if (!duplicate) state.hintAcks[ref] = Triple(a.key, m.optString("hint_key"), m.optString("answer").takeIf { m.has("answer") })
        send(s, ok("ack_app_hint_result").put("client_ref", ref).put("hint_key", m.optString("hint_key")).put("duplicate", duplicate))
    }

    // -- stock holds ---------------------------------------------------------------------------

    private fun cartHold(s: Session, a: StandInAccount, m: JSONObject) {
        val items = StandInState.objects(m.optJSONArray("items") ?: JSONArray())
            .associate { it.optInt("item_id") to it.optInt("qty") }.filter { it.key > 0 && it.value > 0 }
        val touched = s.cart.keys + items.keys
        if (items.isEmpty()) s.cartSince = 0L else if (s.cart.isEmpty()) s.cartSince = System.nanoTime()
        s.cart = items
        sendHolds(touched)
    }

    private fun releaseCart(s: Session) {
        val touched = s.cart.keys
        s.cart = emptyMap()
        s.cartSince = 0L
        if (touched.isNotEmpty()) sendHolds(touched)
    }

    /** `stock_changed` to the logged-in sessions [to] accepts: per limited item of [itemIds] what is left and whether it is sold out. */
    fun pushStock(itemIds: Set<Int>, to: (Session) -> Boolean = { true }) {
        val limited = itemIds.mapNotNull { id -> state.stockLeft(id)?.let { JSONObject().put("item_id", id).put("stock", it).put("sold_out", state.isSoldOut(id)) } }
        if (limited.isNotEmpty()) push(JSONObject().put("type", "stock_changed").put("event_id", state.eventId).put("items", JSONArray(limited)), to)
    }

    /** `stock_holds` to every logged-in session: per limited item what is left, held by others, and what this session may keep. */
    fun sendHolds(itemIds: Set<Int>) {
        val limited = itemIds.mapNotNull { id -> state.stockLeft(id)?.let { id to it } }
        if (limited.isEmpty()) return
        for (me in sessions.filter { it.account != null }) {
            val entries = limited.map { (id, left) ->
                val others = sessions.filter { it !== me && it.account != null && (it.cart[id] ?: 0) > 0 }
                val earlier = others.filter { me.cartSince == 0L || it.cartSince < me.cartSince }.sumOf { it.cart.getValue(id) }
                JSONObject().put("item_id", id).put("stock_left", left).put("held_by_others", others.sumOf { it.cart.getValue(id) })
                    .put("my_qty", me.cart[id] ?: 0).put("allowed_me", maxOf(0, left - earlier))
            }
            send(me, JSONObject().put("type", "stock_holds").put("event_id", state.eventId).put("items", JSONArray(entries)))
        }
    }

    companion object {
        /** The stand-in started last and not closed yet (the reader stand-in reaches Stripe's side through it). */
        @Volatile var current: StandInBackend? = null
            private set

        /** The seed shipped beside this file (on the test classpath, else read from stubs/). */
        fun defaultSeed(): JSONObject = JSONObject(
            StandInBackend::class.java.getResourceAsStream("seed.json")?.use { it.reader().readText() }
                ?: File("stubs/ch/dranera/taporder/stubs/seed.json").readText(),
        )

        /** Starts the stand-in on 127.0.0.1 (free port) and sets `taporder.backend` to its origin. */
        fun start(seed: JSONObject = defaultSeed()): StandInBackend {
            val backend = StandInBackend(StandInState(seed))
            backend.server.dispatcher = backend.dispatcher
            backend.server.start(InetAddress.getByName("127.0.0.1"), 0)
            System.setProperty(HttpClients.BACKEND_PROPERTY, backend.origin)
            current = backend
            return backend
        }
    }
}
