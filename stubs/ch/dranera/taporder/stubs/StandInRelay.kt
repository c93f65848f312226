// Stand-in backend (not the real backend): the relay behind `/auth` that pairs a host device with
// the devices it feeds. The display relay (DisplayRelaySocket, `disp_*` frames): a host (the
// Ausgabe's KitchenView, logged in by its token) and the handover displays / pickup status boards
// that scanned its code register under one pairing id; a display needs the host's secret, waits
// (NO_HOST) while no host is there and is refused past [maxDisplays] (DISPLAY_LIMIT). The relay
// passes disp_orders / disp_status from the host to its displays, disp_request / disp_deliver from
// a display to its host, carries disp_disconnect both ways, tells the displays when the host comes
// and goes (disp_peer) and gives the host its device list (disp_devices, disp_count). Frames of the
// other `/auth` clients (bar relay, ticket socket) are not handled here; each protocol keeps its
// own pairings (see [Pairing.protocol]), so another set of handlers fits beside the display one.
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

    /** The devices of one pairing id of one relay protocol ("disp"): the host, its secret, the others. */
    class Pairing(val protocol: String, val id: String) {
        var secret: String? = null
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

    override val authHandlers: Map<String, (StandInBackend.Peer, JSONObject) -> Unit> = mapOf(
        "disp_register" to ::dispRegister,
        "disp_orders" to { p, m -> hostPairing(p, m)?.members?.forEach { it.peer.send(m) } },
        "disp_status" to { p, m -> hostPairing(p, m)?.members?.forEach { it.peer.send(m) } },
        "disp_request" to { p, m -> displayPairing(p, m)?.host?.peer?.send(m) },
        "disp_deliver" to { p, m -> displayPairing(p, m)?.host?.peer?.send(m) },
        "disp_disconnect" to ::dispDisconnect,
    )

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
    }
}
