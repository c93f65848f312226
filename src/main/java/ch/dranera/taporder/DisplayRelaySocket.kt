/*
 * Keeps one WebSocket link to a relay that pairs a host device with display devices, and exposes
 * the link's state as Compose observable properties. connect checks and stores the pairing
 * credentials, then openSocket opens a socket, sends a registration frame and starts a ping loop.
 * The relay's reply reaches handleRegistered through handle: it either marks the link registered
 * and replays cached content, or schedules a retry, or ends the link. Each socket gets a
 * generation number, and listener callbacks run on the main scope only if their generation and
 * socket are still current, so stop and reconnect silence older sockets. The host role pushes
 * orders and status and manages the display list, while the display role receives content through
 * onOrders and onStatus.
 */
package ch.dranera.taporder

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ch.dranera.taporder.core.AppPrefs
import ch.dranera.taporder.core.HttpClients
import ch.dranera.taporder.core.JsonHelpers
import ch.dranera.taporder.core.jsonOf
import ch.dranera.taporder.core.string
import ch.dranera.taporder.core.value
import java.security.SecureRandom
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
import org.json.JSONArray
import org.json.JSONObject

class DisplayRelaySocket {

    companion object {
        /**
         * Frames over this size are dropped before parsing; text frames are measured in
         * characters, binary frames in bytes.
         */
        const val MAX_FRAME_BYTES = 8 * 1024 * 1024
        /**
         * Fallback used by effectiveDisplayLimit until the relay reports a positive max.
         */
        const val MAX_DISPLAYS = 10
        /**
         * Longer than REGISTER_RETRY_MS, used only after a DISPLAY_LIMIT rejection.
         */
        const val LIMIT_RETRY_MS = 8_000L
        const val REGISTER_RETRY_MS = 5_000L

        /**
         * Pairing codes must be 8 to 64 letters, digits or hyphens; connect refuses anything else.
         */
        internal val pairingRegex = Regex("^[A-Za-z0-9-]{8,64}$")

        /**
         * 16 random bytes, two lowercase hex digits each, give a 32-character string.
         */
        fun newSecret(): String = ByteArray(16).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
    }

    var hostConnected by mutableStateOf(false)
        internal set

    var displayCount by mutableStateOf(0)
        private set

    var displays by mutableStateOf<List<DisplayDevice>>(emptyList())
        private set

    var registrationRejected by mutableStateOf(false)
        private set

    var registered by mutableStateOf(false)
        internal set

    var waitingForHost by mutableStateOf(false)
        private set

    var disconnectedByHost by mutableStateOf(false)
        private set

    var lockedByHost by mutableStateOf(false)
        private set

    var unpaidNoticeByHost by mutableStateOf(false)
        private set

    var displayLimitReached by mutableStateOf(false)
        private set

    var displayLimit by mutableStateOf<Int?>(null)
        private set

    val effectiveDisplayLimit: Int get() = displayLimit ?: MAX_DISPLAYS

    /**
     * Unlike effectiveDisplayLimit there is no fallback: with no reported limit pairing stays
     * allowed, with limit 3 and count 3 it is false.
     */
    val canPairMoreDisplays: Boolean
        get() = displayLimit?.let { displayCount < it } ?: true

    var onOrders: ((List<DisplayOrder>, String) -> Unit)? = null

    var onStatus: ((PickupStatusSnapshot, String) -> Unit)? = null

    var onDeliver: ((Int) -> Unit)? = null

    /**
     * Wird ausgelöst, wenn der Host dieses Display getrennt hat.
     */
    var onDisconnectedByHost: (() -> Unit)? = null

    /**
     * Main.immediate moves state changes from OkHttp callback threads onto the main thread, and
     * SupervisorJob keeps one failed ping or retry coroutine from cancelling the others.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val url = "wss://ws.dranera.ch/auth"
    internal var task: WebSocket? = null
    internal var pairing = ""
    internal var role = ""
    internal var loginToken: String? = null
    var hostPurpose: String? = null
    internal var secret = ""
    internal var running = false
    /**
     * Bumped by connect, stop and openSocket; a listener whose generation differs is ignored.
     */
    internal var connectionGeneration = 0
    internal var pingTask: Job? = null
    internal var registerRetryTask: Job? = null
    /**
     * lastOrders, lastTitle, lastStatus and lastLock are cached so they can be resent after
     * re-registration or on a disp_request.
     */
    internal var lastOrders: List<DisplayOrder> = emptyList()
    internal var lastTitle = ""
    internal var lastStatus: PickupStatusSnapshot? = null
    internal var lastLock = false
    /**
     * Null means never set; sendOrders keeps the earlier value when passed null.
     */
    internal var lastUnpaidNotice: Boolean? = null

