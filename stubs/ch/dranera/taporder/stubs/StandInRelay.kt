// Stand-in backend (not the real backend): the relay behind `/auth` that pairs a host device with
// the devices it feeds. The display relay (DisplayRelaySocket, `disp_*` frames): a host (the
// Ausgabe's KitchenView, logged in by its token) and the handover displays / pickup status boards
// that scanned its code register under one pairing id; a display needs the host's secret, waits
// (NO_HOST) while no host is there and is refused past [maxDisplays] (DISPLAY_LIMIT). The relay
// passes disp_orders / disp_status from the host to its displays, disp_request / disp_deliver from
// a display to its host, carries disp_disconnect both ways, tells the displays when the host comes
// and goes (disp_peer) and gives the host its device list (disp_devices, disp_count).
// The bar relay (BarRelaySocket, `bar_*` / `terminal_*` frames): a station (role "pos", logged in
// by its token) gets a pairing token (`pt`, renewed on bar_new_pairing_token) for its code; the
// phone that scanned it registers as "terminal" with that token and gets the event and the
// station's login token; both ends hear of each other (bar_peer). A terminal of a station that
// allows several stations (terminal_multi) may link further stations by their code
// (terminal_link, at most 5 stations, terminal_stations lists them). terminal_* frames pass between
// the ends: from a station with `from_pairing` set to it, from the terminal to its `to_pairing`
// (default: its main station). Each protocol keeps its own pairings (see [Pairing.protocol]).
package ch.dranera.taporder.stubs

import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

class StandInRelay(private val backend: StandInBackend) : StandInArea {
    /** One registered socket of a pairing, in its [role]; [secret] is what it registered with. */
    class Member(
        val peer: StandInBackend.Peer,
        val role: String,
        val id: String,
        val name: String,
        val kind: String,
        val client: String,
        val secret: String,
        val since: OffsetDateTime = OffsetDateTime.now().withNano(0),
    )

    /**
     * The devices of one pairing id of one relay protocol ("disp", "bar"): the host, its secret (a
     * display's secret; a station's current pairing token), the others (displays; a station's terminal).
     */
    class Pairing(val protocol: String, val id: String) {
        var secret: String? = null
        /** Bar: the station's login token (handed to its terminal), whether others may share its terminal. */
        var token: String? = null
        var multi = false
        /** Bar: further stations linked to this station's terminal, and the main station that serves this one. */
        val linked = ArrayList<String>()
        var servedBy: String? = null
        var host: Member? = null
        /** Registered devices that the host feeds. */
        val members = ArrayList<Member>()
        /** Devices that registered while no host was there (NO_HOST); the host's arrival lets them in. */
        val waiting = ArrayList<Member>()
    }

    val pairings = HashMap<Pair<String, String>, Pairing>()
    /** How many displays one host may feed (seed `relay.max_displays`). */
    val maxDisplays = backend.state.seed.optJSONObject("relay")?.optInt("max_displays", 10) ?: 10
    private var nextId = 1

    override val authHandlers: Map<String, (StandInBackend.Peer, JSONObject) -> Unit> = mapOf<String, (StandInBackend.Peer, JSONObject) -> Unit>(
        "disp_register" to ::dispRegister,
        "disp_orders" to { p, m -> hostPairing(p, m)?.members?.forEach { it.peer.send(m) } },
        "disp_status" to { p, m -> hostPairing(p, m)?.members?.forEach { it.peer.send(m) } },
        "disp_request" to { p, m -> displayPairing(p, m)?.host?.peer?.send(m) },
        "disp_deliver" to { p, m -> displayPairing(p, m)?.host?.peer?.send(m) },
        "disp_disconnect" to ::dispDisconnect,
        "bar_register" to ::barRegister,
        "bar_new_pairing_token" to { p, m ->
            barPairing(m)?.takeIf { it.host?.peer === p }?.let { pairing ->
                pairing.secret = newToken()
                p.send(frame("bar_pairing_token", pairing).put("pairing_token", pairing.secret))
            }
        },
        "terminal_link" to ::terminalLink,
        "terminal_unlink" to { p, m ->
            barPairing(m)?.takeIf { it.terminal()?.peer === p }?.let { unlink(it, m.optString("station_pairing")) }
        },
    ) + listOf(
        "terminal_settings", "terminal_multi", "terminal_charge", "terminal_cancel", "terminal_finalize", "terminal_receipt",
        "terminal_capture", "terminal_scan", "terminal_scan_cancel", "terminal_link_scan", "terminal_disconnect", "terminal_hello",
        "terminal_charge_result", "terminal_queue", "terminal_photo", "terminal_scan_result", "terminal_link_scan_state",
    ).associateWith { ::forward }

