/*
 * Keeps one WebSocket to the relay server for either a station or the card-terminal phone that
 * serves it. Each new socket first registers with the pairing id, the role and a role-specific
 * credential, then sends a ping every 25 s. All outgoing frames pass through send and sendRaw,
 * which stamp the own pairing and an optional to_pairing. Incoming frames are decoded in handle,
 * which either updates Compose-observable state (registration, peer, terminal info, pairing token,
 * linked stations) or invokes the callbacks the UI has set. Every opened socket gets a new
 * generation number, so events from a socket that was replaced or stopped can be told apart from
 * those of the current one.
 */
package ch.dranera.taporder

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ch.dranera.taporder.core.HttpClients
import ch.dranera.taporder.core.JsonHelpers
import ch.dranera.taporder.core.array
import ch.dranera.taporder.core.dicts
import ch.dranera.taporder.core.jsonOf
import ch.dranera.taporder.core.string
import ch.dranera.taporder.core.value
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

/**
 * Relay between a station (role "pos": bar, stand, service, Abendkasse) and the phone that serves
 * it as card terminal (role "terminal"), over the same relay server as [DisplayRelaySocket].
 *
 * Every frame this device sends carries `pairing` (its own pairing id); frames meant for one
 * station of a terminal that serves several carry `to_pairing`. Frames the server forwards to a
 * terminal carry `from_pairing`, the station they come from. Station → terminal: terminal_charge,
 * terminal_cancel, terminal_finalize, terminal_receipt, terminal_capture, terminal_scan_cancel,
 * terminal_settings, terminal_multi, terminal_link_scan, terminal_disconnect. Terminal → station: terminal_hello,
 * terminal_charge_result, terminal_queue, terminal_photo, terminal_scan_result,
 * terminal_scan_cancel, terminal_link_scan_state, terminal_disconnect. Server → client:
 * bar_registered, bar_peer, bar_pairing_token, terminal_stations, terminal_link_result.
 */
class BarRelaySocket {

    /**
     * Incoming frames larger than 8 * 1024 * 1024 = 8,388,608 are dropped before parsing.
     */
    companion object {
        const val MAX_FRAME_BYTES = 8 * 1024 * 1024
        /**
         * The keep-alive loop waits 25,000 ms before each ping frame.
         */
        const val PING_INTERVAL_MS = 25_000L
    }

    /** The other side (terminal for a station, the main station for a terminal) is online. */
    var peerConnected by mutableStateOf(false)
    /**
     * Becomes true only after a bar_registered frame with ok true. It is cleared on every new
     * socket, on stop, and when registration is rejected.
     */
    var registered by mutableStateOf(false)

    /** Station side: the terminal has introduced itself (terminal_hello). */
    var terminalConfirmed by mutableStateOf(false)
        private set
    /** Station side: what the terminal said about Tap to Pay; null until it said anything. */
    var terminalCardCapable by mutableStateOf<Boolean?>(null)
        private set
    /**
     * The device name and the card reason both come from terminal_hello and are empty when the
     * frame leaves them out.
     */
    var terminalDeviceName by mutableStateOf("")
        private set
    var terminalCardReason by mutableStateOf("")
        private set
    /** Station side: the token that goes into the pairing code (`pt`); null while none is issued. */
    var pairingToken by mutableStateOf<String?>(null)
        private set
    /** Station side: the phone's answer to [sendLinkScan] (open, failed, done, cancelled) and a failure's reason. */
    var linkScanState by mutableStateOf<String?>(null)
        private set
    var linkScanMessage by mutableStateOf("")
        private set

    /** Terminal side: further stations this phone serves. */
    var linkedStations by mutableStateOf<List<BarLinkedStation>>(emptyList())
    /** Terminal side: the main station allows several stations on this terminal. */
    var multiEnabled by mutableStateOf(false)
        private set
    var mainStationName by mutableStateOf("")
        private set

