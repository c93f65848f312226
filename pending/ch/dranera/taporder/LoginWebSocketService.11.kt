/*
 * Keeps one authenticated OkHttp WebSocket session to the backend alive and turns server
 * event-settings JSON into an immutable model. connect() stores the config and listener, tests
 * reachability on a background thread, then opens the socket from the main looper. onOpen sends an
 * identify frame, requests the initial data and flushes the outbound queue through
 * QueueDispatcher. Inbound frames are parsed and handed to the message listener, and progress is
 * reported through ConnectionState callbacks. The fields webSocket, currentConfig and
 * isDisconnecting are shared by the main-looper handlers and OkHttp's callback threads, and
 * together they decide whether a close leads to a reconnect after a random 2–5 s delay. The
 * companion holds stateless helpers for table numbers, roles, prep-phase timing and lenient JSON
 * coercion.
 */
package ch.dranera.taporder

import androidx.annotation.Keep
import androidx.compose.runtime.Immutable
import ch.dranera.taporder.core.JsonHelpers
import ch.dranera.taporder.core.anyList
import ch.dranera.taporder.core.jsonArrayOf
import ch.dranera.taporder.core.jsonOf
import ch.dranera.taporder.core.string
import ch.dranera.taporder.core.value
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

@Keep
@Immutable
data class EventSettingsModel(
    val eventReference: String,
    val adminTrackingEnabled: Boolean,
    val forcePreviousOrdersSearch: Boolean,
    val currencyEnabled: Boolean,
    val currencyNameSingular: String,
    val currencyNamePlural: String,
    val currencyDecimalSeparator: String,
    val currencyNumberOfDecimals: Int,
    val currencyShowCents: Boolean,
    val billInvoiceMode: String,
    val billServerMode: String,
    val depositEnabled: Boolean,
    val pickupFeeExpected: Boolean,
    val splitEnabled: Boolean,
    val autoPrintQrOnItemOpen: Boolean,
    val chatEnabled: Boolean,
    val questionsEnabled: Boolean,
    val walletEnabled: Boolean,
    val eventTablesEnabled: Boolean,
    val tableTabsEnabled: Boolean,
    val orderListUnitCollapseEnabled: Boolean,
) {
    companion object {
        /**
         * Reads each key through the QueueDispatcher.Companion helpers. When nn.value yields null
         * for wallet_enabled, walletEnabled takes the deposit_enabled reading instead, so a
         * payload that carries only deposit_enabled still sets the wallet flag. The last three
         * flags also accept a shorter alias key and fall back to false.
         */
        fun from(json: JSONObject): EventSettingsModel {
            val nn = QueueDispatcher.Companion
            return EventSettingsModel(
                eventReference = nn.string(json, "event_reference"),
                adminTrackingEnabled = nn.bool(json, "admin_tracking_enabled"),
                forcePreviousOrdersSearch = nn.bool(json, "force_previous_orders_search"),
                currencyEnabled = nn.bool(json, "currency_enabled"),
                currencyNameSingular = nn.string(json, "currency_name_singular"),
                currencyNamePlural = nn.string(json, "currency_name_plural"),
                currencyDecimalSeparator = nn.string(json, "currency_decimal_separator"),
                currencyNumberOfDecimals = nn.intValue(json, "currency_number_of_decimals"),
                currencyShowCents = nn.bool(json, "currency_show_cents"),
                billInvoiceMode = nn.string(json, "bill_invoice_mode"),
                billServerMode = nn.string(json, "bill_server_mode"),
                depositEnabled = nn.bool(json, "deposit_enabled"),
                pickupFeeExpected = nn.bool(json, "pickup_fee_expected"),
                splitEnabled = nn.bool(json, "split_enabled"),
                autoPrintQrOnItemOpen = nn.bool(json, "auto_print_qr_on_item_open"),
                chatEnabled = nn.bool(json, "chat_enabled"),
                questionsEnabled = nn.bool(json, "questions_enabled"),
                walletEnabled = nn.value(json, "wallet_enabled")
                    ?.let { nn.anyBool(it) }
                    ?: nn.bool(json, "deposit_enabled"),
                eventTablesEnabled = nn.bool(
                    json,
                    "event_tables_enabled",
                    default = false,
                    aliases = listOf("tables_enabled"),
                ),
                tableTabsEnabled = nn.bool(
                    json,
                    "table_tabs_enabled",
                    default = false,
                    aliases = listOf("tabs_enabled"),
                ),
                orderListUnitCollapseEnabled = nn.bool(
                    json,
                    "order_list_unit_collapse_enabled",
                    default = false,
                    aliases = listOf("unit_collapse_enabled"),
                ),
            )
        }
    }
}