    /** The display pairing that [p] hosts, named by the frame's `pairing`. */
    private fun hostPairing(p: StandInBackend.Peer, m: JSONObject) =
        pairings["disp" to m.optString("pairing")]?.takeIf { it.host?.peer === p }

    /** The display pairing that [p] is a registered display of, named by the frame's `pairing`. */
    private fun displayPairing(p: StandInBackend.Peer, m: JSONObject) =
        pairings["disp" to m.optString("pairing")]?.takeIf { pairing -> pairing.members.any { it.peer === p } }

    private fun frame(type: String, pairing: Pairing) = JSONObject().put("type", type).put("pairing", pairing.id)

    private fun registered(peer: StandInBackend.Peer, pairing: Pairing, code: String? = null) {
        val reply = frame("disp_registered", pairing).put("ok", code == null).put("max", maxDisplays)
        if (code != null) reply.put("code", code)
        peer.send(reply)
    }

    private fun dispRegister(p: StandInBackend.Peer, m: JSONObject) {
        val pairing = pairings.getOrPut("disp" to m.optString("pairing")) { Pairing("disp", m.optString("pairing")) }
        val secret = m.optString("secret")
        if (pairing.id.isBlank() || secret.isBlank()) return registered(p, pairing, "INVALID")
        // A repeated register of a socket (retry, reconnect) replaces its earlier entry.
        pairing.members.removeAll { it.peer === p }
        pairing.waiting.removeAll { it.peer === p }
        if (m.optString("role") == "host") {
            if (backend.accountForToken(m.optString("token")) == null) return registered(p, pairing, "NOT_AUTHENTICATED")
            pairing.host = Member(p, "host", "host", "", "app", "android", secret)
            pairing.secret = secret
            registered(p, pairing)
            pairing.members.forEach { it.peer.send(frame("disp_peer", pairing).put("connected", true)) }
            val waiting = pairing.waiting.toList()
            pairing.waiting.clear()
            waiting.forEach { admit(pairing, it) }
            sendDevices(pairing)
            return
        }
        val name = m.optString("device_name").ifEmpty { m.optString("name") }
        val display = Member(p, "display", "d${nextId++}", name, m.optString("kind", "app"), m.optString("client"), secret)
        if (pairing.host == null && (pairing.secret == null || pairing.secret == secret)) {
            pairing.waiting += display
            return registered(p, pairing, "NO_HOST")
        }
        if (admit(pairing, display)) sendDevices(pairing)
    }

    /** Lets [display] in when it has the host's secret and a place is free; true when it joined. */
    private fun admit(pairing: Pairing, display: Member): Boolean {
        when {
            display.secret != pairing.secret -> registered(display.peer, pairing, "SECRET_MISMATCH")
            pairing.members.size >= maxDisplays -> registered(display.peer, pairing, "DISPLAY_LIMIT")
            else -> {
                pairing.members += display
                registered(display.peer, pairing)
                display.peer.send(frame("disp_peer", pairing).put("connected", true))
                return true
            }
        }
        return false
    }

    /** The host's list of its displays: disp_devices (who) and disp_count (how many of how many). */
    private fun sendDevices(pairing: Pairing) {
        val host = pairing.host ?: return
        val devices = pairing.members.map {
            JSONObject().put("id", it.id).put("name", it.name).put("kind", it.kind).put("client", it.client).put("since", it.since.toString())
        }
        host.peer.send(frame("disp_devices", pairing).put("devices", JSONArray(devices)).put("count", devices.size))
        host.peer.send(frame("disp_count", pairing).put("count", devices.size).put("max", maxDisplays))
    }