    // Station-side callbacks.
    var onRegisterFailed: ((String) -> Unit)? = null
    /**
     * fromPairing is the frame's from_pairing, or this device's own pairing when that field is
     * absent.
     */
    var onChargeResult: ((chargeId: String, status: String, message: String, fromPairing: String, paymentIntentId: String?) -> Unit)? = null
    /**
     * position falls back to 0 when it is missing or not an integer.
     */
    var onQueue: ((chargeId: String, state: String, position: Int, busyStation: String) -> Unit)? = null
    var onCapturePhoto: ((slot: String, base64: String) -> Unit)? = null

    // Terminal-side callbacks; `target` is the station a request comes from.
    private var onRegistered: ((event: Int, eventName: String, token: String) -> Unit)? = null
    /**
     * Fires for a terminal_link_result with ok not true, and for every link dropped by
     * dropPendingLinks.
     */
    private var onLinkFailed: ((pairing: String, message: String) -> Unit)? = null
    private var onLinkScan: ((open: Boolean) -> Unit)? = null
    private var onLinkResult: ((pairing: String, ok: Boolean, name: String, message: String) -> Unit)? = null
    private var onCharge: ((target: String, kind: String, amountCents: Int, reference: String, qr: String, chargeId: String) -> Unit)? = null
    private var onCancel: ((target: String, chargeId: String) -> Unit)? = null
    private var onFinalize: ((target: String, chargeId: String, status: String) -> Unit)? = null
    private var onReceipt: ((target: String, url: String) -> Unit)? = null
    private var onDisconnect: ((target: String) -> Unit)? = null
    private var onCaptureRequest: ((target: String, slot: String) -> Unit)? = null
    private var onScanRequest: ((target: String, scanId: String) -> Unit)? = null
    private var onScanCancelFrom: ((target: String, scanId: String) -> Unit)? = null
    /**
     * When the fields are missing, handle passes brightness 0.8, autoDimSeconds 30 and theme
     * "system".
     */
    private var onSettings: ((target: String, brightness: Double, autoDimSeconds: Int, theme: String, lock: Boolean) -> Unit)? = null

    /**
     * The public var already creates a JVM setter named setOnRegisterFailed with the same
     * parameter type. This explicit function needs another JVM name to avoid a platform
     * declaration clash.
     */
    @JvmName("replaceOnRegisterFailed")
    fun setOnRegisterFailed(f: ((String) -> Unit)?) { onRegisterFailed = f }
    fun setOnRegistered(f: (event: Int, eventName: String, token: String) -> Unit) { onRegistered = f }
    fun setOnLinkFailed(f: (pairing: String, message: String) -> Unit) { onLinkFailed = f }
    fun setOnLinkScan(f: (open: Boolean) -> Unit) { onLinkScan = f }
    fun setOnLinkResult(f: (pairing: String, ok: Boolean, name: String, message: String) -> Unit) { onLinkResult = f }
    fun setOnCharge(f: (target: String, kind: String, amountCents: Int, reference: String, qr: String, chargeId: String) -> Unit) { onCharge = f }
    fun setOnCancel(f: (target: String, chargeId: String) -> Unit) { onCancel = f }
    fun setOnFinalize(f: (target: String, chargeId: String, status: String) -> Unit) { onFinalize = f }
    fun setOnReceipt(f: (target: String, url: String) -> Unit) { onReceipt = f }
    fun setOnDisconnect(f: (target: String) -> Unit) { onDisconnect = f }
    fun setOnCaptureRequest(f: (target: String, slot: String) -> Unit) { onCaptureRequest = f }
    fun setOnScanRequest(f: (target: String, scanId: String) -> Unit) { onScanRequest = f }
    fun setOnScanCancelFrom(f: (target: String, scanId: String) -> Unit) { onScanCancelFrom = f }
    fun setOnSettings(f: (target: String, brightness: Double, autoDimSeconds: Int, theme: String, lock: Boolean) -> Unit) { onSettings = f }

