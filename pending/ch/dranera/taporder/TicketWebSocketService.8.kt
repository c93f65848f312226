package ch.dranera.taporder

import ch.dranera.taporder.core.JsonHelpers
import ch.dranera.taporder.core.array
import ch.dranera.taporder.core.dicts
import ch.dranera.taporder.core.parseISO8601
import ch.dranera.taporder.core.parseLocalISODateTime
import ch.dranera.taporder.core.string
import ch.dranera.taporder.core.value
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.WebSocket
import org.json.JSONObject
import java.util.Date

class TicketWebSocketService {
    /**
     * Runs on the main dispatcher, immediately when already on it. SupervisorJob keeps one failing
     * child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var socketTask: WebSocket? = null

    /**
     * The token the socket last authenticated with, compared against the current token to detect a
     * change.
     */
    private var authenticatedToken: String? = null

    private var authRequested = false

    private var isAuthenticated = false

    private val outboundQueue = mutableListOf<JSONObject>()

    private var lastPerformancesErrorAt: Date? = null

    private var performancePollTask: Job? = null

    internal fun handleServerError(message: JSONObject) {
        val origin = message.string("for").orEmpty()
        val code = message.string("code").orEmpty()
        val serverMessage = message.string("message")?.trim().takeIf { !it.isNullOrEmpty() }
        val messageText = serverMessage ?: "Anfrage wurde vom Server abgelehnt."

        // A scan request that the server rejects must still end the scan's processing state, or
        // the scan would stay pending.
        if (origin == "ticket_scan" || origin == "mark_ticket_scanned") {
            finishProcessingScan()
        }

        var handled = false
        if (code == "NOT_AUTHENTICATED") {
            isAuthenticated = false
            authRequested = false

            val token = TapToPayContext.shared.token

            if (!token.isNullOrEmpty()) {
                val lastToken = authenticatedToken
                // The current token differs from the one this socket authenticated with, so the
                // socket is reconnected instead of re-authenticating, and no alert is shown.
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

        if (origin == "list_performances") {
            // A performance-list failure that was recovered by re-authenticating and re-requesting
            // shows no alert. For other origins, handled does not stop the alert below.
            if (handled) return
            // At most one alert per minute for failing performance list requests
            val lastError = lastPerformancesErrorAt
            // Shows at most one alert per 60_000 ms. For example, a failure at 10:00:00 alerts,
            // one at 10:00:30 is silent, and one at 10:01:00 alerts again.
            if (lastError == null || Date().time - lastError.time >= 60_000) {
                lastPerformancesErrorAt = Date()
                alertMessage = messageText
            }
            return
        }

        alertMessage = messageText
    }

    internal fun schedulePerformancePolling() {
        // Cancels any earlier loop so only one poll runs at a time.
        performancePollTask?.cancel()
        performancePollTask = scope.launch {
            while (isActive) {
                delay(10_000)
                if (!isActive) break
                // Polls every 10 s, but only while connected and while no scanned ticket is shown.
                if (connectionState == ConnectionState.Connected && scannedTicket == null) {
                    requestPerformances()
                }
            }
        }
    }

    internal fun handleIncomingMessage(json: String) {
        val root = try {
            JSONObject(json)
        } catch (e: Exception) {
            return
        }
        when (root.string("type")) {
            "ticket_result" -> {
                // Ends scan processing before the field checks, so even an incomplete result
                // clears the pending scan.
                finishProcessingScan()

                val token = root.string("ticket")
                val orderNumber = root.string("order")
                if (token == null || orderNumber == null) return

                val seatRow = root.string("seatRow")
                val seat = root.string("seatNumber")
                // Without seatUid, the seat number is used with its "chair:" prefix removed. For
                // example, "chair:12" becomes "12".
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
                // Wallet cards are shown as the scanned ticket but are never added to allTickets.
                if (!ticket.isWalletCard) {
                    allTickets = allTickets + ticket
                }
            }

            "auth_result" -> handleAuthResult(root)

            "performances_result" -> if (root.value("ok").asBool() == true) {
                applyPerformances(root)
            }

            "mark_ticket_scanned_result" -> if (root.value("ok").asBool() == true) {
                applyMarkResult(root)
            }

            "welcome" -> markSocketConnectedIfNeeded()

            "error" -> handleServerError(root)
        }
    }

    private fun parseDate(obj: JSONObject, key: String): Date? {
        val value = obj.string(key)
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
        val entries = from.array("group").dicts()
        // Without a group array, the result is a single primary member built from the top-level
        // ticket fields.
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
            // Members without a token are skipped, so the list can be empty if no entry has one.
            if (token.isNullOrEmpty()) continue

            val number = item.string("seatNumber") ?: item.string("seat")
            val room = item.string("seatLabel")?.trimWhitespaces() ?: ""
            val tableNumber = item.string("tableNumber")?.trimWhitespaces() ?: ""
            val uid = item.string("seatUid") ?: number
            val memberPrice = item.value("price").asNumber()
            val valid = item.value("isValid").asBool() ?: false
            val scanned = item.value("isScanned").asBool() ?: false
            // When isPrimary is absent, the member is primary if its token matches the primary
            // token, ignoring case.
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
            val startsDate = if (startsAt.isNullOrEmpty()) null
            else parseLocalISODateTime(startsAt) ?: parseISO8601(startsAt)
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

        val defaultId = from.value("defaultId").asNumber()?.toInt()
        val preferredId = selectedPerformanceId
        // Keeps the user's selection while it is still listed. Otherwise it falls back to
        // defaultId, then the first performance, then null.
        if (preferredId == null || items.none { it.id == preferredId }) {
            selectedPerformanceId = defaultId ?: items.firstOrNull()?.id
        }
    }

    /**
     * Missing or non-numeric counts and ids become 0.
     */
    private fun performanceInt(value: Any?): Int = JsonHelpers.intValue(value) ?: 0

    private fun Any?.optionalInt(): Int? = JsonHelpers.intValue(this)

    internal fun applyMarkResult(from: JSONObject) {
        // A result without a known performance id changes nothing.
        val performanceId = from.value("performanceId").optionalInt() ?: return
        val index = performances.indexOfFirst { it.id == performanceId }
        if (index < 0) return

        var updated = performances[index]
        // Only counts present in the result replace the stored ones.
        from.value("sold").optionalInt()?.let { updated = updated.copy(sold = it) }
        from.value("scanned").optionalInt()?.let { updated = updated.copy(scanned = it) }
        performances = performances.toMutableList().apply { set(index, updated) }
    }

    internal fun sendWebSocketMessage(payload: JSONObject) {
        val type = payload.string("type").orEmpty()
        // Before authentication, everything except ping and auth_token is queued and an auth
        // attempt is started.
        if (!isAuthenticated && type != "ping" && type != "auth_token") {
            if (type == "list_performances") {
                // Only the newest list_performances request stays queued.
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

        // Without a socket, the message is dropped silently.
        val socket = socketTask ?: return
        val sent = socket.send(message)
        // A send that the socket refuses marks the connection as failed.
        if (!sent) {
            alertMessage = "Ticket konnte nicht gesendet werden: Socket is not connected"
            connectionState = ConnectionState.Failed("Connection lost")
        }
    }

}