    private fun dispDisconnect(p: StandInBackend.Peer, m: JSONObject) {
        hostPairing(p, m)?.let { pairing ->
            // The host ends one display (display_id) or all of them.
            val id = m.optString("display_id").trim()
            val gone = pairing.members.filter { id.isEmpty() || it.id == id }
            pairing.members.removeAll(gone)
            gone.forEach { it.peer.send(frame("disp_disconnect", pairing).put("reason", "host")) }
            sendDevices(pairing)
            return
        }
        displayPairing(p, m)?.let { pairing ->
            // A display leaves on its own; its own copy says so ("display"), the host gets the new list.
            val display = pairing.members.first { it.peer === p }
            pairing.members.remove(display)
            p.send(frame("disp_disconnect", pairing).put("reason", "display").put("display_id", display.id))
            sendDevices(pairing)
        }
    }

    override fun peerClosed(peer: StandInBackend.Peer) {
        for (pairing in pairings.values.filter { it.protocol == "disp" }) {
            pairing.waiting.removeAll { it.peer === peer }
            if (pairing.host?.peer === peer) {
                pairing.host = null
                pairing.members.forEach { it.peer.send(frame("disp_peer", pairing).put("connected", false)) }
            }
            if (pairing.members.removeAll { it.peer === peer }) sendDevices(pairing)
        }
        for (pairing in pairings.values.filter { it.protocol == "bar" }) {
            if (pairing.host?.peer === peer) {
                pairing.host = null
                if (pairing.servedBy == null) pairing.terminal()?.peer?.send(frame("bar_peer", pairing).put("connected", false))
                else bar(pairing.servedBy)?.let(::sendStations)
            }
            // A terminal that is gone keeps its links: its phone comes back with its token.
            if (pairing.members.removeAll { it.peer === peer }) {
                pairing.host?.peer?.send(frame("bar_peer", pairing).put("connected", false))
                pairing.linked.mapNotNull(::bar).forEach { it.host?.peer?.send(frame("bar_peer", it).put("connected", false)) }
            }
        }
    }

    // -- bar relay -------------------------------------------------------------------------

    private fun bar(id: String?) = id?.let { pairings["bar" to it] }
    private fun barPairing(m: JSONObject) = bar(m.optString("pairing"))
    private fun Pairing.terminal() = members.firstOrNull()
    /** The terminal that serves [pairing]: its own, or the one of the main station it is linked to. */
    private fun terminalOf(pairing: Pairing) = pairing.terminal() ?: bar(pairing.servedBy)?.terminal()
    private fun newToken() = java.util.UUID.randomUUID().toString().replace("-", "")

    private fun barRegistered(peer: StandInBackend.Peer, pairing: Pairing, code: String, message: String) =
        peer.send(frame("bar_registered", pairing).put("ok", false).put("code", code).put("message", message))

    private fun barRegister(p: StandInBackend.Peer, m: JSONObject) {
        val id = m.optString("pairing").trim()
        if (id.isEmpty()) return barRegistered(p, Pairing("bar", id), "INVALID", "Ungültiger Kopplungscode.")
        val name = m.optString("name")
        if (m.optString("role") == "pos") {
            val token = m.optString("token")
            if (backend.accountForToken(token) == null) return barRegistered(p, Pairing("bar", id), "NOT_AUTHENTICATED", "Nicht angemeldet.")
            val pairing = pairings.getOrPut("bar" to id) { Pairing("bar", id) }
            // A repeated register (reconnect) replaces the station's earlier socket.
            pairing.host = Member(p, "pos", "pos", name, "app", m.optString("client"), token)
            pairing.token = token
            if (pairing.secret == null) pairing.secret = newToken()
            val terminal = terminalOf(pairing)
            p.send(frame("bar_registered", pairing).put("ok", true).put("peer", terminal != null)
                .put("pairing_token", pairing.secret).put("event", backend.state.eventId))
            if (pairing.servedBy == null) terminal?.peer?.send(frame("bar_peer", pairing).put("connected", true))
            else bar(pairing.servedBy)?.let(::sendStations)
            return
        }
        // A terminal: the station's current token, or the one its phone was admitted with (reconnect).
        val pairing = bar(id)
        val pt = m.optString("pairing_token")
        val known = pairing?.terminal()
        if (pairing == null || pt.isEmpty() || (pt != pairing.secret && pt != known?.secret)) {
            return barRegistered(p, pairing ?: Pairing("bar", id), "INVALID", "Ungültiger Kopplungscode.")
        }
        if (known != null && known.peer !== p && known.secret != pt) {
            return barRegistered(p, pairing, "TERMINAL_CONNECTED", "Es ist bereits ein Kartenterminal verbunden.")
        }
        pairing.members.clear()
        pairing.members += Member(p, "terminal", "t${nextId++}", name, "app", m.optString("client"), pt)
        p.send(frame("bar_registered", pairing).put("ok", true).put("peer", pairing.host != null)
            .put("main_name", pairing.host?.name.orEmpty()).put("event", backend.state.eventId)
            .put("event_name", backend.state.event.optString("title")).put("token", pairing.token.orEmpty()))
        pairing.host?.peer?.send(frame("bar_peer", pairing).put("connected", true))
        pairing.linked.mapNotNull(::bar).forEach { it.host?.peer?.send(frame("bar_peer", it).put("connected", true)) }
        sendStations(pairing)
    }