    /**
     * Main.immediate makes state writes and callbacks run on the main thread, and listener events
     * from OkHttp threads hop here through scope.launch. SupervisorJob keeps a failing child from
     * cancelling its siblings.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val url = "wss://ws.dranera.ch/auth"
    /**
     * The current socket. It is null before connect and after stop.
     */
    internal var task: WebSocket? = null
    internal var pairing = ""
    internal var role = ""
    internal var displayName = ""
    /**
     * sendRegister picks loginToken for the pos role and terminalPairingToken for the terminal
     * role.
     */
    internal var loginToken: String? = null
    internal var terminalPairingToken: String? = null
    internal var running = false
    /**
     * Raised by stop and by every openSocket. A listener counts as current only while its own
     * generation still equals this value.
     */
    internal var connectionGeneration = 0
    /**
     * The ping loop of the current connection. It is replaced on each openSocket and cancelled by
     * stop.
     */
    private var pingTask: Job? = null
    /** Links asked for with [linkStation] and not answered yet. */
    private var pendingLinks: Set<String> = emptySet()

    /** Opens the relay as `pos` (with the login [token]) or as `terminal` (with [pairingToken]). */
    fun connect(pairing: String, role: String, displayName: String, token: String? = null, pairingToken: String? = null) {
        // The same pairing and role on a running socket is a no-op, even if displayName or the
        // token changed. For example, connect("A","pos") twice opens only one socket, while a
        // later connect("A","terminal") stops it and reopens.
        if (running && task != null && this.pairing == pairing && this.role == role) return
        // stop resets all peer state and bumps the generation, so the old socket's late events no
        // longer count as current.
        if (task != null) stop()
        this.pairing = pairing
        this.role = role
        this.displayName = displayName
        this.loginToken = token
        this.terminalPairingToken = pairingToken
        // openSocket returns at once unless running is true, so the flag must be set first.
        running = true
        openSocket()
    }

    fun stop() {
        // The generation is bumped before closing, so callbacks the closing socket still delivers
        // fail isCurrent.
        connectionGeneration++
        running = false
        pingTask?.cancel(); pingTask = null
        // Close code 1000 is a normal closure.
        task?.close(1000, null)
        task = null
        peerConnected = false
        registered = false
        terminalConfirmed = false
        terminalCardCapable = null
        terminalDeviceName = ""
        terminalCardReason = ""
        pairingToken = null
        linkScanState = null
        linkedStations = emptyList()
        pendingLinks = emptySet()
    }

    /**
     * Also serves as the reopen path. It closes any previous socket and binds a fresh listener to
     * the next generation.
     */
    internal fun openSocket() {
        if (!running) return
        task?.close(1000, null)
        // For example, with generation 3 the new socket gets listener 4, and later close or
        // failure events from listener 3 no longer match.
        val myGeneration = ++connectionGeneration
        task = HttpClients.webSocket.newWebSocket(Request.Builder().url(url).build(), BarSocketListener(myGeneration))
        registered = false
        // Registration is sent right after newWebSocket returns. OkHttp queues outgoing frames
        // until the connection is open, so it goes out first.
        sendRegister()
        startPing()
    }

    private fun sendRegister() {
        val msg = jsonOf("type" to "bar_register", "pairing" to pairing, "role" to role, "name" to displayName, "client" to "android")
        // A terminal sends pairing_token and a station sends token. A null credential is sent as
        // an empty string.
        if (role == "terminal") msg.put("pairing_token", terminalPairingToken ?: "")
        else msg.put("token", loginToken ?: "")
        sendRaw(msg)
    }

    private fun startPing() {
        pingTask?.cancel()
        // The loop ends when the scope is cancelled, when stop clears running, or when a later
        // startPing cancels this job.
        pingTask = scope.launch {
            while (isActive && running) {
                // The delay comes before the send, so the first ping goes out 25 s after the
                // socket opens.
                delay(PING_INTERVAL_MS)
                sendRaw(jsonOf("type" to "ping"))
            }
        }
    }

    internal fun sendRaw(msg: JSONObject) {
        // A frame that already carries pairing keeps it, and all others get this device's pairing.
        // With no socket, task?.send does nothing and the frame is lost.
        if (!msg.has("pairing")) msg.put("pairing", pairing)
        task?.send(msg.toString())
    }