    fun connect(pairing: String, role: String, secret: String, token: String? = null) {
        // A rejected call only sets registrationRejected and leaves any current connection as it
        // is.
        if (!pairingRegex.matches(pairing) || secret.isEmpty()) {
            registrationRejected = true
            return
        }
        // Same credentials on a live socket mean nothing to do; a null and an empty token count as
        // equal.
        if (running && task != null && this.pairing == pairing && this.role == role && this.secret == secret && (this.loginToken ?: "") == (token ?: "")) return

        // A new pairing fully stops the old link and clears display state; changing only role,
        // secret or token keeps it and openSocket replaces the socket.
        if (task != null && this.pairing != pairing) stop()

        // Invalidates the old socket's listener at once, before openSocket bumps the generation
        // again.
        connectionGeneration++
        this.pairing = pairing
        this.role = role
        this.secret = secret
        this.loginToken = token
        registrationRejected = false
        registered = false
        waitingForHost = false
        disconnectedByHost = false
        displayLimitReached = false
        lockedByHost = false
        running = true
        openSocket()
    }

    fun stop() {
        connectionGeneration++
        running = false
        pingTask?.cancel(); pingTask = null
        registerRetryTask?.cancel(); registerRetryTask = null
        task?.close(1000, null)
        task = null
        hostConnected = false
        displayCount = 0
        displays = emptyList()
        registered = false
        waitingForHost = false
        loginToken = null
        lockedByHost = false
    }

    /**
     * Arguments are cached before sending, so with no socket nothing goes out but a later
     * reconnect or request still replays them.
     */
    fun sendOrders(orders: List<DisplayOrder>, title: String, lock: Boolean = false, unpaidNotice: Boolean? = null) {
        lastOrders = orders
        lastTitle = title
        lastLock = lock
        // Passing null keeps the previously sent notice flag instead of clearing it.
        if (unpaidNotice != null) lastUnpaidNotice = unpaidNotice
        val msg = DisplayOrdersMessage(
            pairing = pairing,
            title = title,
            orders = orders,
            lockDisplay = lock,
            unpaidNotice = lastUnpaidNotice
        )
        task?.send(msg.toJson().toString())
    }

    fun sendStatus(status: PickupStatusSnapshot, title: String, lock: Boolean = false) {
        lastStatus = status
        lastTitle = title
        lastLock = lock
        val msg = DisplayStatusMessage(
            pairing = pairing,
            title = title,
            preparing = status.preparing,
            ready = status.ready,
            lockDisplay = lock
        )
        task?.send(msg.toJson().toString())
    }

    fun disconnectDisplay(id: String) {
        // Only the host removes displays; a display uses leaveAsDisplay.
        if (role != "host") return
        if (id.isEmpty()) return
        sendRaw(jsonOf("type" to "disp_disconnect", "pairing" to pairing, "display_id" to id))
        // The list and count change without waiting for the relay; the count is clamped at zero.
        displays = displays.filterNot { it.id == id }
        displayCount = maxOf(0, displayCount - 1)
    }

    fun disconnectAllDisplays() {
        if (role != "host") return
        sendRaw(jsonOf("type" to "disp_disconnect", "pairing" to pairing))
        displays = emptyList()
        displayCount = 0
    }

    fun leaveAsDisplay() {
        // A display locked by the host cannot leave on its own.
        if (role != "display" || lockedByHost) return
        sendRaw(jsonOf("type" to "disp_disconnect", "pairing" to pairing))
    }

    fun requestSnapshot() {
        sendRaw(jsonOf("type" to "disp_request", "pairing" to pairing))
    }

    fun sendDeliver(orderId: Int) {
        sendRaw(jsonOf("type" to "disp_deliver", "pairing" to pairing, "orderId" to orderId))
    }

    // MARK: - Internes Verbinden & Registrieren

    internal fun openSocket() {
        // After stop or a final rejection running is false, so no socket is reopened.
        if (!running) return
        registerRetryTask?.cancel()
        registerRetryTask = null
        task?.close(1000, null)
        // The listener keeps this generation; callbacks from earlier sockets then fail isCurrent.
        val myGeneration = ++connectionGeneration
        task = HttpClients.webSocket.newWebSocket(
            Request.Builder().url(url).build(),
            DisplaySocketListener(myGeneration)
        )
        registered = false
        // Sent right after newWebSocket; OkHttp queues outgoing messages until the socket opens.
        sendRegister()
        startPing()
    }

