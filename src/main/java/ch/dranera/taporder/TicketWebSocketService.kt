/*
 * Keeps the link to the ticket server: a WebSocket that logs in with the current login token,
 * scans and redeems tickets and tracks the performance counters, plus form POSTs for the sale
 * seatmap, seat holds, sale creation, recent sales and resending tickets. The state is Compose
 * state changed on a main-thread scope, and socket and network-monitor callbacks are relaunched
 * onto that scope before they touch it. Connecting runs start, then handlePathUpdate,
 * retryConnection, welcome, auth_token and auth_result; messages sent before login wait in
 * outboundQueue. Seat holds are serialized by a mutex and guarded by generation and release-epoch
 * counters, so a late response cannot revive a released hold, and every seatmap poll lays the own
 * hold over the fresh status.
 */
package ch.dranera.taporder

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ch.dranera.taporder.core.AppPrefs
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.HttpClients
import ch.dranera.taporder.core.JsonHelpers
import ch.dranera.taporder.core.NetworkMonitor
import ch.dranera.taporder.core.array
import ch.dranera.taporder.core.dict
import ch.dranera.taporder.core.dicts
import ch.dranera.taporder.core.jsonArrayOf
import ch.dranera.taporder.core.jsonOf
import ch.dranera.taporder.core.parseISO8601
import ch.dranera.taporder.core.parseLocalISODateTime
import ch.dranera.taporder.core.string
import ch.dranera.taporder.core.stringOrNumber
import ch.dranera.taporder.core.value
import java.io.IOException
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

/** Entfernt Tabs und Leerzeichen-Separatoren (auch geschützte Leerzeichen) an beiden Enden. */
private fun String.trimWhitespaces(): String =
    trim { it == '\t' || Character.getType(it) == Character.SPACE_SEPARATOR.toInt() }

/** Liest einen JSON-Wert als Boolean; Zahlen 0 und 1 gelten als false/true. */
private fun asBool(v: Any?): Boolean? {
    // JSONObject.NULL counts as missing. Numbers other than exactly 0 or 1, such as 2 or 0.5, give
    // null rather than true, so the callers' `?: false` defaults apply; a string "true" also gives
    // null.
    if (v != null && v != JSONObject.NULL) {
        if (v is Boolean) return v
        if (v is Number) {
            val d = v.toDouble()
            if (d == 0.0) return false
            if (d == 1.0) return true
        }
    }
    return null
}

/** Liest einen JSON-Wert als Zahl; Booleans werden zu 1.0/0.0. */
private fun asNumber(v: Any?): Double? {
    // Strings are not parsed, so "12" gives null; only Number and Boolean values yield a result.
    if (v != null && v != JSONObject.NULL) {
        if (v is Number) return v.toDouble()
        if (v is Boolean) return if (v) 1.0 else 0.0
    }
    return null
}

/** [asBool] in the extension form the parsers use, e.g. `json.value("ok").asBool()`. */
@JvmName("asBoolExt")
private fun Any?.asBool(): Boolean? = asBool(this)

/** [asNumber] in the extension form the parsers use. */
@JvmName("asNumberExt")
private fun Any?.asNumber(): Double? = asNumber(this)

/**
 * monitor defaults to one built on the app-wide context; start() hands it the availability
 * callback, and stop() and close() stop it.
 */