    private fun send(type: String, toPairing: String?, vararg fields: Pair<String, Any?>) {
        val msg = jsonOf("type" to type, *fields)
        // A null or empty toPairing leaves the field out entirely.
        if (!toPairing.isNullOrEmpty()) msg.put("to_pairing", toPairing)
        sendRaw(msg)
    }

    // MARK: - Station side

    fun requestNewPairingToken() {
        // The old token is cleared first, so the pairing code shows nothing until
        // bar_pairing_token or bar_registered brings a new one.
        pairingToken = null
        send("bar_new_pairing_token", null)
    }

    fun sendSettings(brightness: Double, autoDim: Int, theme: String, lockTerminal: Boolean) =
        send("terminal_settings", null, "brightness" to brightness, "auto_dim" to autoDim, "theme" to theme, "lock" to lockTerminal)

    fun sendMulti(enabled: Boolean) = send("terminal_multi", null, "enabled" to enabled)

    /** Opens or closes the phone's scanner for a further station's code; the phone answers only an open. */
    fun sendLinkScan(open: Boolean) {
        // The phone answers only an open, so a close resets the scan state locally.
        if (!open) linkScanState = null
        send("terminal_link_scan", null, "open" to open)
    }

    fun sendCharge(kind: String, cents: Int, reference: String, qrPath: String, chargeId: String) =
        send("terminal_charge", null, "charge_id" to chargeId, "kind" to kind, "amount" to cents, "reference" to reference, "qr" to qrPath)

    fun sendCancel(chargeId: String) = send("terminal_cancel", null, "charge_id" to chargeId)

    fun sendFinalize(chargeId: String, status: String) = send("terminal_finalize", null, "charge_id" to chargeId, "status" to status)

    /** Shows the receipt link as QR on the terminal; an empty link hides it. */
    fun sendReceipt(link: String) = send("terminal_receipt", null, "url" to link)

    /**
     * An empty url tells the terminal to hide the receipt QR.
     */
    fun cancelTerminalReceipt() = sendReceipt("")

    fun sendCaptureRequest(slot: String) = send("terminal_capture", null, "slot" to slot)

    fun sendDisconnect() = send("terminal_disconnect", null)

    // MARK: - Terminal side

    fun sendTerminalInfo(
        capableForTapToPay: Boolean,
        deviceName: String,
        terminalCard: Boolean,
        terminalKeyboard: Boolean,
        reason: String? = null,
        toPairing: String? = null,
    ) = send(
        "terminal_hello", toPairing, "card" to capableForTapToPay, "device_name" to deviceName,
        "terminal_card" to terminalCard, "terminal_keyboard" to terminalKeyboard, "reason" to reason,
    )

    /**
     * toPairing names the station being answered when this terminal serves several.
     */
    fun sendChargeResult(chargeId: String, status: String, message: String, paymentIntentId: String? = null, toPairing: String? = null) =
        send("terminal_charge_result", toPairing, "charge_id" to chargeId, "status" to status, "message" to message, "payment_intent_id" to paymentIntentId)

    /**
     * A queue update is always addressed to the station the charge came from.
     */
    fun sendQueue(target: String, chargeId: String, state: String, position: Int, busyStation: String) =
        send("terminal_queue", target, "charge_id" to chargeId, "state" to state, "position" to position, "busy_station" to busyStation)

    fun sendScanResult(scanId: String, code: String?, error: String?, toPairing: String? = null) =
        send("terminal_scan_result", toPairing, "scan_id" to scanId, "code" to code, "error" to error)

    /** Either side: the scan [scanId] is given up. */
    fun sendScanCancel(scanId: String, toPairing: String? = null) = send("terminal_scan_cancel", toPairing, "scan_id" to scanId)

    fun sendCapturePhoto(slot: String, base64: String, toPairing: String? = null) =
        send("terminal_photo", toPairing, "slot" to slot, "image_base64" to base64)

    fun sendLinkScanState(state: String, message: String? = null) = send("terminal_link_scan_state", null, "state" to state, "message" to message)