    internal fun sendRegister() {
        val msg = jsonOf(
            "type" to "disp_register",
            "pairing" to pairing, "role" to role, "secret" to secret
        )
        // The host sends its login token, or an empty string, and a purpose that defaults to
        // "status" once a status snapshot was sent and hostPurpose is null.
        if (role == "host") {
            msg.put("token", loginToken ?: "")
            val purpose = hostPurpose ?: if (lastStatus != null) "status" else null
            if (purpose != null) msg.put("purpose", purpose)
        } else {
            // The display sends the same device name under two keys.
            val deviceName = displayDeviceName()
            msg.put("client", "android")
            msg.put("device_name", deviceName)
            msg.put("name", deviceName)
            msg.put("kind", "app")
        }
        sendRaw(msg)
    }

private fun displayDeviceName(): String {
        return try {
            // If the lookup throws, the build model is used, then "Android".
            currentDeviceName(AppPrefs.context)
        } catch (_: Exception) {
            android.os.Build.MODEL ?: "Android"
        }
    }

    /**
     * Replaces any pending retry; when it fires it does nothing if stopped or already registered,
     * reopens if there is no socket, otherwise re-registers on the same socket.
     */
    internal fun scheduleRegisterRetry(delayMs: Long = REGISTER_RETRY_MS) {
        registerRetryTask?.cancel()
        registerRetryTask = scope.launch {
            delay(delayMs)
            if (!running || registered) return@launch
            if (task == null) openSocket() else sendRegister()
        }
    }

    internal fun handleRegistered(m: JSONObject) {
        // Anything but a boolean true counts as failure.
        if (value(m, "ok") != true) {
            registered = false
            hostConnected = false
            // NO_HOST applies to either role: the client waits and retries every five seconds.
            if (string(m, "code") == "NO_HOST") {
                registrationRejected = false
                waitingForHost = true
                scheduleRegisterRetry()
            } else if (string(m, "code") == "DISCONNECTED" && role == "display") {
                markDisconnectedByHost()
            } else if (string(m, "code") == "DISPLAY_LIMIT" && role == "display") {
                // A max is adopted only when positive; zero or missing keeps the current limit.
                val max = JsonHelpers.intValue(value(m, "max"))
                if (max != null && max > 0) displayLimit = max
                displayLimitReached = true
                registrationRejected = true
                waitingForHost = false
                scheduleRegisterRetry(LIMIT_RETRY_MS)
            } else {
                displayLimitReached = false
                registrationRejected = true
                waitingForHost = false
                running = false
                pingTask?.cancel(); pingTask = null
                registerRetryTask?.cancel(); registerRetryTask = null
                task?.close(1000, null)
                task = null
                displayCount = 0
            }
            return
        }

        registerRetryTask?.cancel()
        registerRetryTask = null
        registrationRejected = false
        displayLimitReached = false
        waitingForHost = false
        registered = true

        // A display asks for current content; a host replays its cached status first, otherwise
        // orders if any exist, and status wins because lastStatus is never cleared.
        if (role == "display") requestSnapshot()
        if (role == "host") {
            val ls = lastStatus
            if (ls != null) sendStatus(ls, lastTitle, lastLock)
            else if (lastOrders.isNotEmpty() || lastTitle.isNotEmpty()) sendOrders(lastOrders, lastTitle, lastLock)
        }
    }

    // MARK: - Nachrichten empfangen