class TicketWebSocketService(
    private val monitor: NetworkMonitor = NetworkMonitor(AppPrefs.context)
) {
    // Per-chair flags from a partial status poll; pollSaleSeatStatusOnce copies all three onto the
    // matching SaleSeat.
    data class SeatStatus(
        val sold: Boolean,
        val held: Boolean,
        val mine: Boolean
    )

    // Result of parseSaleSeatStatus: either a partial status map with full == null, or, when the
    // response carried a roomPlan, the complete seatmap with an empty status map.
    data class ParsedSeatStatus(
        val sessionRef: String,
        val status: Map<String, SeatStatus>,
        val full: SaleSeatmap?
    )

    // parseSaleSeatmap sets exactly one of map and error.
    data class ParsedSaleSeatmap(
        val map: SaleSeatmap?,
        val error: String?
    )

    // Failed carries its message and compares by it, so handlePathUpdate can test for Failed("No
    // Internet") with ==.
    sealed class ConnectionState {
        object CheckingInternet : ConnectionState()
        object Connecting : ConnectionState()
        object Connected : ConnectionState()
        data class Failed(val message: String) : ConnectionState()
    }

    // OkHttp calls these methods on its own threads; each handler passes the work to scope, which
    // runs on the main dispatcher, before any state changes.
    inner class TicketSocketListener : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            scope.launch { handleIncomingMessage(text) }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            // Binary frames are decoded as UTF-8 and then handled exactly like text frames.
            val text = bytes.utf8()
            scope.launch { handleIncomingMessage(text) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answers the server's close with a normal 1000 close; the state change waits for
            // onClosed.
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            // A normal close and a failure are handled alike; ticketFailure ignores callbacks from
            // a socket that is no longer socketTask.
            handleFailure(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            handleFailure(webSocket)
        }

        private fun handleFailure(webSocket: WebSocket) {
            scope.launch { ticketFailure(webSocket) }
        }
    }

    /** Raised when creating a sale fails. */
    class VorortError(val code: Int, message: String) : Exception(message) {
        /**
         * createSale raises this with code 401 when there is no login token and with code 1 when
         * the server does not confirm the sale; localizedDescription falls back to empty text when
         * message is null.
         */
        val domain: String = "vorort"
        val localizedDescription: String get() = message ?: ""
    }

    companion object {
        /**
         * User-facing text for a hold request that failed for network reasons; performHoldRequest
         * writes the same text with Unicode escapes.
         */
        const val NETWORK_HOLD_ERROR = "Plätze konnten nicht reserviert werden. Bitte Verbindung prüfen und erneut versuchen."
        internal val FORM_URLENCODED = "application/x-www-form-urlencoded".toMediaType()

        /**
         * Performance IDs are the numeric session refs: "42" gives 42, while null, empty or
         * non-numeric refs such as "a1" give 0, which matches only a performance whose ID really
         * is 0.
         */
        internal fun performanceId(forSessionRef: String?): Int = forSessionRef?.toIntOrNull() ?: 0

        /**
         * Builds a SaleSeatmap from the response, or an error text when the body is not JSON or ok
         * is not true; the server's error text wins over the generic one.
         */
        internal fun parseSaleSeatmap(data: String): ParsedSaleSeatmap {
            // Missing or non-numeric values count as 0.0
            fun toD(value: Any?): Double = JsonHelpers.doubleValue(value) ?: 0.0

            val json = try { JSONObject(data) } catch (e: Exception) { null }
                ?: return ParsedSaleSeatmap(null, "Sitzplan konnte nicht geladen werden.")
            // Only an ok of true or 1 passes; a missing ok counts as a failure.
            if (json.value("ok").asBool() != true) {
                return ParsedSaleSeatmap(null, json.string("error") ?: "Sitzplan konnte nicht geladen werden.")
            }

            val seats = mutableListOf<SaleSeat>()
            // Seats without chairKey are skipped; missing flags default to false and a missing
            // price to 0.0.
            json.array("seats")?.dicts()?.forEach { seat ->
                val chairKey = seat.string("chairKey").orEmpty()
                if (chairKey.isEmpty()) return@forEach
                seats += SaleSeat(
                    chairKey = chairKey,
                    sold = seat.value("sold").asBool() ?: false,
                    sellable = seat.value("sellable").asBool() ?: false,
                    price = toD(seat.value("price")),
                    sector = seat.string("sector").orEmpty(),
                    sectorId = seat.string("sectorId").orEmpty(),
                    held = seat.value("held").asBool() ?: false,
                    mine = seat.value("mine").asBool() ?: false,
                    tableNumber = seat.string("tableNumber"),
                    seatNumber = seat.string("seatNumber"),
                    seatLabel = seat.string("seatLabel"),
                )
            }

            // A capacity of twice the count avoids rehashing at the default load factor. A
            // duplicated chairKey stays twice in seats, while the index keeps the last one.
            val seatsByKey = HashMap<String, SaleSeat>(seats.size * 2)
            for (seat in seats) seatsByKey[seat.chairKey] = seat

            val variantsBySector = HashMap<String, List<SaleVariant>>()
            // Each sector key maps to its variants; variants without id are dropped, and a sector
            // whose value is not an array is left out through continue.
            json.dict("variantsBySector")?.let { variantsJson ->
                val keys = variantsJson.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val list = variantsJson.array(key)?.dicts()?.mapNotNull { variant ->
                        val id = variant.string("id") ?: return@mapNotNull null
                        SaleVariant(
                            variantId = id,
                            name = variant.string("name").orEmpty(),
                            price = toD(variant.value("price")),
                        )
                    } ?: continue
                    variantsBySector[key] = list
                }
            }

            // Entries for which JsonHelpers.stringValue returns null are skipped; a missing
            // payment object or methods array gives an empty list.
            val methods = json.dict("payment")?.array("methods")?.let { arr ->
                buildList {
                    for (i in 0 until arr.length()) {
                        JsonHelpers.stringValue(arr.opt(i))?.let { add(it) }
                    }
                }
            }.orEmpty()

            // A missing currency becomes CHF, sessionRef and sessionLabel become empty, and the
            // room plan is parsed from the raw roomPlan value.
            return ParsedSaleSeatmap(
                map = SaleSeatmap(
                    sessionRef = json.string("sessionRef").orEmpty(),
                    sessionLabel = json.string("sessionLabel").orEmpty(),
                    basePrice = toD(json.value("basePrice")),
                    currency = json.string("currency") ?: "CHF",
                    roomPlan = RoomPlanParser.parse(json.value("roomPlan")),
                    seats = seats,
                    seatByKey = seatsByKey,
                    variantsBySector = variantsBySector,
                    paymentMethods = methods,
                    twintQrPath = json.dict("payment")?.string("twintQrPath"),
                    wertkarteConfirmPhoto = json.dict("payment")?.value("wertkarteConfirmPhoto")?.asBool() ?: false,
                    collectOnDevice = json.value("collectOnDevice").asBool() ?: false,
                ),
                error = null,
            )
        }

        /**
         * Used by the poller: an unparsable or not-ok body, or one without a seats array, gives
         * null, so that poll round leaves the current map alone.
         */
        internal fun parseSaleSeatStatus(data: String): ParsedSeatStatus? {
            val json = try { JSONObject(data) } catch (e: Exception) { null } ?: return null
            if (json.value("ok").asBool() != true) return null
            // Here sessionRef may arrive as a number or a string.
            val sessionRef = json.stringOrNumber("sessionRef").orEmpty()
            // A response that carries a roomPlan is a full seatmap; it is parsed again as one and
            // its own sessionRef is used.
            if (json.value("roomPlan") != null) {
                val parsed = parseSaleSeatmap(data)
                val seatmap = parsed.map ?: return null
                return ParsedSeatStatus(sessionRef = seatmap.sessionRef, status = emptyMap(), full = seatmap)
            }
            val seatsJson = json.array("seats") ?: return null
            val map = HashMap<String, SeatStatus>(seatsJson.length() * 2)
            seatsJson.dicts().forEach { obj ->
                val key = obj.string("chairKey").orEmpty()
                if (key.isEmpty()) return@forEach
                map[key] = SeatStatus(
                    sold = obj.value("sold").asBool() ?: false,
                    held = obj.value("held").asBool() ?: false,
                    mine = obj.value("mine").asBool() ?: false,
                )
            }
            return ParsedSeatStatus(sessionRef = sessionRef, status = map, full = null)
        }

        /**
         * Collects the non-empty string values; duplicates collapse, and a null array gives an
         * empty set.
         */
        internal fun stringSet(arr: JSONArray?): Set<String> {
            if (arr == null) return emptySet()
            val out = mutableSetOf<String>()
            for (i in 0 until arr.length()) {
                val s = JsonHelpers.stringValue(arr.opt(i))
                if (!s.isNullOrEmpty()) out += s
            }
            return out
        }

        /**
         * Percent-encodes form values: only ASCII letters and digits stay, every other UTF-8 byte
         * becomes %XX in upper-case hex. E.g. "ä b" is bytes C3 A4 20 62 and becomes "%C3%A4%20b";
         * a space turns into %20, not +.
         */
        internal fun enc(s: String): String {
            val bytes = s.toByteArray(Charsets.UTF_8)
            val sb = StringBuilder()
            bytes.forEach { b ->
                val c = b.toInt() and 0xFF
                if (
                    (c in 'A'.code..'Z'.code) ||
                    (c in 'a'.code..'z'.code) ||
                    (c in '0'.code..'9'.code)
                ) {
                    sb.append(c.toChar())
                } else {
                    sb.append('%')
                    // Locale.US keeps the hex digits in ASCII whatever the device locale is.
                    sb.append(String.format(Locale.US, "%02X", c))
                }
            }
            return sb.toString()
        }
    }

    // SupervisorJob keeps one failed child from cancelling the others; Main.immediate runs a
    // launch at once when already on the main thread. loadSaleSeatmap starts its task on
    // Dispatchers.Default instead.
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Only this class writes the state; the UI reads it.
    var connectionState by mutableStateOf<ConnectionState>(ConnectionState.CheckingInternet)
        private set
    var scannedTicket by mutableStateOf<ScannedTicket?>(null)
    var allTickets by mutableStateOf<List<ScannedTicket>>(emptyList())
    var alertMessage by mutableStateOf<String?>(null)
    // True from sending a ticket_scan until a ticket_result, a scan-related server error, a
    // rejected login or the 12 s timeout.
    var isProcessingScan by mutableStateOf(false)
        private set

    var saleSeatmap by mutableStateOf<SaleSeatmap?>(null)
    var saleSeatmapLoading by mutableStateOf(false)
    var saleSeatmapError by mutableStateOf<String?>(null)

    var recentSales by mutableStateOf<List<RecentSale>>(emptyList())
    var recentSalesLoading by mutableStateOf(false)
    var recentSalesError by mutableStateOf<String?>(null)

    var performances by mutableStateOf<List<Performance>>(emptyList())
    // null means no choice yet; applyPerformances replaces it with defaultId or the first item
    // when it names no listed performance.
    var selectedPerformanceId by mutableStateOf<Int?>(null)

    // Falls back to the first performance when the selected ID is null or no longer listed; null
    // only for an empty list.
    val selectedPerformance: Performance?
        get() = selectedPerformanceId?.let { id -> performances.firstOrNull { it.id == id } } ?: performances.firstOrNull()

    // E.g. scanned 12 of 40 sold gives "12/40"; null while no performance exists.
    val counterText: String?
        get() = selectedPerformance?.let { "${it.scanned}/${it.sold}" }

    internal val webSocketURL = "wss://ws.venue-tickets.example/auth"
    internal var socketTask: WebSocket? = null
    internal var timeoutTask: Job? = null
    internal var pingTask: Job? = null
    internal var performancePollTask: Job? = null
    internal var scanTimeoutTask: Job? = null
    // Set by start and cleared by stop; ensureAuthenticatedWithCurrentLogin does nothing while it
    // is false.
    internal var didStart = false
    internal var isAuthenticated = false
    internal var eventId: Int = 0
    // The token sent with the last auth_token; a different current login later forces a reconnect.
    internal var authenticatedToken: String? = null
    // authRequested stops repeated auth_token sends while one is pending; authRejected blocks
    // further login and keeps a later welcome from restoring Connected until retryConnection
    // resets it.
    internal var authRequested = false
    internal var authRejected = false
    internal var didReceiveWelcome = false
    internal var isNetworkAvailable = false
    // Limits performance-list error alerts to one per 60 s.
    internal var lastPerformancesErrorAt: Date? = null
    // Payloads waiting for login, flushed in order by handleAuthResult; retryConnection, a new
    // event and a rejected login clear it.
    internal val outboundQueue = ArrayList<JSONObject>()
    // Lowercased tokens redeemed from this device, so cancelScannedGroup only reverts what
    // confirmScannedGroup marked.
    internal var redeemedTokens = mutableSetOf<String>()

    /** Token of the seat hold this device currently owns on the server. */
    var saleHoldToken: String? by mutableStateOf(null)
        private set

    /** Seats covered by the current hold. */
    var saleHoldSeats: Set<String> by mutableStateOf(emptySet())
        private set

    // Session the hold belongs to; refreshSaleHoldOnce resends it, and both seat overlays skip
    // maps of another session.
    private var saleHoldSessionRef: String? = null
    /** Wird bei jedem Hold-Aufruf und jeder Freigabe erhöht; nur der zuletzt
     *  begonnene Aufruf darf sein Ergebnis übernehmen. */
    private var saleHoldGeneration: Long = 0L
    /** Wird bei jeder Freigabe erhöht; ein Aufruf, der unter einer älteren
     *  Epoche begann, darf nichts mehr halten. */
    private var saleHoldReleaseEpoch: Long = 0L
    /** Zählt das lokale Zurücksetzen des Hold-Bildes. */
    private var saleHoldVersion: Long = 0L
    // Serializes hold, refresh and sale creation so only one request that can change the hold is
    // in flight; releaseSaleHold does not take it and relies on the counters instead.
    private val saleHoldMutex = kotlinx.coroutines.sync.Mutex()
    /** Token eines geparkten Holds. */
    private var parkedSaleHoldToken: String? = null
    private var saleHoldRefreshTask: Job? = null
    private var saleSeatPollTask: Job? = null

    // A second call while started only re-checks the login token. The first call leaves connecting
    // to the monitor: an available network while the state is CheckingInternet calls
    // retryConnection.
    fun start() {
        if (didStart) {
            ensureAuthenticatedWithCurrentLogin()
            return
        }

        didStart = true
        connectionState = ConnectionState.CheckingInternet

        monitor.start { available -> scope.launch { handlePathUpdate(available) } }
    }

    // Releases the hold and stops seat polling before closing the socket; unlike close(), the
    // scope stays alive, so start() can follow.
    fun stop() {
        releaseSaleHold()
        stopSaleSeatmapPolling()
        didStart = false
        timeoutTask?.cancel()
        pingTask?.cancel()
        performancePollTask?.cancel()
        socketTask?.close(1000, null)
        // A started monitor ignores the next start(); stopped here, it reports again after one.
        monitor.stop()
    }

    // Wallet codes are handled before the connection check, so they work without the socket; both
    // paths refuse a new scan while one is in progress or a ticket is still shown.
    fun submitTicket(ticketCode: String) {
        // Wertkarten-Payload: rein lokal parsen, kein Server-Roundtrip
        if (WalletPayload.looksLikeWalletCode(ticketCode)) {
            if (isProcessingScan || scannedTicket != null) return
            val card = WalletPayload.parse(ticketCode)
            if (card == null) {
                alertMessage = "Ungültiger Wertkarten-Code."
                return
            }
            Haptics.light()
            scannedTicket = ScannedTicket.walletCard(card.code)
            return
        }

        if (connectionState != ConnectionState.Connected) {
            alertMessage = "Keine Verbindung zum Ticket-Server. Bitte Verbindung prüfen und erneut versuchen."
            return
        }
        if (isProcessingScan || scannedTicket != null) return

        // The flag is set before sending, so a second scan in the meantime is ignored; the timeout
        // clears it when no answer comes.
        isProcessingScan = true
        Haptics.light()
        scheduleScanTimeout()

        // Goes through sendWebSocketMessage, so before login the scan waits in the queue while the
        // 12 s timeout already runs.
        sendWebSocketMessage(jsonOf(
            "type" to "ticket_scan",
            "ticket" to ticketCode
        ))
    }

    // Cancels the timeout first so it cannot raise an alert after a result arrived.
    internal fun finishProcessingScan() {
        scanTimeoutTask?.cancel()
        scanTimeoutTask = null
        if (isProcessingScan) isProcessingScan = false
    }

    internal fun scheduleScanTimeout() {
        scanTimeoutTask?.cancel()
        // A new timeout replaces any old one; after 12 s without a result the flag is cleared and
        // the user is asked to scan again.
        scanTimeoutTask = scope.launch {
            delay(12_000)
            if (!isActive) return@launch
            if (isProcessingScan) {
                isProcessingScan = false
                scanTimeoutTask = null
                alertMessage = "Zeitüberschreitung beim Prüfen des Tickets. Bitte erneut scannen."
            }
        }
    }

    fun dismissTicketModal() {
        scannedTicket = null
    }

    // IDs of 0 or less are ignored. A new event releases the hold, forgets the parked token and
    // clears all event-bound state before re-checking the login; the same ID only re-checks it and
    // asks for the list again.
    fun configureEvent(newEventId: Int) {
        if (newEventId <= 0) return

        if (newEventId != eventId) {
            releaseSaleHold()
            parkedSaleHoldToken = null
            stopSaleSeatmapPolling()
            eventId = newEventId
            performances = emptyList()
            selectedPerformanceId = null
            saleSeatmap = null
            saleSeatmapError = null
            scannedTicket = null
            allTickets = emptyList()
            // Queued list and mark messages carry the old event_id, so the queue is dropped as
            // well.
            outboundQueue.clear()
        }

        ensureAuthenticatedWithCurrentLogin()
        if (connectionState == ConnectionState.Connected) {
            requestPerformances()
        }
    }

    // A missing login counts as an empty token, so logging out after a login (authenticatedToken
    // non-null against "") also triggers a reconnect.
    fun ensureAuthenticatedWithCurrentLogin() {
        if (!didStart || socketTask == null) return

        val currentToken = TapToPayContext.shared.token ?: ""
        val authenticated = authenticatedToken
        if (authenticated != null) {
            if (authenticated != currentToken) {
                // Op-Token hat gewechselt → Socket neu aufbauen
                retryConnection()
            }
            return
        }
        // Noch nicht authentifiziert: Token senden, sobald es vorhanden und die Verbindung aufgebaut ist.
        if (currentToken.isNotEmpty() && connectionState == ConnectionState.Connected) {
            sendAuthTokenIfNeeded()
        }
    }

    // Without a positive event ID or a live connection nothing is sent or queued; the welcome path
    // and the 10 s polling call it again later.
    fun requestPerformances() {
        if (eventId <= 0 || connectionState != ConnectionState.Connected) return
        sendWebSocketMessage(jsonOf(
            "type" to "list_performances",
            "event_id" to eventId
        ))
    }


    // Only one load runs at a time; without a token the loading flag is reset and the error shown.
    fun loadSaleSeatmap(sessionRef: String? = null) {
        if (eventId <= 0 || saleSeatmapLoading) return
        val token = TapToPayContext.shared.token
        if (token.isNullOrEmpty()) {
            saleSeatmapLoading = false
            saleSeatmapError = "Nicht angemeldet."
            return
        }
        val ref = sessionRef.orEmpty()
        val currentSession = saleSeatmap?.sessionRef.orEmpty()
        // Only clear the shown seatmap when none is loaded yet or another session is requested
        if (saleSeatmap == null || (ref.isNotEmpty() && ref != currentSession)) {
            saleSeatmap = null
            saleSeatmapError = null
            saleSeatmapLoading = true
        }
        // The live or parked hold token is captured on the main thread before the switch to
        // Dispatchers.Default.
        val myHoldToken = requestHoldToken
        scope.launch(Dispatchers.Default) {
            LoadSaleSeatmapTask(token, sessionRef, myHoldToken, this@TicketWebSocketService)()
        }
    }

    // Without a token only the error is set and the list stays; otherwise fetchRecentSales runs
    // and clears the loading flag on every path.
    fun loadRecentSales() {
        val token = TapToPayContext.shared.token
        if (token.isNullOrEmpty()) {
            recentSalesError = "Nicht angemeldet."
            return
        }
        recentSalesLoading = true
        recentSalesError = null
        scope.launch {
            fetchRecentSales(token)
        }
    }

    // Returns the masked e-mail address on success; a failure carries a code (UNAUTHORIZED,
    // BAD_SALE, ERROR, OFFLINE or the server's own) and a text from TicketResendFailure.text.
    suspend fun resendTickets(saleToken: String): Result<String> {
        val token = TapToPayContext.shared.token
        if (token.isNullOrEmpty()) {
            return Result.failure(TicketResendFailure("UNAUTHORIZED", "Nicht angemeldet."))
        }
        // Whitespace and case are normalised first, so an upper-case token with a trailing newline
        // still passes the 64-hex check.
        val normalizedSale = saleToken.trim().lowercase()
        // Sale tokens are 64 lowercase hex characters
        if (!"^[0-9a-f]{64}$".toRegex().matches(normalizedSale)) {
            return Result.failure(TicketResendFailure("BAD_SALE", TicketResendFailure.text("NOT_FOUND")))
        }
        return try {
            val form = "token=" + enc(token) + "&sale=" + enc(normalizedSale)
            val req = Request.Builder()
                .url("https://tickets.shop.example/vorort_resend.php")
                .post(form.toRequestBody(FORM_URLENCODED))
                .build()
            val raw = withContext(Dispatchers.IO) { sendRequest(req) }
            // A body that is not JSON is reported as ERROR, not OFFLINE, because the server did
            // answer.
            val obj = try { JSONObject(raw) } catch (_: Exception) { null }
                ?: return Result.failure(TicketResendFailure("ERROR", TicketResendFailure.text("ERROR")))
            if (asBool(obj.value("ok")) == true) {
                val masked = obj.string("email_masked").orEmpty().trim()
                // Reloads the recent-sales list in the background; the result returns without
                // waiting for it.
                loadRecentSales()
                Result.success(masked)
            } else {
                val error = (obj.string("error") ?: "ERROR").trim()
                // A blank server error falls back to the ERROR code.
                val code = error.ifEmpty { "ERROR" }
                Result.failure(TicketResendFailure(code, TicketResendFailure.text(error, obj.string("message"))))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            Result.failure(TicketResendFailure("OFFLINE", TicketResendFailure.text("OFFLINE")))
        }
    }

    // Sends the buyer's e-mail and names for a sale. ok and ALREADY_SENT both count as success;
    // otherwise saved reports whether the server kept the details, and the list is reloaded
    // whenever the server stored something.
    suspend fun collectSaleDetails(saleToken: String, email: String, firstName: String, lastName: String): SaleCollectResult {
        val token = TapToPayContext.shared.token
        if (token.isNullOrEmpty()) {
            return SaleCollectResult(false, "UNAUTHORIZED", "Nicht angemeldet.", null, false)
        }
        val normalizedSale = saleToken.trim().lowercase()
        if (!"^[0-9a-f]{64}$".toRegex().matches(normalizedSale)) {
            return SaleCollectResult(false, "NOT_FOUND", "Verkauf nicht gefunden.", null, false)
        }
        return try {
            // Every field is trimmed and encoded; empty names are sent as empty fields.
            val form = "token=" + enc(token) +
                "&sale=" + enc(normalizedSale) +
                "&email=" + enc(email.trim()) +
                "&first_name=" + enc(firstName.trim()) +
                "&last_name=" + enc(lastName.trim())
            val req = Request.Builder()
                .url("https://tickets.shop.example/vorort_collect.php")
                .post(form.toRequestBody(FORM_URLENCODED))
                .build()
            val raw = withContext(Dispatchers.IO) { sendRequest(req) }
            val obj = try { JSONObject(raw) } catch (_: Exception) { null }
                ?: return SaleCollectResult(false, "SERVER", "Unerwartete Antwort vom Server.", null, false)
            val masked = obj.string("email_masked")?.trim()
            if (asBool(obj.value("ok")) == true) {
                loadRecentSales()
                return SaleCollectResult(true, null, null, masked, false)
            }
            val code = (obj.string("error") ?: "SERVER").trim()
            if (code == "ALREADY_SENT") {
                loadRecentSales()
                return SaleCollectResult(true, code, obj.string("message"), masked, false)
            }
            // The server may have stored the details even though sending failed
            val saved = asBool(obj.value("saved")) == true
            if (saved) {
                loadRecentSales()
            }
            SaleCollectResult(false, code, obj.string("message"), masked, saved)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            SaleCollectResult(false, "OFFLINE", "Keine Verbindung. Bitte erneut versuchen.", null, false)
        }
    }

    // MARK: - Sale creation

    /**
     * Create a sale on the ticket server for the selected seats and report the
     * checkout URL, the `saleToken`, and whether the sale is collected on this
     * device.
     */
    fun createSale(
        selections: List<SaleSelection>,
        sessionRef: String?,
        paymentMethod: String,
        completion: (Result<SaleCreateResult>) -> Unit,
    ) {
        // Without a login the completion fails at once with code 401; otherwise it runs later on
        // the main scope.
        val authToken = TapToPayContext.shared.token
        if (authToken.isNullOrEmpty()) {
            completion(Result.failure(VorortError(401, "Nicht angemeldet.")))
            return
        }

        // Each selection becomes {chairKey, variantId}, and the list is serialised into the seats
        // field.
        val seatsArr = selections.map {
            mapOf("chairKey" to it.chairKey, "variantId" to it.variantId)
        }
        val ss = SaleIdentityContext.shared.identity
        // A ticket is being sold — don't keep the held seats alive.
        stopSaleHoldRefresh()
        saleHoldGeneration += 1

        scope.launch {
            val captured = saleHoldMutex.withLock {
                try {
                    // Read inside the lock, so it sees the state after any hold request that
                    // finished first.
                    val holdToken = requestHoldToken
                    // The hold token is sent as its own form field, only when one exists.
                    val seatsJson = jsonArrayOf(seatsArr).toString()
                    var body =
                        "token=${enc(authToken)}" +
                            "&seats=${enc(seatsJson)}" +
                            "&payment_method=${enc(paymentMethod)}"
                    if (!sessionRef.isNullOrEmpty()) body += "&session=${enc(sessionRef)}"
                    // Identity fields are only added when present.
                    ss.accountKey?.let { body += "&account_key=${enc(it)}" }
                    ss.userName?.let { body += "&user_name=${enc(it)}" }
                    ss.role?.let { body += "&role=${enc(it)}" }
                    if (holdToken != null) body += "&hold_token=${enc(holdToken)}"

                    val req = Request.Builder()
                        .url("https://ticket.shop.example/vorort_create.php")
                        .post(body.toRequestBody(FORM_URLENCODED))
                        .build()

                    // The blocking call runs on IO while the lock is held, so hold and refresh
                    // requests wait for the sale.
                    val data = withContext(Dispatchers.IO) { sendRequest(req) }
                    val json = try { JSONObject(data) } catch (e: Exception) { null }
                    val checkoutUrl = json?.string("url")
                    // Success needs ok true and a url; a missing saleToken becomes an empty
                    // string.
                    if (json != null && json.value("ok").asBool() == true && checkoutUrl != null) {
                        // Sale created — drop local hold state without releasing it.
                        clearSaleHoldLocally()
                        // The parked token is dropped too, so the next hold starts without
                        // carrying an old one.
                        parkedSaleHoldToken = null
                        Result.success(
                            SaleCreateResult(
                                url = checkoutUrl,
                                saleToken = json.string("saleToken") ?: "",
                                collectOnDevice = json.value("collectOnDevice").asBool() ?: false,
                            )
                        )
                    } else {
                        // On failure the hold token is parked, not released, so a retry passes it
                        // again as hold_token through requestHoldToken.
                        parkSaleHold()
                        val err = json?.string("error") ?: "Tickets konnten nicht erstellt werden."
                        Result.failure(VorortError(1, err))
                    }
                } catch (ce: CancellationException) {
                    // Rethrow to keep cooperative cancellation.
                    throw ce
                } catch (e: Exception) {
                    // Network and other errors park the hold the same way.
                    parkSaleHold()
                    Result.failure(e)
                }
            }
            // The completion runs after the lock is released, on the main scope.
            completion(captured)
        }
    }

    /** The live hold token, or the parked one when there is no live hold. */
    internal val requestHoldToken: String? get() = saleHoldToken ?: parkedSaleHoldToken

    // ─────────────── Sale-Hold: die Plätze des Verkaufs zum Zahlen reservieren ───────────────

    suspend fun holdSaleSeats(
        keys: Set<String>,
        sessionRef: String?,
    ): SaleHoldResult {
        // The generation is bumped before waiting for the mutex, so of several queued calls only
        // the last one started sends a request; the older ones return superseded.
        val generation = ++saleHoldGeneration
        // A release after this point bumps the epoch and voids the call as well.
        val releaseEpoch = saleHoldReleaseEpoch
        return saleHoldMutex.withLock {
            // inzwischen ersetzt oder freigegeben
            if (generation != saleHoldGeneration || releaseEpoch != saleHoldReleaseEpoch)
                return@withLock SaleHoldResult(superseded = true)
            val login = TapToPayContext.shared.token
            if (login.isNullOrEmpty())
                return@withLock SaleHoldResult(error = "Nicht angemeldet.")
            // More than 100 keys are refused locally; e.g. 101 seats give an error without a
            // request.
            if (keys.size > 100)
                return@withLock SaleHoldResult(error = "Höchstens 100 Plätze je Verkauf.")
            val carry = requestHoldToken
            // An empty selection with no token to carry needs no request and returns an empty
            // result; with a carried token the empty seat list is still sent.
            if (keys.isEmpty() && carry == null)
                return@withLock SaleHoldResult()
            val params = buildList {
                add("action" to "hold")
                add("seats" to jsonArrayOf(keys.toList()).toString())
                if (!sessionRef.isNullOrEmpty()) add("session" to sessionRef)
                carry?.let { add("hold_token" to it) }
            }
            // Runs inside the lock, so the response is applied before the next queued call starts.
            performHoldRequest(login, params, sessionRef, releaseEpoch)
        }
    }

    /** Hold aufgeben: lokal verwerfen und die Freigabe senden. */
    fun releaseSaleHold() {
        saleHoldGeneration++ // nachlaufende Antworten verlieren ihr Recht
        saleHoldReleaseEpoch++ // laufende holdSaleSeats werden verworfen
        val token = saleHoldToken
        clearSaleHoldLocally()
        if (token != null) fireRelease(token)
    }

    /** In-Memory zurücksetzen, ohne eine Freigabe zu senden. */
    internal fun clearSaleHoldLocally() {
        // Stops the refresh loop first so it cannot resend the cleared token; the version bump
        // makes running polls drop their result.
        stopSaleHoldRefresh()
        if (saleHoldToken != null) saleHoldToken = null
        if (saleHoldSeats.isNotEmpty()) saleHoldSeats = emptySet()
        saleHoldSessionRef = null
        saleHoldVersion++
    }

    /** Lokal zurücksetzen und das bisherige Token parken. */
    internal fun parkSaleHold() {
        // A hold without a token leaves any earlier parked token in place.
        val token = saleHoldToken
        clearSaleHoldLocally()
        if (token != null) parkedSaleHoldToken = token
    }

    /** Beendet die Refresh-Schleife. */
    internal fun stopSaleHoldRefresh() {
        saleHoldRefreshTask?.cancel()
        saleHoldRefreshTask = null
    }

    /** Startet die 60-s-Refresh-Schleife, falls sie nicht schon läuft. */
    internal fun ensureSaleHoldRefresh() {
        // A running loop is kept, so repeated successful holds do not stack loops.
        val running = saleHoldRefreshTask
        if (running != null && running.isActive) return
        saleHoldRefreshTask = scope.launch {
            while (isActive) {
                delay(60_000)
                // The loop ends by itself once the hold is gone; the next successful hold starts a
                // new one.
                if (saleHoldToken == null) return@launch
                refreshSaleHoldOnce()
            }
        }
    }

    internal suspend fun refreshSaleHoldOnce() {
        // The epoch is read before the lock, so a release while waiting turns this refresh into a
        // no-op.
        val epoch = saleHoldReleaseEpoch
        saleHoldMutex.withLock {
            val token = saleHoldToken ?: return@withLock
            // abgebrochene Auswahl nicht wiederbeleben
            if (epoch != saleHoldReleaseEpoch) return@withLock
            val login = TapToPayContext.shared.token
            // Without a login the hold is released; fireRelease then finds no token and sends
            // nothing. releaseSaleHold does not take the mutex, so calling it inside the lock
            // cannot deadlock.
            if (login.isNullOrEmpty()) { releaseSaleHold(); return@withLock }
            performHoldRequest(login, buildList {
                add("action" to "refresh")
                add("hold_token" to token)
                // The refresh resends the current seats and session together with the token.
                add("seats" to jsonArrayOf(saleHoldSeats.toList()).toString())
                saleHoldSessionRef?.let { if (it.isNotEmpty()) add("session" to it) }
            }, saleHoldSessionRef, epoch)
        }
    }

    /**
     * performHoldRequest — POSTs the hold fields together with the current identity.
     * The result is applied only if no release happened since [epoch]; otherwise a
     * returned hold token is released again.
     */
    private suspend fun performHoldRequest(
        login: String,
        fields: List<Pair<String, String>>,
        sessionRef: String?,
        epoch: Long
    ): SaleHoldResult {
        // The body has the login token first, then the given fields in order, then the identity
        // fields that are set; values are encoded, keys are sent as given.
        val identity = SaleIdentityContext.shared.identity
        val body = StringBuilder("token=" + enc(login))
        for ((key, value) in fields) {
            body.append("&").append(key).append("=").append(enc(value))
        }
        identity.accountKey?.let { body.append("&account_key=").append(enc(it)) }
        identity.userName?.let { body.append("&user_name=").append(enc(it)) }
        identity.role?.let { body.append("&role=").append(enc(it)) }
        val request = Request.Builder()
            .url("https://api.example/vorort_hold.php")
            .post(body.toString().toRequestBody(FORM_URLENCODED))
            .build()

        // Status and body are read on IO; any exception other than cancellation becomes the
        // network error text and leaves the hold state unchanged.
        val (status, text) = try {
            withContext(Dispatchers.IO) {
                HttpClients.shared.newCall(request).execute().use { response ->
                    response.code to (response.body?.string() ?: "")
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return SaleHoldResult(
                error = "Pl\u00e4tze konnten nicht reserviert werden. Bitte Verbindung pr\u00fcfen und erneut versuchen."
            )
        }

        val json = try {
            JSONObject(text)
        } catch (e: Exception) {
            null
        }
        if (json == null) {
            // A 404 without JSON is reported as unsupported rather than as an error; any other
            // non-JSON answer is an error.
            if (status == 404) return SaleHoldResult(unsupported = true)
            return SaleHoldResult(
                error = "Pl\u00e4tze konnten nicht reserviert werden. Bitte Verbindung pr\u00fcfen und erneut versuchen."
            )
        }
        if (asBool(json.value("ok")) != true) {
            // A 401 drops the local hold without sending a release; other refusals keep it.
            if (status == 401) clearSaleHoldLocally()
            return SaleHoldResult(
                error = json.string("error")
                    ?: "Pl\u00e4tze konnten nicht reserviert werden. Bitte Verbindung pr\u00fcfen und erneut versuchen."
            )
        }

        // Only a 64-character lowercase hex token is accepted.
        val holdToken = json.string("holdToken")
            ?.trim()
            ?.lowercase(Locale.ROOT)
            ?.takeIf { Regex("^[0-9a-f]{64}$").matches(it) }
        val held = stringSet(json.array("held"))
        // Entries without seat are dropped, a blank label becomes the seat key, and a missing
        // reason counts as "held".
        val rejected = json.array("rejected").dicts().mapNotNull { entry ->
            val seat = entry.string("seat") ?: return@mapNotNull null
            val label = (entry.string("label") ?: entry.stringOrNumber("label"))?.trim() ?: ""
            SaleHoldRejection(seat, label.ifEmpty { seat }, entry.string("reason") ?: "held")
        }

        // Checked after the response: if a release came in meanwhile, a newly issued token is
        // released at once and nothing is stored.
        if (epoch != saleHoldReleaseEpoch) {
            holdToken?.let { fireRelease(it) }
            return SaleHoldResult(superseded = true)
        }

        val previous = saleHoldSeats
        // An ok answer replaces any parked token; if it brought no valid token, the hold ends up
        // empty.
        parkedSaleHoldToken = null
        saleHoldToken = holdToken
        saleHoldSeats = if (holdToken == null) emptySet() else held
        // The server's sessionRef wins over the requested one; without a token no session is kept.
        saleHoldSessionRef = if (holdToken != null) json.stringOrNumber("sessionRef") ?: sessionRef else null
        // The version bump makes a poll that began before this answer drop its stale result.
        saleHoldVersion += 1
        if (holdToken != null) ensureSaleHoldRefresh() else stopSaleHoldRefresh()
        // previous lets the merge clear seats that left the hold: previous {A,B} and held {B,C}
        // clear A and mark B and C as own holds.
        mergeHoldIntoSeatmap(previous, saleHoldSeats, rejected)
        return SaleHoldResult(held = saleHoldSeats, rejected = rejected)
    }

    /**
     * mergeHoldIntoSeatmap — optimistic seat merge after a hold.
     * Held seats become own holds; rejected seats stay selected and are marked held
     * when the reason is "held"; seats dropped from the hold are cleared.
     */
    private fun mergeHoldIntoSeatmap(previous: Set<String>, held: Set<String>, rejected: List<SaleHoldRejection>) {
        // Skips when hold and map belong to different sessions; an empty or missing ref on either
        // side counts as a match.
        val seatmap = saleSeatmap ?: return
        val sessionRef = saleHoldSessionRef
        if (!(sessionRef == null || sessionRef == "" || seatmap.sessionRef == "" || sessionRef == seatmap.sessionRef)) return

        val rejectedMap = rejected.associateBy { it.seat }
        var changed = false
        val merged = seatmap.seats.map { seat ->
            val key = seat.chairKey
            val rejection = rejectedMap[key]
            // Order matters: held wins over a rejection. A rejection with reason "held" marks the
            // seat as held by someone else, any other reason clears held; seats that left the hold
            // or were still marked mine are cleared.
            val updated = when {
                key in held -> seat.copy(held = true, mine = true)
                rejection != null -> {
                    val nowHeld = rejection.reason == "held"
                    seat.copy(held = nowHeld, mine = false)
                }
                key in previous || seat.mine -> seat.copy(held = false, mine = false)
                else -> seat
            }
            if (updated != seat) changed = true
            updated
        }
        // Only a changed list is rebuilt and assigned, so an unchanged map causes no state update.
        if (changed) {
            saleSeatmap = rebuiltSeatmap(seatmap, merged)
        }
    }

    /**
     * overlayOwnHold — used by polling to preserve own hold seats.
     */
    internal fun overlayOwnHold(map: SaleSeatmap): SaleSeatmap {
        // Same session rule as mergeHoldIntoSeatmap: a mismatch returns the map unchanged.
        val sessionRef = saleHoldSessionRef
        if (!(sessionRef == null || sessionRef == "" || map.sessionRef == "" || sessionRef == map.sessionRef)) return map

        val mineChairs = saleHoldSeats
        var changed = false
        val overlaid = map.seats.map { seat ->
            val updated = when {
                // Own held seats are forced to mine whatever the poll said; other seats the server
                // marks mine are kept only while a token is parked.
                seat.chairKey in mineChairs -> seat.copy(held = true, mine = true)
                seat.mine && parkedSaleHoldToken == null -> seat.copy(held = false, mine = false)
                else -> seat
            }
            if (updated != seat) changed = true
            updated
        }
        if (!changed) return map
        return rebuiltSeatmap(map, overlaid)
    }

    /**
     * rebuiltSeatmap — index is by chairKey.
     */
    private fun rebuiltSeatmap(source: SaleSeatmap, seats: List<SaleSeat>): SaleSeatmap {
        // Rebuilds the key index to match the new list; copy keeps every other field of the
        // source.
        val index = HashMap<String, SaleSeat>(seats.size * 2)
        for (seat in seats) index[seat.chairKey] = seat
        return source.copy(seats = seats, seatByKey = index)
    }

    /**
     * fireRelease — best-effort POST action=release.
     * Never retried.
     */
    private fun fireRelease(holdToken: String) {
        val afToken = TapToPayContext.shared.token
        // Without a login token nothing is sent.
        if (afToken.isNullOrEmpty()) return

        val body = "token=${enc(afToken)}&action=release&hold_token=${enc(holdToken)}"
        val req = Request.Builder()
            .url("https://api.example/vorort_hold.php")
            .post(body.toRequestBody(FORM_URLENCODED))
            .build()

        // Enqueued so the caller does not block; failures are ignored and the response is closed
        // to free the connection.
        HttpClients.shared.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) { /* best-effort */ }
            override fun onResponse(call: Call, response: Response) { response.close() }
        })
    }

    // --- Sale Seatmap Polling ---

    /**
     * startSaleSeatmapPolling — polls the seat status every 10 s until stopped.
     */
    fun startSaleSeatmapPolling(sessionRef: String) {
        // Restarting replaces any running poll. The first poll comes after 10 s;
        // refreshSaleSeatStatus polls once at once.
        stopSaleSeatmapPolling()
        saleSeatPollTask = scope.launch {
            while (isActive) {
                delay(10_000L)
                pollSaleSeatStatusOnce(sessionRef)
            }
        }
    }

    fun stopSaleSeatmapPolling() {
        saleSeatPollTask?.cancel()
        saleSeatPollTask = null
    }

    /**
     * refreshSaleSeatStatus — one-shot poll.
     */
    fun refreshSaleSeatStatus(sessionRef: String) {
        scope.launch {
            pollSaleSeatStatusOnce(sessionRef)
        }
    }

    internal suspend fun pollSaleSeatStatusOnce(sessionRef: String?) {
        // Skips while a full load runs or before any map exists; the hold version and token are
        // captured before the request.
        if (eventId <= 0 || saleSeatmapLoading) return
        val currentMap = saleSeatmap ?: return
        val token = TapToPayContext.shared.token
        if (token.isNullOrEmpty()) return
        val version = saleHoldVersion
        val holdToken = requestHoldToken
        // A non-empty argument wins, else the loaded map's ref; null when both are empty.
        val ref = sessionRef?.takeIf { it.isNotEmpty() }
            ?: currentMap.sessionRef.takeIf { it.isNotEmpty() }

        // Any failure, like a null parse, just skips this round.
        val parsed: ParsedSeatStatus? = try {
            withContext(Dispatchers.Default) {
                SeatStatusLoader(token, ref, holdToken)()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        if (parsed == null) return

        // Drop the result if a hold changed or a reload started while polling.
        if (version != saleHoldVersion || saleSeatmapLoading) return
        val latestMap = saleSeatmap ?: return
        // A result for another session is dropped; an empty ref on either side does not block it.
        if (parsed.sessionRef.isNotEmpty() &&
            latestMap.sessionRef.isNotEmpty() &&
            parsed.sessionRef != latestMap.sessionRef
        ) return

        val full = parsed.full
        // A full seatmap replaces the whole map, with the own hold laid over it.
        if (full != null) {
            saleSeatmap = overlayOwnHold(full)
            return
        }

        var changed = false
        // Only seats in the status map change: a status holding only {A: sold} updates A and
        // leaves the rest as loaded.
        val seats = latestMap.seats.map { seat ->
            val seatStatus = parsed.status[seat.chairKey] ?: return@map seat
            val updated = seat.copy(sold = seatStatus.sold, held = seatStatus.held, mine = seatStatus.mine)
            if (updated != seat) changed = true
            updated
        }
        if (changed) {
            // The own hold is laid over again, as the server status may not show it.
            saleSeatmap = overlayOwnHold(rebuiltSeatmap(latestMap, seats))
        }
    }

    fun confirmScannedGroup() {
        // Counts locally first, then sends the mark; applyMarkResult later sets the counters from
        // the server's reply. Every message gets a fresh upper-case UUID as client_ref.
        val ticket = scannedTicket ?: return
        val tokens = ticket.redeemableTokens
        if (tokens.isNotEmpty()) {
            applyLocalScanIncrement(ticket.sessionRef, tokens.size)
            sendWebSocketMessage(
                jsonOf(
                    "type" to "mark_ticket_scanned",
                    "tokens" to tokens,
                    "scanned" to true,
                    "event_id" to eventId,
                    "client_ref" to UUID.randomUUID().toString().uppercase(Locale.ROOT)
                )
            )
            // Stored lowercased so the cancel path matches tokens regardless of case.
            for (token in tokens) {
                redeemedTokens.add(token.lowercase(Locale.ROOT))
            }
        }
        // The modal closes even when there was nothing to redeem.
        scannedTicket = null
    }

    fun cancelScannedGroup() {
        val ticket = scannedTicket
        if (ticket != null) {
            // Only tokens this device marked are reverted, so cancelling never unmarks tickets
            // this device did not redeem.
            val toRevert = ticket.redeemableTokens
                .map { it.lowercase(Locale.ROOT) }
                .filter { redeemedTokens.contains(it) }
            if (toRevert.isNotEmpty()) {
                applyLocalScanIncrement(ticket.sessionRef, -toRevert.size)
                sendWebSocketMessage(
                    jsonOf(
                        "type" to "mark_ticket_scanned",
                        "tokens" to toRevert,
                        "scanned" to false,
                        "event_id" to eventId,
                        "client_ref" to UUID.randomUUID().toString().uppercase(Locale.ROOT)
                    )
                )
                for (token in toRevert) {
                    redeemedTokens.remove(token)
                }
            }
        }
        scannedTicket = null
    }

    internal fun applyLocalScanIncrement(sessionRef: String?, count: Int) {
        // E.g. scanned 39 of 40 sold plus 3 gives 40; scanned 1 minus 3 gives 0. An unknown
        // performance leaves the list unchanged.
        val id = performanceId(sessionRef)
        val index = performances.indexOfFirst { it.id == id }
        if (index < 0) return
        val performance = performances[index]
        // A new list is assigned so the state change is observed.
        val updated = performances.toMutableList()
        // Keep the scanned count between 0 and the number sold.
        updated[index] = performance.copy(
            scanned = min(performance.sold, max(0, performance.scanned + count))
        )
        performances = updated
    }

    // Reconnects when the network is up and either no connection was tried yet or the last failure
    // was the lost network while it was down; other failures wait for retryConnection. Going
    // offline sets the state and closes the socket once.
    internal fun handlePathUpdate(available: Boolean) {
        val wasAvailable = isNetworkAvailable
        isNetworkAvailable = available
        if (available) {
            if (connectionState == ConnectionState.CheckingInternet ||
                (!wasAvailable && connectionState == ConnectionState.Failed("No Internet"))
            ) {
                retryConnection()
                return
            }
        } else if (!available && connectionState != ConnectionState.Failed("No Internet")) {
            connectionState = ConnectionState.Failed("No Internet")
            // The close ends in ticketFailure, which keeps this Failed state.
            socketTask?.close(1000, null)
        }
    }

    fun retryConnection() {
        // Old socket closed first; its late callbacks are ignored by ticketFailure because
        // socketTask is replaced below.
        socketTask?.close(1000, null)
        didReceiveWelcome = false
        isAuthenticated = false
        authRequested = false
        authRejected = false
        authenticatedToken = null
        // All login flags and the queue are reset, because a new socket needs a new auth_token.
        outboundQueue.clear()
        // Overwritten on the next line, so Connecting is the state left behind.
        connectionState = ConnectionState.CheckingInternet
        val request = Request.Builder().url(webSocketURL).build()
        connectionState = ConnectionState.Connecting
        // A fresh listener per socket; its callbacks pass their socket so ticketFailure can tell
        // old from new.
        socketTask = HttpClients.webSocket.newWebSocket(request, TicketSocketListener())
        scheduleConnectionTimeout()
    }

    internal fun scheduleConnectionTimeout() {
        timeoutTask?.cancel()
        timeoutTask = scope.launch {
            // 20 s for the welcome: without Connected by then, the state becomes
            // Failed("Connection timeout") and the socket closes; the later ticketFailure keeps
            // that text.
            delay(20000L)
            if (!isActive) return@launch
            if (connectionState != ConnectionState.Connected) {
                connectionState = ConnectionState.Failed("Connection timeout")
                socketTask?.close(1000, null)
            }
        }
    }

    internal fun markSocketConnectedIfNeeded() {
        // Driven by the welcome message; after a rejected login a repeated welcome does not bring
        // Connected back.
        if (connectionState != ConnectionState.Connected && !authRejected) {
            timeoutTask?.cancel()
            didReceiveWelcome = true
            connectionState = ConnectionState.Connected
            sendAuthTokenIfNeeded()
            schedulePing()
            schedulePerformancePolling()
            // isAuthenticated is still false here, so this request waits in the queue until
            // auth_result.
            requestPerformances()
        }
    }

    internal fun sendAuthTokenIfNeeded() {
        // At most one auth_token per connection until a rejection or a NOT_AUTHENTICATED error
        // resets authRequested; without a login token nothing is sent and queued messages keep
        // waiting.
        if (!authRequested && !isAuthenticated && !authRejected) {
            val token = TapToPayContext.shared.token
            if (!token.isNullOrEmpty()) {
                authRequested = true
                // Recorded at send time, so ensureAuthenticatedWithCurrentLogin can detect a later
                // login change.
                authenticatedToken = token
                val payload = jsonOf("type" to "auth_token", "token" to token)
                val loginName = TapToPayContext.shared.loginName
                if (loginName != null) {
                    payload.put("first_name", loginName.firstName)
                    payload.put("last_name", loginName.lastName)
                }
                payload.put("client", LoginWebSocketService.clientHandshakePayload())
                // sendRaw bypasses the queue check.
                sendRaw(payload)
            }
        }
    }

    internal fun handleAuthResult(message: JSONObject) {
        if (asBool(value(message, "ok")) == true) {
            isAuthenticated = true
            // Flush messages that were queued while waiting for authentication.
            val queued = ArrayList(outboundQueue)
            outboundQueue.clear()
            for (payload in queued) {
                sendRaw(payload)
            }
            return
        }
        // A rejection stops ping and performance polling, drops queued work and ends a pending
        // scan; authRejected blocks re-login until retryConnection.
        isAuthenticated = false
        authRequested = false
        authRejected = true
        outboundQueue.clear()
        finishProcessingScan()
        pingTask?.cancel()
        performancePollTask?.cancel()
        val reason = string(message, "message")?.trim()
        connectionState = ConnectionState.Failed(
            if (reason.isNullOrEmpty()) "Anmeldung am Ticket-Server abgelehnt." else reason
        )
    }

    internal fun handleServerError(message: JSONObject) {
        // for names the request type the error answers.
        val origin = message.string("for").orEmpty()
        val code = message.string("code").orEmpty()
        val serverMessage = message.string("message")?.trim().takeIf { !it.isNullOrEmpty() }
        val messageText = serverMessage ?: "Anfrage wurde vom Server abgelehnt."

        if (origin == "ticket_scan" || origin == "mark_ticket_scanned") {
            finishProcessingScan()
        }

        var handled = false
        // With a changed login the socket is rebuilt; with the same login auth_token is sent again
        // and a failed performance request repeated, which then waits in the queue.
        if (code == "NOT_AUTHENTICATED") {
            isAuthenticated = false
            authRequested = false

            val token = TapToPayContext.shared.token

            if (!token.isNullOrEmpty()) {
                val lastToken = authenticatedToken
                if (lastToken != null && lastToken != TapToPayContext.shared.token) {
                    retryConnection()
                    return
                }
                sendAuthTokenIfNeeded()

                if (origin == "list_performances") {
                    requestPerformances()
                }
                handled = true
            }
        }

        // Performance-list errors not handled by re-login alert at most once per 60 s: errors at 0
        // s, 30 s and 61 s give two alerts.
        if (origin == "list_performances") {
            if (handled) return
            // At most one alert per minute for failing performance list requests
            val lastError = lastPerformancesErrorAt
            if (lastError == null || Date().time - lastError.time >= 60_000) {
                lastPerformancesErrorAt = Date()
                alertMessage = messageText
            }
            return
        }

        // Every other error becomes an alert, with the server's text when it is not blank.
        alertMessage = messageText
    }

    internal fun schedulePerformancePolling() {
        performancePollTask?.cancel()
        // Polls every 10 s while Connected and no ticket is shown, so the counters stay still
        // under an open ticket.
        performancePollTask = scope.launch {
            while (isActive) {
                delay(10_000)
                if (!isActive) break
                if (connectionState == ConnectionState.Connected && scannedTicket == null) {
                    requestPerformances()
                }
            }
        }
    }

    // Unparsable frames and unknown types are ignored.
    internal fun handleIncomingMessage(json: String) {
        val root = try {
            JSONObject(json)
        } catch (e: Exception) {
            return
        }
        when (root.string("type")) {
            "ticket_result" -> {
                // The scan ends even when the result lacks ticket or order; then no ticket is
                // shown.
                finishProcessingScan()

                val token = root.string("ticket")
                val orderNumber = root.string("order")
                if (token == null || orderNumber == null) return

                val seatRow = root.string("seatRow")
                val seat = root.string("seatNumber")
                // Without seatUid the seat number is used with any "chair:" removed, e.g.
                // "chair:17" gives "17".
                val seatUid = root.string("seatUid") ?: seat?.replace("chair:", "")
                val eventName = root.string("eventName")
                val sessionRefValue = root.string("sessionRef")
                val firstName = root.string("firstName").orEmpty()
                val lastName = root.string("lastName").orEmpty()
                val variant = root.string("variant").orEmpty()
                val price = root.value("price").asNumber()
                val isValid = root.value("isValid").asBool() ?: false
                val isScanned = root.value("isScanned").asBool() ?: false
                val parsedSeatEntries = parseRoomPlanSeats(root)
                val roomPlan = RoomPlanParser.parse(root.value("roomPlanData"))

                val group = parseGroup(
                    root,
                    token,
                    isValid,
                    isScanned,
                    seatUid,
                    seat,
                    firstName,
                    lastName,
                    variant,
                    price,
                )

                val performanceStart = parseDate(root, "startsAt")
                val performanceEnd = parseDate(root, "endsAt")
                val startTime = parseDate(root, "eventStart")
                val endTime = parseDate(root, "eventEnd")
                val walletCode = root.string("wallet_code")?.let { WalletPayload.normalizeCode(it) }

                val ticket = ScannedTicket(
                    token,
                    orderNumber,
                    seatRow,
                    seat,
                    seatUid,
                    eventName,
                    sessionRefValue,
                    firstName,
                    lastName,
                    variant,
                    price,
                    parsedSeatEntries,
                    roomPlan,
                    performanceStart,
                    performanceEnd,
                    startTime,
                    endTime,
                    isValid,
                    isScanned,
                    group,
                    walletCode = walletCode,
                )
                scannedTicket = ticket
                // Wallet cards are shown but not added to the list of scanned tickets.
                if (!ticket.isWalletCard) {
                    allTickets = allTickets + ticket
                }
            }

            "auth_result" -> handleAuthResult(root)

            "performances_result" -> if (root.value("ok").asBool() == true) {
                // A result without ok true is ignored and the old list stays.
                applyPerformances(root)
            }

            "mark_ticket_scanned_result" -> if (root.value("ok").asBool() == true) {
                // A mark result without ok true leaves the local counters as they are.
                applyMarkResult(root)
            }

            "welcome" -> markSocketConnectedIfNeeded()

            "error" -> handleServerError(root)
        }
    }

    private fun parseDate(obj: JSONObject, key: String): Date? {
        val value = obj.string(key)
        // Empty or missing values give null without calling the parser.
        return if (value.isNullOrEmpty()) null else parseISO8601(value)
    }

    internal fun parseGroup(
        from: JSONObject,
        primaryToken: String,
        isValid: Boolean,
        isScanned: Boolean,
        seatUID: String?,
        seatNumber: String?,
        firstName: String,
        lastName: String,
        variant: String,
        price: Double?,
    ): List<GroupedTicket> {
        // Without a group array the ticket forms a one-member group, marked primary, built from
        // the top-level fields.
        val entries = from.array("group").dicts()
        if (entries.isEmpty()) {
            return listOf(
                GroupedTicket(
                    primaryToken,
                    seatUID,
                    seatNumber,
                    isValid,
                    isScanned,
                    true,
                    firstName,
                    lastName,
                    variant,
                    price,
                )
            )
        }

        val members = mutableListOf<GroupedTicket>()
        for (item in entries) {
            val token = item.string("token")
            // Members without token are skipped.
            if (token.isNullOrEmpty()) continue

            // seatNumber falls back to seat, and seatUid falls back to that number.
            val number = item.string("seatNumber") ?: item.string("seat")
            // Labels are trimmed of tabs and space separators only; a missing one becomes empty.
            val room = item.string("seatLabel")?.trimWhitespaces() ?: ""
            val tableNumber = item.string("tableNumber")?.trimWhitespaces() ?: ""
            val uid = item.string("seatUid") ?: number
            val memberPrice = item.value("price").asNumber()
            val valid = item.value("isValid").asBool() ?: false
            val scanned = item.value("isScanned").asBool() ?: false
            // An explicit isPrimary wins; otherwise the member whose token equals the scanned one,
            // ignoring case, is primary.
            val isPrimary = item.value("isPrimary").asBool() ?: (token.lowercase() == primaryToken.lowercase())
            val first = item.string("firstName").orEmpty()
            val last = item.string("lastName").orEmpty()
            val memberVariant = item.string("variant").orEmpty()

            members += GroupedTicket(
                token,
                uid,
                number,
                valid,
                scanned,
                isPrimary,
                first,
                last,
                memberVariant,
                memberPrice,
                room,
                tableNumber,
            )
        }

        return members
    }

    internal fun applyPerformances(from: JSONObject) {
        val list = from.array("performances").dicts()
        val items = list.map { item ->
            val startsAt = item.string("startsAt")
            // startsAt is read as a local date-time first, then as ISO 8601.
            val startsDate = if (startsAt.isNullOrEmpty()) null
            else parseLocalISODateTime(startsAt) ?: parseISO8601(startsAt)
            // Missing or non-numeric id, sold and scanned become 0.
            Performance(
                performanceInt(item.value("id")),
                item.string("title").orEmpty(),
                item.string("day"),
                item.string("startTime"),
                item.string("endTime"),
                startsDate,
                performanceInt(item.value("sold")),
                performanceInt(item.value("scanned")),
            )
        }
        performances = items

        // defaultId is read as a number and truncated, e.g. 3.7 gives 3.
        val defaultId = from.value("defaultId").asNumber()?.toInt()
        val preferredId = selectedPerformanceId
        // A selection that is still listed is kept; otherwise the server default, then the first
        // item, is used, and null when the list is empty and no default is sent.
        if (preferredId == null || items.none { it.id == preferredId }) {
            selectedPerformanceId = defaultId ?: items.firstOrNull()?.id
        }
    }

    private fun performanceInt(value: Any?): Int = JsonHelpers.intValue(value) ?: 0

    private fun Any?.optionalInt(): Int? = JsonHelpers.intValue(this)

    internal fun applyMarkResult(from: JSONObject) {
        // Only a listed performance is updated; a missing sold or scanned keeps the local value,
        // such as the increment from confirmScannedGroup.
        val performanceId = from.value("performanceId").optionalInt() ?: return
        val index = performances.indexOfFirst { it.id == performanceId }
        if (index < 0) return

        var updated = performances[index]
        from.value("sold").optionalInt()?.let { updated = updated.copy(sold = it) }
        from.value("scanned").optionalInt()?.let { updated = updated.copy(scanned = it) }
        performances = performances.toMutableList().apply { set(index, updated) }
    }

    internal fun sendWebSocketMessage(payload: JSONObject) {
        val type = payload.string("type").orEmpty()
        // Before login only ping and auth_token go out; everything else is queued and triggers a
        // login attempt. Only the newest list_performances is kept, so repeated polling does not
        // pile up requests.
        if (!isAuthenticated && type != "ping" && type != "auth_token") {
            if (type == "list_performances") {
                outboundQueue.removeAll { it.string("type") == "list_performances" }
            }
            outboundQueue += payload
            sendAuthTokenIfNeeded()
            return
        }

        sendRaw(payload)
    }

    internal fun sendRaw(payload: JSONObject) {
        val message = payload.toString()

        // Without a socket the payload is dropped.
        val socket = socketTask ?: return
        // OkHttp's send returns false when the socket is closing, closed or its outgoing buffer is
        // full; the state then becomes Failed("Connection lost").
        val sent = socket.send(message)
        if (!sent) {
            alertMessage = "Ticket konnte nicht gesendet werden: Socket is not connected"
            connectionState = ConnectionState.Failed("Connection lost")
        }
    }

    internal fun parseRoomPlanSeats(from: JSONObject): List<RoomPlanSeat> {
        // Only elements of type chair, in any case, become seats; chairs without numeric x or y
        // are skipped.
        val roomPlanData = from.dict("roomPlanData") ?: return emptyList()
        val elements = roomPlanData.array("elements") ?: return emptyList()
        val out = mutableListOf<RoomPlanSeat>()

        elements.dicts().forEachIndexed { index, element ->
            val type = element.string("type")?.lowercase().orEmpty()
            if (type != "chair") return@forEachIndexed

            // The ID falls back from uid to id to chair_ plus the element's index, e.g. the fourth
            // element gives chair_3.
            val id = element.string("uid") ?: element.string("id") ?: "chair_$index"
            val x = parseRoomPlanSeatsToDouble(element.value("x")) ?: return@forEachIndexed
            val y = parseRoomPlanSeatsToDouble(element.value("y")) ?: return@forEachIndexed
            // Size defaults to 24 by 24 and rotation to 0; depth is preferred over height.
            val width = parseRoomPlanSeatsToDouble(element.value("width")) ?: parseRoomPlanSeatsToDouble(element.value("w")) ?: 24.0
            val height = parseRoomPlanSeatsToDouble(element.value("depth")) ?: parseRoomPlanSeatsToDouble(element.value("height")) ?: parseRoomPlanSeatsToDouble(element.value("h")) ?: 24.0
            val rotation = parseRoomPlanSeatsToDouble(element.value("rotation")) ?: parseRoomPlanSeatsToDouble(element.value("r")) ?: 0.0

            val tableNumber = element.string("tableNumber").orEmpty()
            val customLabel = element.string("customLabel").orEmpty()
            // Joins table number and custom label with a space, skipping empty parts: "5" and "A"
            // give "5 A", only "A" gives "A".
            val label = listOf(tableNumber, customLabel)
                .filter { it.isNotEmpty() }
                .joinToString(" ")

            out += RoomPlanSeat(
                id = id,
                x = x,
                y = y,
                width = width,
                height = height,
                rotation = rotation,
                label = label,
            )
        }
        return out
    }

    private fun parseRoomPlanSeatsToDouble(value: Any?): Double? = JsonHelpers.doubleValue(value)

    internal fun schedulePing() {
        pingTask?.cancel()
        // A ping every 30 s while the loop runs; pings pass the login check in
        // sendWebSocketMessage.
        pingTask = scope.launch {
            while (isActive) {
                delay(30_000)
                if (!isActive) break
                sendWebSocketMessage(jsonOf("type" to "ping"))
            }
        }
    }

    // Unlike stop, this also cancels the scan timeout and the scope itself, so coroutines launched
    // afterwards no longer run.
    fun close() {
        releaseSaleHold()
        stopSaleSeatmapPolling()
        timeoutTask?.cancel()
        pingTask?.cancel()
        performancePollTask?.cancel()
        scanTimeoutTask?.cancel()
        socketTask?.close(1000, null)
        monitor.stop()
        scope.cancel()
    }

    /**
     * The ticket socket closed or failed. Only the socket the service still holds counts: after
     * [retryConnection] the late callbacks of the old socket change nothing. A state that already
     * says why the connection failed (no internet, timeout, rejected login) is kept.
     */
    internal fun ticketFailure(webSocket: WebSocket) {
        if (webSocket !== socketTask) return
        timeoutTask?.cancel()
        pingTask?.cancel()
        performancePollTask?.cancel()
        if (connectionState !is ConnectionState.Failed) {
            connectionState = ConnectionState.Failed("Connection lost")
        }
    }

    /** Blocking POST to a ticket-sale endpoint; returns the body text. Must run off Main. */
    internal fun sendRequest(req: Request): String =
        HttpClients.shared.newCall(req).execute().use { it.body?.string() ?: "" }

    /**
     * Loads the recent sales into [recentSales] in the server's order. On failure the list shown
     * so far stays and [recentSalesError] says why; the loading flag is cleared on every path.
     */
    private suspend fun fetchRecentSales(token: String) {
        try {
            val req = Request.Builder()
                .url("https://tickets.shop.example/vorort_recent.php")
                .post(("token=" + enc(token)).toRequestBody(FORM_URLENCODED))
                .build()
            val raw = withContext(Dispatchers.IO) { sendRequest(req) }
            val obj = try { JSONObject(raw) } catch (_: Exception) { null }
            when {
                obj == null -> recentSalesError = "Unerwartete Antwort vom Server."
                asBool(obj.value("ok")) != true ->
                    recentSalesError = obj.string("error") ?: "Letzte Verkäufe konnten nicht geladen werden."
                else -> {
                    recentSales = obj.array("sales").dicts().mapNotNull { parseRecentSale(it) }
                    recentSalesError = null
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            recentSalesError = "Keine Verbindung. Bitte erneut versuchen."
        } finally {
            recentSalesLoading = false
        }
    }

    /** One entry of `sales`; an entry without a sale token is skipped. */
    private fun parseRecentSale(obj: JSONObject): RecentSale? {
        // Trimmed and lowercased, like the sale tokens resendTickets and collectSaleDetails send.
        val saleToken = obj.string("saleToken")?.trim()?.lowercase()
        if (saleToken.isNullOrEmpty()) return null
        val email = obj.string("email").orEmpty()
        // The masked address comes from the server when given, else from RecentSale.maskEmail;
        // missing quantity and total become 0.
        return RecentSale(
            saleToken = saleToken,
            url = obj.string("url").orEmpty(),
            qty = JsonHelpers.intValue(obj.value("qty")) ?: 0,
            total = JsonHelpers.doubleValue(obj.value("total")) ?: 0.0,
            currency = obj.string("currency") ?: "CHF",
            sent = asBool(obj.value("sent")) ?: false,
            email = email,
            emailMasked = obj.string("emailMasked") ?: RecentSale.maskEmail(email),
            sessionLabel = obj.string("sessionLabel").orEmpty(),
            createdAt = obj.string("createdAt").orEmpty(),
            paymentMethod = obj.string("paymentMethod").orEmpty(),
        )
    }
}