    /** Serves one more station, whose code this phone has scanned. */
    fun linkStation(stationPairing: String, stationPairingToken: String) {
        // The link is recorded before sending, so a lost connection can fail it through
        // dropPendingLinks. The entry is removed when terminal_link_result arrives.
        pendingLinks = pendingLinks + stationPairing
        send("terminal_link", null, "station_pairing" to stationPairing, "pairing_token" to stationPairingToken)
    }

    fun unlinkStation(stationPairing: String) {
        // The station is dropped from the local list at once, without waiting for the next
        // terminal_stations frame.
        linkedStations = linkedStations.filter { it.pairing != stationPairing }
        send("terminal_unlink", null, "station_pairing" to stationPairing)
    }

    /** Links still unanswered fail with [message] (the connection they were sent on is gone). */
    internal fun dropPendingLinks(message: String) {
        // The set is taken and cleared before the callbacks run. A callback that calls linkStation
        // then adds to a fresh set, and that new link is not failed in this pass.
        val dropped = pendingLinks
        pendingLinks = emptySet()
        dropped.forEach { onLinkFailed?.invoke(it, message) }
    }

    // MARK: - Receiving

    internal fun handle(text: String) {
        // Text that is not a JSON object, and frames without a type, are ignored.
        val m = try { JSONObject(text) } catch (_: Exception) { return }
        val type = string(m, "type") ?: return
        // For example, {"type":"terminal_cancel","from_pairing":"B"} reaches onCancel with target
        // "B". Without from_pairing, the frame counts as coming from this device's own pairing.
        val target = string(m, "from_pairing") ?: pairing
        when (type) {
            "bar_registered" -> handleRegistered(m)
            "bar_peer" -> {
                // Only a literal true counts as connected. Losing the peer also withdraws the
                // terminal's confirmation and its card capability.
                peerConnected = value(m, "connected") == true
                if (!peerConnected) {
                    terminalConfirmed = false
                    terminalCardCapable = null
                }
            }
            "bar_pairing_token" -> pairingToken = string(m, "pairing_token")?.ifEmpty { null }
            "terminal_stations" -> {
                // Entries without a pairing are skipped, a missing name becomes empty, and
                // connected is true unless the entry says false.
                linkedStations = array(m, "stations").dicts().mapNotNull { s ->
                    val p = s.string("pairing") ?: return@mapNotNull null
                    BarLinkedStation(p, s.string("name").orEmpty(), s.value("connected") != false)
                }
                // mainStationName is overwritten only when the frame carries main_name.
                string(m, "main_name")?.let { mainStationName = it }
            }
            "terminal_link_result" -> {
                val p = string(m, "station_pairing").orEmpty()
                // The link leaves the pending set whatever the outcome. A failure reaches
                // onLinkResult first and then onLinkFailed.
                pendingLinks = pendingLinks - p
                val ok = value(m, "ok") == true
                val message = string(m, "message").orEmpty()
                onLinkResult?.invoke(p, ok, string(m, "name").orEmpty(), message)
                if (!ok) onLinkFailed?.invoke(p, message)
            }

            // Terminal → station
            "terminal_hello" -> {
                // A hello also marks the peer online even when no bar_peer frame has arrived yet.
                peerConnected = true
                terminalConfirmed = true
                // A card value that is not a boolean becomes null, which means unknown.
                terminalCardCapable = value(m, "card") as? Boolean
                terminalDeviceName = string(m, "device_name").orEmpty()
                terminalCardReason = string(m, "reason").orEmpty()
            }
            "terminal_charge_result" -> onChargeResult?.invoke(
                string(m, "charge_id").orEmpty(), string(m, "status").orEmpty(),
                string(m, "message").orEmpty(), target, string(m, "payment_intent_id"),
            )
            "terminal_queue" -> onQueue?.invoke(
                string(m, "charge_id").orEmpty(), string(m, "state").orEmpty(),
                JsonHelpers.intValue(value(m, "position")) ?: 0, string(m, "busy_station").orEmpty(),
            )
            "terminal_photo" -> onCapturePhoto?.invoke(string(m, "slot").orEmpty(), string(m, "image_base64").orEmpty())
            "terminal_link_scan_state" -> {
                // A missing state becomes null, which reads the same as no scan in progress.
                linkScanState = string(m, "state")
                linkScanMessage = string(m, "message").orEmpty()
            }

            // Station → terminal
            "terminal_charge" -> onCharge?.invoke(
                target, string(m, "kind") ?: "card", JsonHelpers.intValue(value(m, "amount")) ?: 0,
                string(m, "reference").orEmpty(), string(m, "qr").orEmpty(), string(m, "charge_id").orEmpty(),
            )
            "terminal_cancel" -> onCancel?.invoke(target, string(m, "charge_id").orEmpty())
            "terminal_finalize" -> onFinalize?.invoke(target, string(m, "charge_id").orEmpty(), string(m, "status").orEmpty())
            "terminal_receipt" -> onReceipt?.invoke(target, string(m, "url").orEmpty())
            "terminal_capture" -> onCaptureRequest?.invoke(target, string(m, "slot").orEmpty())
            "terminal_scan" -> onScanRequest?.invoke(target, string(m, "scan_id").orEmpty())
            "terminal_scan_cancel" -> if (role == "terminal") onScanCancelFrom?.invoke(target, string(m, "scan_id").orEmpty())
            "terminal_settings" -> onSettings?.invoke(
                target, JsonHelpers.doubleValue(value(m, "brightness")) ?: 0.8,
                JsonHelpers.intValue(value(m, "auto_dim")) ?: 30, string(m, "theme") ?: "system", value(m, "lock") == true,
            )
            "terminal_multi" -> if (target == pairing) multiEnabled = value(m, "enabled") == true
            "terminal_link_scan" -> onLinkScan?.invoke(value(m, "open") == true)
            "terminal_disconnect" -> if (role == "terminal") onDisconnect?.invoke(target) else {
                // On the station side, a terminal_disconnect resets the peer state the same way
                // bar_peer with connected false does.
                peerConnected = false
                terminalConfirmed = false
                terminalCardCapable = null
            }
        }
    }