    internal fun handle(json: String) {
        // Malformed JSON, a missing type or another pairing's frame is silently ignored.
        val m = try { JSONObject(json) } catch (_: Exception) { return }
        val type = string(m, "type") ?: return
        val pairingValue = string(m, "pairing")
        if (pairingValue != null && pairingValue != pairing) return
        // Content frames must name the pairing, while control frames such as disp_peer may omit
        // it.
        if (pairingValue == null && type in listOf("disp_orders", "disp_status", "disp_request", "disp_deliver")) return

        when (type) {
            "disp_registered" -> handleRegistered(m)
            "disp_peer" -> hostConnected = (value(m, "connected") == true)
            "disp_orders" -> {
                val msg = DisplayOrdersMessage.fromJson(m) ?: return
                hostConnected = true
                // A missing lock flag counts as unlocked, so every frame resets the lock.
                lockedByHost = msg.lockDisplay ?: false
                unpaidNoticeByHost = msg.unpaidNotice ?: false
                onOrders?.invoke(msg.orders, msg.title)
            }
            "disp_status" -> {
                val msg = DisplayStatusMessage.fromJson(m) ?: return
                hostConnected = true
                lockedByHost = msg.lockDisplay ?: false
                onStatus?.invoke(PickupStatusSnapshot(msg.preparing, msg.ready), msg.title)
            }
            "disp_request" -> {
                // Unlike handleRegistered, this reply sends orders even when the cache is empty.
                if (role == "host") {
                    val ls = lastStatus
                    if (ls != null) sendStatus(ls, lastTitle, lastLock)
                    else sendOrders(lastOrders, lastTitle, lastLock)
                }
            }
            "disp_deliver" -> if (role == "host") onDeliver?.invoke(handleInt(value(m, "orderId")))

            // Host meldet die Liste aller angemeldeten Display-Geräte
            "disp_devices" -> {
                if (role != "host") return
                // The list may come under either key.
                val deviceArray = value(m, "devices") ?: value(m, "displays")
                val parsed = DisplayDevice.parseList(deviceArray)
                displays = parsed
                // An explicit count wins over the list length, e.g. count 5 with 3 parsed devices
                // gives 5.
                displayCount = if (value(m, "count") != null) handleInt(value(m, "count")) else parsed.size
            }

            // Anzahl verbundener Displays, optional mit Limit und Geräteliste
            "disp_count" -> {
                displayCount = handleInt(value(m, "count"))
                val max = JsonHelpers.intValue(value(m, "max"))
                if (max != null && max > 0) displayLimit = max
                val newDisplays = value(m, "displays")
                // Without a list the known one is trimmed to the new count, e.g. 4 known and count
                // 2 keep the first 2, and a larger count leaves it unchanged.
                if (newDisplays is JSONArray) {
                    displays = DisplayDevice.parseList(newDisplays)
                } else if (displays.size > displayCount) {
                    displays = displays.take(displayCount)
                }
            }

            "disp_disconnect" -> {
                if (role == "display") {
                    // On a display, a disconnect whose reason is "display" is ignored; any other
                    // reason ends the link.
                    if (string(m, "reason") == "display") return
                    markDisconnectedByHost()
                } else {
                    // On the host a frame without a display id changes nothing.
                    val id = string(m, "display_id")?.trim().orEmpty()
                    if (id.isNotEmpty()) {
                        displays = displays.filterNot { it.id == id }
                        displayCount = maxOf(0, displayCount - 1)
                    }
                }
            }

            "disp_disconnect_result" -> Unit
        }
    }

    private fun handleInt(value: Any?): Int {
        return JsonHelpers.intValue(value) ?: 0
    }

    internal fun markDisconnectedByHost() {
        // stop runs first so the socket is closed and its generation retired before the flags are
        // set and the callback runs; stop leaves disconnectedByHost alone.
        stop()
        hostConnected = false
        registrationRejected = false
        waitingForHost = false
        disconnectedByHost = true
        lockedByHost = false
        onDisconnectedByHost?.invoke()
    }

    internal fun startPing() {
        pingTask?.cancel()
        pingTask = scope.launch {
            while (isActive) {
                // Pings every 25 seconds, and the loop ends once running is false.
                delay(25_000)
                if (!running) return@launch
                sendRaw(jsonOf("type" to "ping"))
            }
        }
    }

    internal fun sendRaw(dict: JSONObject) {
        task?.send(dict.toString())
    }
    /** Bindet einen WebSocket-Listener an eine bestimmte Verbindungsgeneration. */
    inner class DisplaySocketListener(private val generation: Int) : WebSocketListener() {

        private fun isCurrent(webSocket: WebSocket) =
            generation == connectionGeneration && webSocket === task

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (text.length > MAX_FRAME_BYTES) return
            // isCurrent is checked inside the coroutine, so a frame queued before stop or
            // reconnect is dropped when it runs.
            scope.launch { if (isCurrent(webSocket)) handle(text) }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (bytes.size > MAX_FRAME_BYTES) return
            val txt = bytes.utf8()
            scope.launch { if (isCurrent(webSocket)) handle(txt) }
        }

        /**
         * Answers the peer's close with a normal close; onClosed then follows.
         */
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { handleFailure(webSocket) }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { handleFailure(webSocket) }

        /**
         * Close and failure both end here; for the current socket only, the flags are cleared and,
         * if still running, the socket is reopened after 1.5 seconds.
         */
        private fun handleFailure(webSocket: WebSocket) {
            scope.launch {
                if (!isCurrent(webSocket)) return@launch
                hostConnected = false
                registered = false
                registerRetryTask?.cancel()
                registerRetryTask = null
                if (!running) return@launch
                delay(1_500)
                // Checked again because connect or stop during the delay bumps the generation.
                if (running && generation == connectionGeneration) openSocket()
            }
        }
    }
}