    /** The terminal of [main] hears which further stations it serves and which of them are online. */
    private fun sendStations(main: Pairing) {
        val stations = main.linked.mapNotNull(::bar).map {
            JSONObject().put("pairing", it.id).put("name", it.host?.name.orEmpty()).put("connected", it.host != null)
        }
        main.terminal()?.peer?.send(frame("terminal_stations", main).put("stations", JSONArray(stations)).put("main_name", main.host?.name.orEmpty()))
    }

    private fun terminalLink(p: StandInBackend.Peer, m: JSONObject) {
        val main = barPairing(m)?.takeIf { it.terminal()?.peer === p } ?: return
        val id = m.optString("station_pairing")
        val station = bar(id)
        fun result(ok: Boolean, message: String = "") = p.send(frame("terminal_link_result", main).put("station_pairing", id)
            .put("ok", ok).put("name", station?.host?.name.orEmpty()).put("message", message))
        when {
            station == null || station.secret != m.optString("pairing_token") -> result(false, "Ungültiger Kopplungscode.")
            !main.multi -> result(false, "Mehrfachbetrieb an der Hauptstation nicht eingeschaltet.")
            station.servedBy == main.id -> result(true)
            main.linked.size >= 4 -> result(false, "Höchstens 5 Stationen je Terminal.")
            station === main || station.terminal() != null || station.servedBy != null -> result(false, "Es ist bereits ein Kartenterminal verbunden.")
            else -> {
                main.linked += id
                station.servedBy = main.id
                result(true)
                sendStations(main)
                station.host?.peer?.send(frame("bar_peer", station).put("connected", true))
            }
        }
    }

    private fun unlink(main: Pairing, id: String) {
        if (!main.linked.remove(id)) return
        bar(id)?.let { station ->
            station.servedBy = null
            station.host?.peer?.send(frame("bar_peer", station).put("connected", false))
        }
        sendStations(main)
    }

    /** A terminal_* frame from a station to its terminal, or from a terminal to one of its stations. */
    private fun forward(p: StandInBackend.Peer, m: JSONObject) {
        val pairing = barPairing(m) ?: return
        val type = m.optString("type")
        if (pairing.host?.peer === p) {
            if (type == "terminal_multi") pairing.multi = m.optBoolean("enabled")
            terminalOf(pairing)?.peer?.send(JSONObject(m.toString()).put("from_pairing", pairing.id))
            if (type == "terminal_disconnect") {
                // The station gives up its terminal: a linked one leaves the list, a main one frees its phone and links.
                bar(pairing.servedBy)?.let { unlink(it, pairing.id) }
                pairing.linked.toList().forEach { unlink(pairing, it) }
                pairing.members.clear()
            }
            return
        }
        if (pairing.terminal()?.peer !== p) return
        val to = m.optString("to_pairing").ifEmpty { pairing.id }
        if (to != pairing.id && to !in pairing.linked) return
        bar(to)?.host?.peer?.send(JSONObject(m.toString()).put("from_pairing", pairing.id))
    }
}
