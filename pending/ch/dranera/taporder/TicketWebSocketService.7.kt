package ch.dranera.taporder

import ch.dranera.taporder.core.HttpClients
import ch.dranera.taporder.core.jsonOf
import ch.dranera.taporder.core.string
import ch.dranera.taporder.core.value
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.WebSocket
import org.json.JSONObject

class TicketWebSocketService {

    private var authRejected = false
    private var authRequested = false
    private var authenticatedToken: String? = null
    private var didReceiveWelcome = false
    private var eventId = 0
    private var isAuthenticated = false
    private var isNetworkAvailable = false
    private var performancePollTask: Job? = null
    private var pingTask: Job? = null
    private var saleHoldVersion = 0L
    internal var socketTask: WebSocket? = null
    private var timeoutTask: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val webSocketURL: String
    private val outboundQueue: ArrayList<JSONObject>
    private var redeemedTokens: MutableSet<String>

    internal suspend fun pollSaleSeatStatusOnce(sessionRef: String?) {
        if (eventId <= 0 || saleSeatmapLoading) return
        val currentMap = saleSeatmap ?: return
        val token = TapToPayContext.shared.token
        if (token.isNullOrEmpty()) return
        // The hold version and hold token are read before the suspending fetch, so the check after
        // it can tell whether a hold changed while the request was in flight.
        val version = saleHoldVersion
        val holdToken = requestHoldToken
        val ref = sessionRef?.takeIf { it.isNotEmpty() }
            ?: currentMap.sessionRef.takeIf { it.isNotEmpty() }

        val parsed: ParsedSeatStatus? = try {
            withContext(Dispatchers.Default) {
                fetchSaleSeatStatus(token, ref, holdToken)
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
        // A reply for a different session is ignored. If either session ref is empty, the result
        // is still applied.
        if (parsed.sessionRef.isNotEmpty() &&
            latestMap.sessionRef.isNotEmpty() &&
            parsed.sessionRef != latestMap.sessionRef
        ) return

        val full = parsed.full
        // A full snapshot replaces the whole map, and the device's own hold is laid over it again.
        if (full != null) {
            saleSeatmap = overlayOwnHold(full)
            return
        }

        var changed = false
        val seats = latestMap.seats.map { seat ->
            val seatStatus = parsed.status[seat.chairKey] ?: return@map seat
            val updated = seat.copy(sold = seatStatus.sold, held = seatStatus.held, mine = seatStatus.mine)
            if (updated != seat) changed = true
            updated
        }
        // The seatmap is only rebuilt and reassigned when at least one seat actually differs.
        if (changed) {
            saleSeatmap = overlayOwnHold(rebuiltSeatmap(latestMap, seats))
        }
    }

    fun confirmScannedGroup() {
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
            // Tokens are stored lowercased, so cancelScannedGroup can match them whatever case the
            // ticket uses.
            for (token in tokens) {
                redeemedTokens.add(token.lowercase(Locale.ROOT))
            }
        }
        scannedTicket = null
    }

    fun cancelScannedGroup() {
        val ticket = scannedTicket
        if (ticket != null) {
            // Only tokens this client recorded as redeemed are reverted, so the count is never
            // lowered for tokens it never added.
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

    internal fun applyLocalScanIncrement(sessionRef: String, count: Int) {
        val id = performanceId(sessionRef)
        val index = performances.indexOfFirst { it.id == id }
        if (index < 0) return
        val performance = performances[index]
        val updated = performances.toMutableList()
        // Keep the scanned count between 0 and the number sold.
        updated[index] = performance.copy(
            scanned = min(performance.sold, max(0, performance.scanned + count))
        )
        performances = updated
    }

    internal fun handlePathUpdate(available: Boolean) {
        val wasAvailable = isNetworkAvailable
        isNetworkAvailable = available
        if (available) {
            // Reconnect when the network returns only if still checking, or if the last failure
            // was the missing network.
            if (connectionState == ConnectionState.CheckingInternet ||
                (!wasAvailable && connectionState == ConnectionState.Failed("No Internet"))
            ) {
                retryConnection()
                return
            }
        } else if (!available && connectionState != ConnectionState.Failed("No Internet")) {
            connectionState = ConnectionState.Failed("No Internet")
            socketTask?.close(1000, null)
        }
    }

    fun retryConnection() {
        // All auth state and queued messages belong to the old socket and are reset before the new
        // one opens.
        socketTask?.close(1000, null)
        didReceiveWelcome = false
        isAuthenticated = false
        authRequested = false
        authRejected = false
        authenticatedToken = null
        outboundQueue.clear()
        connectionState = ConnectionState.CheckingInternet
        val request = Request.Builder().url(webSocketURL).build()
        connectionState = ConnectionState.Connecting
        socketTask = HttpClients.webSocket.newWebSocket(request, TicketSocketListener())
        scheduleConnectionTimeout()
    }

    internal fun scheduleConnectionTimeout() {
        // Any earlier timer is cancelled, so only one timeout is ever pending.
        timeoutTask?.cancel()
        timeoutTask = scope.launch {
            // If the connection has not reached Connected after 20 seconds, it is marked failed
            // and the socket is closed.
            delay(20000L)
            if (!isActive) return@launch
            if (connectionState != ConnectionState.Connected) {
                connectionState = ConnectionState.Failed("Connection timeout")
                socketTask?.close(1000, null)
            }
        }
    }

    internal fun markSocketConnectedIfNeeded() {
        // This guard runs the startup steps once per connection, and never after the server
        // rejected authentication.
        if (connectionState != ConnectionState.Connected && !authRejected) {
            timeoutTask?.cancel()
            didReceiveWelcome = true
            connectionState = ConnectionState.Connected
            sendAuthTokenIfNeeded()
            schedulePing()
            schedulePerformancePolling()
            requestPerformances()
        }
    }

    internal fun sendAuthTokenIfNeeded() {
        // The token is sent at most once per connection. retryConnection clears these flags.
        if (!authRequested && !isAuthenticated && !authRejected) {
            val token = TapToPayContext.shared.token
            if (!token.isNullOrEmpty()) {
                authRequested = true
                authenticatedToken = token
                val payload = jsonOf("type" to "auth_token", "token" to token)
                val loginName = TapToPayContext.shared.loginName
                if (loginName != null) {
                    payload.put("first_name", loginName.firstName)
                    payload.put("last_name", loginName.lastName)
                }
                payload.put("client", LoginWebSocketService.clientHandshakePayload())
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
        isAuthenticated = false
        authRequested = false
        // authRejected blocks further auth attempts and stops markSocketConnectedIfNeeded until
        // retryConnection.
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
}
