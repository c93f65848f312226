// Stand-in backend (not the real ticket server): the box office's part. On the shared `/auth` socket
// it answers the ticket socket of TicketWebSocketService (auth_token, list_performances, ticket_scan,
// mark_ticket_scanned); over HTTP the seat sale's `/vorort_*.php` endpoints (seat map and its
// status, seat holds, creating a sale, the buyer's details, recent sales, resending the tickets).
// Its data (performances on one room plan, sold tickets in orders, earlier box office sales) comes
// from the `tickets` key of seed.json; every reply is built from the request and that state. Mails
// are not sent: the stand-in records them in [StandInTickets.mails].
package ch.dranera.taporder.stubs

import java.net.URLDecoder
import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class StandInTickets(private val backend: StandInBackend) : StandInArea {
    /** One ticket: a seat of a performance in an order (the group a scan shows). */
    class Ticket(
        val token: String, val order: String, val performanceId: Int, val chair: String, val variant: JSONObject,
        var firstName: String, var lastName: String, var scanned: Boolean,
    )

    /** Seats a register holds while it sells them; they lapse [HOLD_MS] after the last hold or refresh. */
    class Hold(val token: String, val accountKey: String, val performanceId: Int, var seats: Set<String>, var until: Long)

    /** A box office sale: its tickets, how it was paid, the buyer's e-mail and when mails went out. */
    class Sale(
        val token: String, val performanceId: Int, val tickets: List<Ticket>, val paymentMethod: String,
        val createdAt: String, var email: String, var sent: Boolean,
    ) {
        val mailTimes = ArrayList<Long>()
    }

    private val seed = backend.state.seed.getJSONObject("tickets")
    private val roomPlan = seed.getJSONObject("room_plan")
    /** The room plan's chairs by chair key. */
    private val chairs = StandInState.objects(roomPlan.getJSONArray("elements"))
        .filter { it.optString("type") == "chair" }.associateBy { it.getString("uid") }
    private val sectors = StandInState.objects(seed.getJSONArray("sectors"))
    val performances = StandInState.objects(seed.getJSONArray("performances"))
    val tickets = LinkedHashMap<String, Ticket>()
    val holds = LinkedHashMap<String, Hold>()
    val sales = ArrayList<Sale>()
    /** Mails the stand-in would have sent: address and sale token. */
    val mails = ArrayList<Pair<String, String>>()
    /** `/auth` sockets signed in with a staff token. */
    private val signedIn = HashMap<StandInBackend.Peer, StandInAccount>()
    private val random = SecureRandom()

    init {
        for (o in StandInState.objects(seed.getJSONArray("orders"))) addTickets(o.getString("order"), o, scanned = false)
        for (s in StandInState.objects(seed.getJSONArray("sales"))) {
            val email = s.optString("email")
            sales += Sale(s.getString("sale_token"), s.getInt("performance"), addTickets("V-${sales.size + 1}", s, scanned = true),
                s.getString("payment_method"), s.getString("created_at"), email, sent = email.isNotEmpty())
        }
    }

    private fun addTickets(order: String, o: JSONObject, scanned: Boolean): List<Ticket> =
        StandInState.objects(o.getJSONArray("tickets")).map { t ->
            val chair = t.getString("chair")
            val variants = variants(sectorOf(chair)!!)
            val variant = variants.firstOrNull { it.getString("id") == t.optString("variant") } ?: variants.first()
            Ticket(t.getString("token"), order, o.getInt("performance"), chair, variant,
                o.optString("first_name"), o.optString("last_name"), scanned).also { tickets[it.token] = it }
        }

    // -- the ticket socket -------------------------------------------------------------------

    override val authHandlers: Map<String, (StandInBackend.Peer, JSONObject) -> Unit> = mapOf(
        "auth_token" to ::authToken,
        "list_performances" to signedIn(::listPerformances),
        "ticket_scan" to signedIn(::ticketScan),
        "mark_ticket_scanned" to signedIn(::markScanned),
    )

    override fun peerClosed(peer: StandInBackend.Peer) { signedIn.remove(peer) }

    private fun signedIn(handler: (StandInBackend.Peer, StandInAccount, JSONObject) -> Unit): (StandInBackend.Peer, JSONObject) -> Unit =
        { peer, m ->
            val account = signedIn[peer]
            if (account == null) peer.send(backend.error(m.optString("type"), "NOT_AUTHENTICATED", "Nicht angemeldet."))
            else handler(peer, account, m)
        }

    private fun authToken(peer: StandInBackend.Peer, m: JSONObject) {
        val account = backend.accountForToken(m.optString("token").trim())
        if (account == null) {
            signedIn.remove(peer)
            return peer.send(JSONObject().put("type", "auth_result").put("ok", false).put("message", "Unbekannter Code."))
        }
        signedIn[peer] = account
        peer.send(backend.ok("auth_result"))
    }

    private fun listPerformances(peer: StandInBackend.Peer, a: StandInAccount, m: JSONObject) {
        if (m.optInt("event_id") != backend.state.eventId) {
            return peer.send(backend.error("list_performances", "EVENT_NOT_FOUND", "Keine Aufführungen für diesen Anlass."))
        }
        peer.send(backend.ok("performances_result").put("performances", JSONArray(performances.map(::performanceJson)))
            .put("defaultId", performances.first().getInt("id")))
    }

    private fun performanceJson(p: JSONObject): JSONObject {
        val sold = tickets.values.filter { it.performanceId == p.getInt("id") }
        return StandInState.copy(p).put("sold", sold.size).put("scanned", sold.count { it.scanned })
    }

    private fun ticketScan(peer: StandInBackend.Peer, a: StandInAccount, m: JSONObject) {
        val ticket = tickets[m.optString("ticket").trim()]
            ?: return peer.send(backend.error("ticket_scan", "TICKET_NOT_FOUND", "Ticket nicht gefunden."))
        val p = performance(ticket.performanceId)
        val event = backend.state.event
        val group = tickets.values.filter { it.order == ticket.order }.map { t ->
            JSONObject().put("token", t.token).put("seatUid", t.chair).put("seatNumber", label(t.chair)).put("seatLabel", label(t.chair))
                .put("price", t.variant.getDouble("price")).put("isValid", !t.scanned).put("isScanned", t.scanned)
                .put("isPrimary", t === ticket).put("firstName", t.firstName).put("lastName", t.lastName)
                .put("variant", t.variant.getString("name"))
        }
        peer.send(JSONObject().put("type", "ticket_result").put("ticket", ticket.token).put("order", ticket.order)
            .put("seatNumber", label(ticket.chair)).put("seatUid", ticket.chair).put("eventName", event.optString("title"))
            .put("sessionRef", p.getInt("id").toString()).put("firstName", ticket.firstName).put("lastName", ticket.lastName)
            .put("variant", ticket.variant.getString("name")).put("price", ticket.variant.getDouble("price"))
            .put("isValid", !ticket.scanned).put("isScanned", ticket.scanned)
            .put("startsAt", p.getString("startsAt")).put("endsAt", p.getString("endsAt"))
            .put("eventStart", event.optString("start_time")).put("eventEnd", event.optString("end_time"))
            .put("roomPlanData", roomPlan).put("group", JSONArray(group)))
    }

    private fun markScanned(peer: StandInBackend.Peer, a: StandInAccount, m: JSONObject) {
        val tokens = m.optJSONArray("tokens") ?: JSONArray()
        val hit = List(tokens.length()) { tickets[tokens.optString(it)] }
        if (hit.isEmpty() || hit.any { it == null }) {
            return peer.send(backend.error("mark_ticket_scanned", "TICKET_NOT_FOUND", "Ticket nicht gefunden."))
        }
        hit.forEach { it!!.scanned = m.optBoolean("scanned") }
        val p = performanceJson(performance(hit.first()!!.performanceId))
        peer.send(backend.ok("mark_ticket_scanned_result").put("performanceId", p.getInt("id")).put("sold", p.getInt("sold"))
            .put("scanned", p.getInt("scanned")).put("client_ref", m.optString("client_ref")))
    }

    // -- the seat sale (HTTP) ----------------------------------------------------------------

    override val routes: Map<String, (RecordedRequest) -> MockResponse> = mapOf(
        "/vorort_seatmap.php" to withAccount { _, f -> withPerformance(f, ::seatmap) },
        "/vorort_hold.php" to withAccount(::hold),
        "/vorort_create.php" to withAccount { a, f -> withPerformance(f) { p, _ -> create(a, p, f) } },
        "/vorort_collect.php" to withAccount { _, f -> withSale(f, ::collect) },
        "/vorort_recent.php" to withAccount { _, _ -> ok().put("sales", JSONArray(sales.reversed().map(::saleJson))) },
        "/vorort_resend.php" to withAccount { _, f -> withSale(f, ::resend) },
    )

    private fun ok() = JSONObject().put("ok", true)
    private fun fail(error: String) = JSONObject().put("ok", false).put("error", error)

    private fun withAccount(route: (StandInAccount, Map<String, String>) -> JSONObject): (RecordedRequest) -> MockResponse = { r ->
        val f = r.body.readUtf8().split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2)
            k to URLDecoder.decode(v, "UTF-8")
        }
        val account = backend.accountForToken(f["token"])
        if (account == null) backend.json(401, fail("Nicht angemeldet.").put("message", "Nicht angemeldet."))
        else backend.json(200, route(account, f))
    }

    /** The performance of `session` (the first one when none is given). */
    private fun withPerformance(f: Map<String, String>, route: (JSONObject, Map<String, String>) -> JSONObject): JSONObject {
        val session = f["session"].orEmpty()
        val p = performances.firstOrNull { session.isEmpty() || it.getInt("id").toString() == session }
            ?: return fail("Aufführung nicht gefunden.")
        expireHolds()
        return route(p, f)
    }

    private fun withSale(f: Map<String, String>, route: (Sale, Map<String, String>) -> JSONObject): JSONObject =
        sales.firstOrNull { it.token == f["sale"] }?.let { route(it, f) } ?: fail("NOT_FOUND")

    private fun seatmap(p: JSONObject, f: Map<String, String>): JSONObject {
        val status = f["fields"] == "status"
        val seats = chairs.keys.map { key ->
            val hold = holdOf(p, key)
            val seat = JSONObject().put("chairKey", key).put("sold", isSold(p, key) || hold != null).put("held", hold != null)
                .put("mine", hold != null && hold.token == f["hold_token"])
            if (status) seat else sectorOf(key)?.let { s ->
                seat.put("sellable", true).put("price", s.getDouble("price")).put("sector", s.getString("name"))
                    .put("sectorId", s.getString("id")).put("seatLabel", label(key))
            } ?: seat.put("sellable", false).put("seatLabel", label(key))
        }
        val out = ok().put("sessionRef", p.getInt("id").toString()).put("seats", JSONArray(seats))
        if (status) return out
        val variants = JSONObject()
        sectors.forEach { variants.put(it.getString("id"), JSONArray(variants(it))) }
        return out.put("sessionLabel", sessionLabel(p)).put("basePrice", sectors.first().getDouble("price"))
            .put("currency", seed.getString("currency")).put("roomPlan", roomPlan).put("variantsBySector", variants)
            .put("payment", JSONObject().put("methods", seed.getJSONArray("payment_methods"))
                .put("twintQrPath", seed.opt("twint_qr_path") ?: JSONObject.NULL)
                .put("wertkarteConfirmPhoto", seed.optBoolean("wertkarte_confirm_photo")))
            .put("collectOnDevice", seed.optBoolean("collect_on_device"))
    }

    private fun hold(a: StandInAccount, f: Map<String, String>): JSONObject {
        expireHolds()
        val own = holds[f["hold_token"].orEmpty()]?.takeIf { it.accountKey == a.key }
        return when (f["action"]) {
            "release" -> { own?.let { holds.remove(it.token) }; ok() }
            "refresh" -> {
                own ?: return fail("Reservierung abgelaufen.")
                own.until = System.currentTimeMillis() + HOLD_MS
                ok().put("holdToken", own.token).put("held", JSONArray(own.seats)).put("rejected", JSONArray())
                    .put("sessionRef", own.performanceId.toString())
            }
            "hold" -> withPerformance(f) { p, _ ->
                val wanted = JSONArray(f["seats"] ?: "[]").let { s -> List(s.length()) { s.getString(it) } }
                if (wanted.size > 100) return@withPerformance fail("Höchstens 100 Plätze je Verkauf.")
                val mine = own?.takeIf { it.performanceId == p.getInt("id") }
                val rejected = JSONArray()
                val held = wanted.filter { key ->
                    val reason = when {
                        sectorOf(key) == null -> "unavailable"
                        isSold(p, key) -> "sold"
                        holdOf(p, key).let { it != null && it !== mine } -> "held"
                        else -> null
                    }
                    reason?.let { rejected.put(JSONObject().put("seat", key).put("label", label(key)).put("reason", it)) }
                    reason == null
                }.toSet()
                val out = ok().put("held", JSONArray(held)).put("rejected", rejected).put("sessionRef", p.getInt("id").toString())
                if (held.isEmpty()) {
                    mine?.let { holds.remove(it.token) }
                    return@withPerformance out
                }
                val h = mine ?: Hold(newToken(), a.key, p.getInt("id"), held, 0L).also { holds[it.token] = it }
                h.seats = held
                h.until = System.currentTimeMillis() + HOLD_MS
                out.put("holdToken", h.token)
            }
            else -> fail("Unbekannte Aktion.")
        }
    }

    private fun create(a: StandInAccount, p: JSONObject, f: Map<String, String>): JSONObject {
        val method = f["payment_method"].orEmpty()
        val methods = seed.getJSONArray("payment_methods").let { m -> List(m.length()) { m.getString(it) } }
        if (method !in methods) return fail("Zahlart nicht erlaubt.")
        val wanted = StandInState.objects(JSONArray(f["seats"] ?: "[]"))
        if (wanted.isEmpty()) return fail("Keine Plätze gewählt.")
        if (wanted.map { it.optString("chairKey") }.toSet().size < wanted.size) return fail("Ein Platz ist doppelt gewählt.")
        val own = holds[f["hold_token"].orEmpty()]?.takeIf { it.accountKey == a.key }
        val seats = wanted.map { w ->
            val key = w.optString("chairKey")
            val sector = sectorOf(key) ?: return fail("Platz $key ist nicht verkäuflich.")
            if (isSold(p, key)) return fail("Platz ${label(key)} ist bereits verkauft.")
            if (holdOf(p, key).let { it != null && it !== own }) return fail("Platz ${label(key)} ist an einer anderen Kasse reserviert.")
            val variantId = w.optString("variantId")
            key to (variants(sector).firstOrNull { it.getString("id") == variantId }
                ?: if (variantId.isEmpty()) JSONObject().put("id", "").put("name", sector.getString("name")).put("price", sector.getDouble("price"))
                else return fail("Unbekannte Variante."))
        }
        val n = sales.size + 1
        val sold = seats.mapIndexed { i, (key, variant) ->
            // A box office ticket is handed over at the door: it is redeemed when it is sold.
            Ticket("TK-V$n-${i + 1}", "V-$n", p.getInt("id"), key, variant, "", "", scanned = true)
                .also { tickets[it.token] = it }
        }
        own?.let { holds.remove(it.token) }
        val sale = Sale(newToken(), p.getInt("id"), sold, method,
            LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), "", sent = false)
        sales += sale
        return ok().put("url", url(sale)).put("saleToken", sale.token).put("collectOnDevice", seed.optBoolean("collect_on_device"))
    }

    private fun collect(sale: Sale, f: Map<String, String>): JSONObject {
        if (!seed.optBoolean("collect_on_device")) return fail("DISABLED")
        if (sale.sent) return fail("ALREADY_SENT").put("email_masked", mask(sale.email))
        val email = f["email"].orEmpty().trim()
        if (!Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]{2,}$").matches(email)) return fail("INVALID_EMAIL")
        sale.email = email
        sale.tickets.forEach { t ->
            t.firstName = f["first_name"].orEmpty().trim()
            t.lastName = f["last_name"].orEmpty().trim()
        }
        mail(sale)
        return ok().put("email_masked", mask(email))
    }

    private fun resend(sale: Sale, f: Map<String, String>): JSONObject {
        if (sale.email.isEmpty()) return fail("NO_EMAIL")
        val hourAgo = System.currentTimeMillis() - 3_600_000L
        if (sale.mailTimes.count { it > hourAgo } >= 3) return fail("RATE_LIMIT")
        mail(sale)
        return ok().put("email_masked", mask(sale.email))
    }

    private fun mail(sale: Sale) {
        mails += sale.email to sale.token
        sale.mailTimes += System.currentTimeMillis()
        sale.sent = true
    }

    private fun saleJson(s: Sale) = JSONObject().put("saleToken", s.token).put("url", url(s)).put("qty", s.tickets.size)
        .put("total", s.tickets.sumOf { it.variant.getDouble("price") }).put("currency", seed.getString("currency"))
        .put("sent", s.sent).put("emailMasked", mask(s.email)).put("sessionLabel", sessionLabel(performance(s.performanceId)))
        .put("createdAt", s.createdAt).put("paymentMethod", s.paymentMethod)

    // -- helpers -------------------------------------------------------------------------------

    private fun performance(id: Int) = performances.first { it.getInt("id") == id }
    private fun sessionLabel(p: JSONObject) = "${p.getString("title")} · ${p.getString("day")} ${p.getString("startTime")}"
    private fun label(chair: String) = chairs[chair]?.optString("customLabel")?.ifEmpty { null } ?: chair
    private fun sectorOf(chair: String) = sectors.firstOrNull { s -> s.getJSONArray("chairs").let { c -> (0 until c.length()).any { c.getString(it) == chair } } }
    private fun variants(sector: JSONObject) = StandInState.objects(sector.getJSONArray("variants"))
    private fun isSold(p: JSONObject, chair: String) = tickets.values.any { it.performanceId == p.getInt("id") && it.chair == chair }
    private fun holdOf(p: JSONObject, chair: String) = holds.values.firstOrNull { it.performanceId == p.getInt("id") && chair in it.seats }
    private fun expireHolds() { holds.values.removeAll { it.until < System.currentTimeMillis() } }
    private fun url(s: Sale) = seed.getString("sale_url") + s.token
    private fun newToken() = ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    /** The address as the app shows it: first letter, then only the top-level domain. */
    private fun mask(email: String): String {
        if (email.indexOf('@') <= 0) return ""
        return email.take(1) + "•••@•••" + email.substringAfterLast('@').substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
    }

    companion object {
        const val HOLD_MS = 5 * 60_000L
    }
}