    private fun handleRegistered(m: JSONObject) {
        // Any ok value other than a literal true counts as a failure. The reason passed on is
        // message, then code, then an empty string.
        if (value(m, "ok") != true) {
            registered = false
            onRegisterFailed?.invoke(string(m, "message") ?: string(m, "code").orEmpty())
            return
        }
        registered = true
        peerConnected = value(m, "peer") == true
        // An empty pairing_token leaves the previously issued token in place.
        string(m, "pairing_token")?.let { if (it.isNotEmpty()) pairingToken = it }
        string(m, "main_name")?.let { mainStationName = it }
        // Registration details such as event and token are passed on only to the terminal role.
        if (role == "terminal") {
            onRegistered?.invoke(
                JsonHelpers.intValue(value(m, "event")) ?: 0, string(m, "event_name").orEmpty(), string(m, "token").orEmpty(),
            )
        }
    }

    /** Listener of one socket; callbacks of a replaced socket are dropped. */
    inner class BarSocketListener(val generation: Int) : WebSocketListener() {
        /**
         * A listener counts as current only when both its generation and the socket object match
         * the ones most recently opened.
         */
        fun isCurrent(webSocket: WebSocket): Boolean = generation == connectionGeneration && webSocket === task

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Oversized frames are dropped here, measured by text length in characters.
            if (text.length > MAX_FRAME_BYTES) return
            // Handling moves onto the main-thread scope, with this listener and the socket passed
            // along with the text.
            scope.launch { handleTextIfCurrent(this@BarSocketListener, webSocket, text) }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (bytes.size > MAX_FRAME_BYTES) return
            // Binary frames are decoded as UTF-8 text.
            val text = bytes.utf8()
            scope.launch { handleMessageIfCurrent(this@BarSocketListener, webSocket, text) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // The socket answers the server's close with a normal closure of its own.
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // Failure and onClosed both hand this listener and the socket to reconnectAfterFailure
            // on the main scope.
            scope.launch { reconnectAfterFailure(this@BarSocketListener, webSocket) }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            scope.launch { reconnectAfterFailure(this@BarSocketListener, webSocket) }
        }
    }
}