/**
 * The default client pings every 25 s in debug builds and 30 s in release builds, so OkHttp
 * notices a dead peer and reports it through onFailure. The same client is handed to
 * QueueDispatcher.
 */
class LoginWebSocketService(
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .pingInterval(if (BuildConfig.DEBUG) 25 else 30, TimeUnit.SECONDS)
        .build()
) {
    /**
     * Returns the request id only for the message kinds listed here, and only when it is
     * non-blank. Every other kind, and a blank id, gives null.
     */
    private fun WebSocketMessage.requestId(): String? {
        return when (this) {
            is WebSocketMessage.Menu -> requestId.takeIf { it.isNotBlank() }
            is WebSocketMessage.PreviewResult -> requestId.takeIf { it.isNotBlank() }
            is WebSocketMessage.Error -> requestId.takeIf { it.isNotBlank() }
            is WebSocketMessage.SplitPreviewResult -> requestId.takeIf { it.isNotBlank() }
            is WebSocketMessage.NetworkSignal -> requestId.takeIf { it.isNotBlank() }
            is WebSocketMessage.MyWineList -> requestId.takeIf { it.isNotBlank() }
            is WebSocketMessage.Status -> requestId.takeIf { it.isNotBlank() }
            is WebSocketMessage.WebSocketRequestError -> requestId.takeIf { it.isNotBlank() }
            else -> null
        }
    }

    /**
     * States sent to onConnectionStateChange. The Failed messages used here are "no access", "No
     * network", "No server" and "Update required".
     */
    sealed class ConnectionState {
        object CheckingInternet : ConnectionState()
        object Connecting : ConnectionState()
        object Connected : ConnectionState()
        data class Failed(val message: String) : ConnectionState()
    }

    data class ParsedMenuMessage(
        var menu: MenuDataModel? = null,
        var error: String? = null,
        var hasEventSettings: Boolean = false,
        var eventSettings: EventSettingsModel? = null,
    )

    data class UnansweredDepositRequest(
        val ref: String,
        val fingerprint: String,
        val at: Date,
    )

    /**
     * Work from the reachability thread is posted back to the main looper through this handler,
     * and it also cancels the health-check timer. QueueDispatcher receives the same handler.
     */
    private val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())

    private var webSocket: WebSocket? = null
    private var onMessage: ((WebSocketMessage) -> Unit)? = null
    private var onConnectionStateChange: ((ConnectionState) -> Unit)? = null
    /**
     * Set by disconnect() and cleared by connect(). onFailure, onClosed, openWebSocket and both
     * reconnect paths check it, so a deliberate close neither logs failures nor opens a new
     * socket.
     */
    private var isDisconnecting = false
    private var pageIsVisible = true
    private var lastConnectedAt = 0L
    /**
     * Refreshed on open and on every inbound frame, which makes it the clock for how long the
     * socket has been silent.
     */
    private var lastInboundAt = 0L
    private var lastMenuLoadedAt = 0L
    private var lastNetworkInfoAt = 0L
    /**
     * Null means there is no session. onOpen and any delayed reconnect that fires after
     * disconnect() return early when it is null.
     */
    private var currentConfig: Config? = null
    private val queueFlusher = QueueDispatcher(httpClient, mainHandler)
    private var healthCheckTimer: Runnable? = null
    /**
     * Latch that lets reconnectAfterHealthFailure act only once per socket. openWebSocket() and
     * disconnect() reset it.
     */
    private var healthCheckTriggered = false
    private val debugPingAnchors = mutableMapOf<String, Long>()
    private var lastSentAdminTimeUtc: String? = null
    private var lastAdminTimeSentAt = 0L
    private var networkResponseSampleToken: String? = null
    private var networkResponseSampleStartedAt = 0L
    private var lastNetworkResponseSampleLogAt = 0L
    private var lastAutoNetworkTestAt = 0L
    private var lastAutoNetworkTestFailureAt = 0L
    private var lastAutoNetworkTestFailureSignature: String? = null
    private var lastDailyNetworkHealthLogAt = 0L
    private var dailyNetworkHealthLogInitialized = false

    fun setConnectionStateListener(listener: ((ConnectionState) -> Unit)?) {
        onConnectionStateChange = listener
    }

    /**
     * Requires config.hasEmployee. Config and listener are stored before the reachability check
     * because openWebSocket() reads them later, from the main looper.
     */
    fun connect(config: Config, messageListener: (WebSocketMessage) -> Unit) {
        // Without an employee the socket never opens, regardless of any stale in-memory server/JWT.
        if (!config.hasEmployee) {
            onConnectionStateChange?.invoke(ConnectionState.Failed("no access"))
            return
        }
        // Must be cleared here, or a connect after a disconnect would stop at openWebSocket's
        // isDisconnecting check.
        isDisconnecting = false
        currentConfig = config
        onMessage = messageListener
        onConnectionStateChange?.invoke(ConnectionState.CheckingInternet)
        checkInternetThenConnect()
    }

    fun disconnect() {
        // The flag is set first so that the onClosed callback, which arrives later on an OkHttp
        // thread, skips reconnecting. Reconnects already queued on reconnectHandler are not
        // removed, but they re-check this flag and currentConfig before opening.
        isDisconnecting = true
        healthCheckTimer?.let { mainHandler.removeCallbacks(it) }
        healthCheckTimer = null
        healthCheckTriggered = false
        currentConfig = null
        // Code 1000 is the normal WebSocket closure. The field is cleared so the identity guard in
        // scheduleReconnect no longer matches this socket.
        webSocket?.close(1000, "leaving")
        webSocket = null
        onConnectionStateChange?.invoke(ConnectionState.Failed("no access"))
        AppErrorStore.clear()
    }

    /**
     * Runs on a plain thread because blocking socket I/O is not allowed on Android's main thread.
     * A TCP connect to a fixed host and port either succeeds within 5000 ms or throws. A timeout
     * or any other exception reports Failed("No network").
     */
    private fun checkInternetThenConnect() {
        Thread {
            try {
                val socket = java.net.Socket()
                socket.connect(java.net.InetSocketAddress("8.8.8.8", 53), 5000)
                socket.close()
                // Posting to the main looper keeps openWebSocket() and its state callbacks off the
                // probe thread.
                mainHandler.post { openWebSocket() }
            } catch (e: Exception) {
                mainHandler.post { onConnectionStateChange?.invoke(ConnectionState.Failed("No network")) }
            }
        }.start()
    }

    /**
     * Returns silently if the session was cleared or a disconnect is in progress, which covers a
     * delayed reconnect firing after disconnect(). Resetting healthCheckTriggered re-arms
     * health-based reconnects for the new socket.
     */
    private fun openWebSocket() {
        val config = currentConfig ?: return
        if (isDisconnecting) return
        healthCheckTriggered = false

        val url = config.websocketURL
        if (url == null) {
            onConnectionStateChange?.invoke(ConnectionState.Failed("No server"))
            return
        }

        onConnectionStateChange?.invoke(ConnectionState.Connecting)
        LogInteractionManager.debug("WS: Opening \"$url\"")
        val requestBuilder = Request.Builder().url(url)
        // Socket-Handshake: JWT im Authorization-Header, keine Tokens in der URL.
        config.jwtToken?.takeIf { it.isNotBlank() }
            ?.let { requestBuilder.header("Authorization", "Bearer $it") }
        val request = requestBuilder.build()

        // The field is assigned before any callback can run. scheduleReconnect compares this
        // reference with the socket that closed, to ignore stale sockets.
        webSocket = httpClient.newWebSocket(request, object : WebSocketListener() {
            // Runs on an OkHttp thread. lastMenuLoadedAt is reset to 0 so the menu load time is
            // measured again for this connection.
            override fun onOpen(ws: WebSocket, response: Response) {
                val cfg = currentConfig ?: return
                lastConnectedAt = System.currentTimeMillis()
                lastInboundAt = lastConnectedAt
                lastMenuLoadedAt = 0L
                onConnectionStateChange?.invoke(ConnectionState.Connected)
                // The token, trimmed, goes into the identify body only when it is non-empty,
                // alongside the header sent during the handshake.
                val identifyToken = cfg.jwtToken?.trim().orEmpty()
                val identifyPayload = JSONObject().apply {
                    put("type", "identify")
                    put("locale", cfg.language.uppercase())
                    // Handshake: meldet dem Backend App-Version, Protokoll und unterstützte Fähigkeiten.
                    put("app_version", BuildConfig.VERSION_NAME.trim())
                    put("app_build", BuildConfig.VERSION_CODE)
                    put("protocol", "3")
                    val caps = JSONArray()
                    listOf(
                        "auto_event",
                        "wallet",
                        "chat",
                        "questions",
                        "question_threads",
                        "table_tabs",
                        "stand",
                        "stock_holds",
                        "alert_text",
                    ).forEach { caps.put(it) }
                    put("caps", caps)
                    if (identifyToken.isNotEmpty()) put("token", identifyToken)
                }
                // Logs only whether the token is present and its length, never the token itself.
                StabilityLogger.event("WS IDENTIFY -> protocol_version=${ProtocolCompat.SUPPORTED_VERSION} platform=android locale=${cfg.language.uppercase()} token=${if (identifyToken.isBlank()) "missing" else "present_len=${identifyToken.length}"}")
                ws.send(identifyPayload.toString())
                DebugFlowLogger.log("logged_in", "success")
                StabilityLogger.lifecycle("Socket open & logged in", "event=${cfg.eventName} org=${cfg.organizationName} localizedTitle=${cfg.localizedEventTitle} eventReference=${cfg.eventReference ?: "-"} employee=${cfg.employeeName}", forceToSeq = true)
                AppLoggerV2.infoOrdersTraceIfEnabled("ORDERS_TRACE[APP_LOGINTRACE]", "socket_open_logged_in", "event=${cfg.eventName} employee=${cfg.employeeName} sendOrders=${cfg.sendOrders} sendStockUpdates=${cfg.sendStockUpdates}")
                // Only request the menu on a cold start; a reconnect reuses the in-memory menu.
                if (DataCache.menuTree == null) {
                    onMessage?.invoke(WebSocketMessage.Debug("load_menu"))
                    requestFreshMenu()
                }
                // These requests run on every open, reconnects included, after the identify frame
                // has been queued on the socket. queueFlusher then resends any outbound entries
                // stored while offline.
                requestCredit()
                requestStatus()
                requestAdminTime()
                requestPlatformSummary()
                queueFlusher.scheduleImmediateFlush()
                // Restarting the inbound clock just before the health timer starts means time
                // spent in the setup calls does not count as silence.
                lastInboundAt = System.currentTimeMillis()
                startHealthCheckTimer()
                DataCache.noteExitGateDecided(true)
            }

            // lastInboundAt is updated for every frame before parsing, so even frames that cannot
            // be parsed count as liveness.
            override fun onMessage(ws: WebSocket, text: String) {
                lastInboundAt = System.currentTimeMillis()
                val msg = parseMessage(text, webSocket = ws)
                // Only in debug builds, and only for the listed kinds, is the raw frame logged and
                // routed through queueFlusher, which may consume it. Release builds, and every
                // other kind, pass the parsed message straight to the listener.
                if (BuildConfig.DEBUG && (msg is WebSocketMessage.Status || msg is WebSocketMessage.ScanValidate || msg is WebSocketMessage.ScanState || msg is WebSocketMessage.KitchenState || msg is WebSocketMessage.PreviewResult || msg is WebSocketMessage.Info || msg is WebSocketMessage.Error || msg is WebSocketMessage.SharedError || msg is WebSocketMessage.ParadesError || msg is WebSocketMessage.ItemError || msg is WebSocketMessage.CancelOrdersResult || msg is WebSocketMessage.StockResult || msg is WebSocketMessage.Credit || msg is WebSocketMessage.AppMessages || msg is WebSocketMessage.Menu || msg is WebSocketMessage.Unknown)) {
                    val when_ = formatter().format(Date())
                    // Consecutive identical frames are logged once. Only the first 400 characters
                    // are written.
                    if (suppressRepeatedWire(msg)) {
                        // same wire text as last time -> skip the identical log spam
                    } else {
                        // Wire-Log nur für den Log-Tab, kein Export-Eintrag.
                        StabilityLogger.wireDebug("[Postbox] recv $when_ | ${text.take(400)}")
                    }
                    // sendWebSocketMessage is passed in so the dispatcher can reply over the
                    // socket. A false result swallows the frame, and the listener never sees it.
                    val forward = queueFlusher.processIncomingMessage(text, msg, ::sendWebSocketMessage)
                    if (forward) {
                        trackPresenceEnabledFrames(text)
                        onMessage?.invoke(msg)
                    }
                } else {
                    trackPresenceEnabledFrames(text)
                    onMessage?.invoke(msg)
                }
            }

            // OkHttp calls this when the handshake or an open connection fails. HTTP 426 on the
            // handshake reports "Update required" and calls stop(). Other failures are only logged
            // and exported, and no reconnect is scheduled from this path.
            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                if (!isDisconnecting) {
                    val httpCode = response?.code
                    if (httpCode == 426) {
                        // Handshake abgelehnt -> App-Update noetig.
                        StabilityLogger.event("WS FORCE_UPDATE verifiable via HTTP $httpCode")
                        LogInteractionManager.debug("WS: Force-update verifiable via HTTP $httpCode")
                        onConnectionStateChange?.invoke(ConnectionState.Failed("Update required"))
                        stop()
                        return
                    }
                    BackendErrorReporter.addWebSocketFailure(message = t.message ?: t::class.java.simpleName, url = ws.request().url.toString(), loginState = "connected")
                    PersistentLogger.warn("WS", "failure ${t.message} url=${ws.request().url}")
                    StabilityLogger.event("WS PLATFORM_FORCE_UPDATE verifiable event=WS failure message=${t.message}", forceToSeq = true)
                    DataCache.exportLogsIfDue()
                    LogInteractionManager.debug("WS: Failed \"${t.message}\"")
                }
            }

            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                if (!isDisconnecting) {
                    // Close code 1008 from the server is treated as the force-update signal and
                    // ends the session instead of retrying.
                    if (code == 1008) {
                        // Force-update close reason.
                        StabilityLogger.event("WS FORCE_UPDATE verifiable via close 1008")
                        PersistentLogger.warn("WS", "force-update close reason=$reason code=$code")
                        LogInteractionManager.debug("WS: Force-update verifiable via close 1008")
                        onConnectionStateChange?.invoke(ConnectionState.Failed("Update required"))
                        stop()
                        return
                    }
                    // retry (generation guard: only the active socket's close schedules a reconnect)
                    StabilityLogger.event("WS RECONNECT closed code=$code reason=$reason (reconnect in 2-5s)", forceToSeq = true)
                    PersistentLogger.warn("WS", "closed code=$code reason=$reason (reconnect)")
                    LogInteractionManager.debug("WS: Closed ($code)")
                    // Connecting is reported only while ws is still the active socket.
                    // scheduleReconnect applies the same identity check before it does anything.
                    if (webSocket === ws) onConnectionStateChange?.invoke(ConnectionState.Connecting)
                        scheduleReconnect(ws)
                }
            }
        })
    }

    /**
     * Separate main-looper handler used only for the delayed reconnect posts.
     */
    private val reconnectHandler = android.os.Handler(android.os.Looper.getMainLooper())

    /**
     * Returns if a newer socket has replaced ws, or if the field was already cleared. Clearing the
     * field means a second close for the same socket schedules nothing. The delay is picked
     * uniformly from 2000–5000 ms, inclusive.
     */
    private fun scheduleReconnect(closedSocket: WebSocket) {
        if (isDisconnecting || currentConfig == null) return
        if (webSocket !== closedSocket) return
        webSocket = null
        onConnectionStateChange?.invoke(ConnectionState.Connecting)
        reconnectHandler.postDelayed({
            if (!isDisconnecting && currentConfig != null) openWebSocket()
        }, (2000..5000).random().toLong())
    }

    /**
     * Clears the field before closing the failed socket, so that socket's onClosed fails the
     * identity check and cannot add a second reconnect. This path schedules its own reconnect
     * instead. Close code 1001 means "going away".
     */
    private fun reconnectAfterHealthFailure() {
        if (isDisconnecting || currentConfig == null || healthCheckTriggered) return
        healthCheckTriggered = true
        healthCheckTimer?.let { mainHandler.removeCallbacks(it) }
        healthCheckTimer = null
        val failedSocket = webSocket
        webSocket = null
        failedSocket?.close(1001, "health check timeout")
        onConnectionStateChange?.invoke(ConnectionState.Connecting)
        scheduleReconnect()
    }

    /**
     * Performs no socket identity check. It relies on the caller having cleared webSocket, and
     * only checks again that the session is still active when the delay expires.
     */
    private fun scheduleReconnect() {
        reconnectHandler.postDelayed({
            if (!isDisconnecting && currentConfig != null) {
                openWebSocket()
            }
        }, (2000..5000).random().toLong())
    }

    companion object {
        internal val isDebugBuild: Boolean by lazy { BuildConfig.DEBUG }

        val gateExemptTableNumbers: Set<String> = emptySet()

        internal val shortTimeFormatter: SimpleDateFormat by lazy {
            SimpleDateFormat("HH:mm", Locale.getDefault())
        }

        internal val menuAffectingSettingsKeys: Set<String> = emptySet()

        // Last non-empty "|"-separated segment, e.g. "Zone|12" -> "12".
        fun tableNumber(from: String): String {
            val trimmed = from.trim()
            // Example: "Zone| 12 " is trimmed to "Zone| 12", whose last segment " 12" becomes
            // "12". For a blank input the filtered list is empty, so the trimmed input itself is
            // returned; "|" returns "|".
            val last = trimmed.split("|").filter { it.isNotEmpty() }.lastOrNull() ?: return trimmed
            return last.trim()
        }

        /**
         * The exclusions are checked before the "ausgabe" match, so "Bar Ausgabe" and "Kasse
         * Ausgabe" give false while "Ausgabe 2" gives true. Null or blank gives false.
         */
        fun isAusgabeRole(role: String?): Boolean {
            val normalized = (role ?: "").trim().lowercase(Locale.ROOT)
            if (normalized.isEmpty()) return false
            if (normalized.contains("bar") || normalized.contains("getränk") || normalized.contains("getraenk")) {
                return false
            }
            if (normalized.startsWith("kasse")) return false
            if (normalized.contains("service") || normalized.contains("bedienung")) return false
            return normalized.contains("ausgabe")
        }

        // Digits of an "ausgabe" role as a positive order point number.
        fun orderPoint(from: String?): Int? {
            val normalized = from?.lowercase(Locale.ROOT) ?: return null
            if (!normalized.contains("ausgabe")) return null
            // All digits are joined, so "Ausgabe 1a2" gives 12. "Ausgabe 0", a role without
            // digits, or a number too large for Int gives null.
            return normalized.filter { it.isDigit() }.toIntOrNull()?.takeIf { it > 0 }
        }

        /**
         * Books the time spent in the current phase and starts the clock for the target phase.
         * Example: status preparing, phaseSeconds 30, anchor 90 s ago → preparingSeconds = 120.
         * Moving to ready then seeds phaseSeconds with the existing readySeconds. A clock that has
         * moved backwards adds 0 instead of a negative amount.
         */
        internal fun transitionItem(item: ServerOrderItem, to: PrepStatus, orderCreatedAt: Date?): ServerOrderItem {
            val now = Date()
            val elapsed = item.phaseSeconds + maxOf(0, ((now.time - item.phaseAnchor.time) / 1000L).toInt())
            var openSeconds = item.openSeconds
            var preparingSeconds = item.preparingSeconds
            var readySeconds = item.readySeconds
            // Book the time spent in the current phase onto its counter.
            when (item.prepStatus.rawValue) {
                "open" -> openSeconds = elapsed
                "preparing" -> preparingSeconds = elapsed
                "ready" -> readySeconds = elapsed
            }
            // Re-entering a phase continues its own counter instead of restarting from zero. A
            // target outside the three phases starts at 0.
            val phaseSeconds = when (to.rawValue) {
                "open" -> openSeconds
                "preparing" -> preparingSeconds
                "ready" -> readySeconds
                else -> 0
            }
            var prepStartedAt = item.prepStartedAt
            var readyAt = item.readyAt
            var servedAt = item.servedAt
            // Only the timestamp of the target phase is set. Any status other than open, preparing
            // or ready is stamped as served, and the other timestamps keep their values.
            when (to.rawValue) {
                "open" -> Unit
                "preparing" -> prepStartedAt = now
                "ready" -> readyAt = now
                else -> servedAt = now
            }
            return item.copy(
                prepStatus = to,
                prepStartedAt = prepStartedAt,
                readyAt = readyAt,
                servedAt = servedAt,
                openSeconds = openSeconds,
                preparingSeconds = preparingSeconds,
                readySeconds = readySeconds,
                phaseSeconds = phaseSeconds,
                phaseAnchor = now,
                updatedAt = now,
            )
        }

        internal fun numberInt(any: Any?): Int? {
            return JsonHelpers.intValue(any)
        }

        /**
         * JSON null gives null, numbers are true when their Int value is non-zero (0.5 gives
         * false), and strings give null. handshakeBool, by contrast, parses strings.
         */
        internal fun numberBool(any: Any?): Boolean? {
            if (any == null || any == JSONObject.NULL) return null
            return when (any) {
                is Boolean -> any
                is Number -> any.toInt() != 0
                else -> null
            }
        }

        /**
         * Acknowledgement entries are still queued, but visiblePendingCount leaves them out. Three
         * entries with one ack_app_alert give a count of 2.
         */
        internal fun isSilentQueueEntry(payload: JSONObject): Boolean {
            val type = payload.string("type")
            return type == "ack_app_hint" || type == "ack_app_alert"
        }

        internal fun visiblePendingCount(entries: List<JSONObject>): Int {
            return entries.count { !isSilentQueueEntry(it) }
        }

        /**
         * Built only from literal values, not from BuildConfig, and sends protocol as a number.
         * The caps list starts with "deposit", where onOpen's identify frame starts with
         * "auto_event".
         */
        fun clientHandshakePayload(): JSONObject {
            return jsonOf(
                "platform" to "android",
                "app_version" to "1.2.17".trim(),
                "app_build" to 37,
                "protocol" to 3,
                "caps" to jsonArrayOf(
                    listOf(
                        "deposit",
                        "wallet",
                        "chat",
                        "questions",
                        "question_threads",
                        "table_tabs",
                        "stand",
                        "stock_holds",
                        "alert_text",
                    )
                ),
            )
        }

        /**
         * Lenient coercion: doubles are truncated (3.9 gives 3), strings are trimmed and parsed,
         * and anything unparseable gives 0. A JSONObject is resolved through its "android" key, so
         * {"android":"42"} gives 42.
         */
        internal fun handshakeInt(raw: Any?): Int {
            return when (raw) {
                is Int -> raw
                is Number -> raw.toInt()
                is String -> raw.trim().toIntOrNull() ?: 0
                is JSONObject -> handshakeInt(raw.value("android"))
                else -> 0
            }
        }

        /**
         * A non-array gives false. Because menuAffectingSettingsKeys is empty, every input
         * currently gives false.
         */
        internal fun settingsKeysAffectMenu(raw: Any?): Boolean {
            val array = raw as? JSONArray ?: return false
            return array.anyList()
                .mapNotNull { it as? String }
                .any { menuAffectingSettingsKeys.contains(it.trim().lowercase(Locale.ROOT)) }
        }

        /**
         * A reason of "tables", after trimming and lowercasing, is enough on its own. Otherwise
         * any string entry matching one of the three keys counts, so [" TABLES"] gives true.
         * Non-string entries are ignored.
         */
        internal fun settingsKeysAffectTables(raw: Any?, reason: Any? = null): Boolean {
            val normalizedReason = (reason as? String)?.trim()?.lowercase(Locale.ROOT)
            if (normalizedReason == "tables") return true
            val array = raw as? JSONArray ?: return false
            return array.anyList()
                .mapNotNull { it as? String }
                .any {
                    val key = it.trim().lowercase(Locale.ROOT)
                    key == "event_tables" || key == "tables" || key == "table_tabs_enabled"
                }
        }

        /**
         * Only "1", "true" and "yes" count as true among strings, case-insensitively and after
         * trimming. Non-zero numbers such as 2 give true. Null, JSON objects and anything else
         * give false.
         */
        internal fun handshakeBool(raw: Any?): Boolean {
            return when (raw) {
                is Boolean -> raw
                is Number -> raw.toInt() != 0
                is String -> listOf("1", "true", "yes").contains(raw.trim().lowercase(Locale.ROOT))
                else -> false
            }
        }
    }
}
