package ch.dranera.taporder

import ch.dranera.taporder.core.HttpClients
import ch.dranera.taporder.core.array
import ch.dranera.taporder.core.dicts
import ch.dranera.taporder.core.string
import ch.dranera.taporder.core.stringOrNumber
import ch.dranera.taporder.core.value
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.util.Locale

class TicketWebSocketService private constructor() {
    private var parkedSaleHoldToken: String? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var saleHoldSessionRef: String? = null
    private var saleSeatPollTask: Job? = null
    private var saleHoldReleaseEpoch = 0L

    /** Incremented each time a hold result is applied. */
    var saleHoldVersion: Long = 0; private set

    companion object {
        private val FORM_URLENCODED = "application/x-www-form-urlencoded; charset=utf-8".toMediaType()
    }

    /**
     * performHoldRequest — POSTs the hold fields together with the current identity.
     * The result is applied only if no release happened since [epoch]; otherwise a
     * returned hold token is released again.
     */
    private suspend fun performHoldRequest(
        login: String,
        fields: List<Pair<String, String>>,
        sessionRef: String,
        epoch: Long
    ): SaleHoldResult {
        val identity = SaleIdentityContext.shared.identity
        val body = StringBuilder("token=" + enc(login))
        for ((key, value) in fields) {
            // Keys are appended unencoded; only values pass through enc, so keys must already be
            // URL-safe.
            body.append("&").append(key).append("=").append(enc(value))
        }
        identity.accountKey?.let { body.append("&account_key=").append(enc(it)) }
        identity.userName?.let { body.append("&user_name=").append(enc(it)) }
        identity.role?.let { body.append("&role=").append(enc(it)) }
        val request = Request.Builder()
            .url("https://api.example/vorort_hold.php")
            .post(body.toString().toRequestBody(FORM_URLENCODED))
            .build()

        val (status, text) = try {
            withContext(Dispatchers.IO) {
                HttpClients.shared.newCall(request).execute().use { response ->
                    response.code to (response.body?.string() ?: "")
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not reported as a connection error.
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
            // A non-JSON 404 is reported as notFound rather than as a connection error.
            if (status == 404) return SaleHoldResult(notFound = true)
            return SaleHoldResult(
                error = "Pl\u00e4tze konnten nicht reserviert werden. Bitte Verbindung pr\u00fcfen und erneut versuchen."
            )
        }
        if (asBool(json.value("ok")) != true) {
            // A 401 drops the local hold state before the error is returned.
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
        val rejected = json.array("rejected").dicts().mapNotNull { entry ->
            val seat = entry.string("seat") ?: return@mapNotNull null
            // An empty or missing label falls back to the seat key.
            val label = (entry.string("label") ?: entry.stringOrNumber("label"))?.trim() ?: ""
            // A missing reason is treated as "held", so the seat shows as taken by someone else.
            SaleHoldRejection(seat, label.ifEmpty { seat }, entry.string("reason") ?: "held")
        }

        // A release since this request started makes the result stale, so a returned token is
        // released instead of being applied, and no seats are merged.
        if (epoch != saleHoldReleaseEpoch) {
            holdToken?.let { fireRelease(it) }
            return SaleHoldResult(superseded = true)
        }

        val previous = saleHoldSeats
        // A fresh hold result replaces any parked token, so later polls clear stale mine seats.
        parkedSaleHoldToken = null
        saleHoldToken = holdToken
        // Without a valid token nothing counts as held, even if the server listed seats.
        saleHoldSeats = if (holdToken == null) emptySet() else held
        // The server's sessionRef wins; the requested one is the fallback.
        saleHoldSessionRef = if (holdToken != null) json.stringOrNumber("sessionRef") ?: sessionRef else null
        saleHoldVersion += 1
        // Refresh runs only while a token is held.
        if (holdToken != null) ensureSaleHoldRefresh() else stopSaleHoldRefresh()
        mergeHoldIntoSeatmap(previous, saleHoldSeats, rejected)
        return SaleHoldResult(held = saleHoldSeats, rejected = rejected)
    }

    /**
     * mergeHoldIntoSeatmap — optimistic seat merge after a hold.
     * Held seats become own holds; rejected seats stay selected and are marked held
     * when the reason is "held"; seats dropped from the hold are cleared.
     */
    private fun mergeHoldIntoSeatmap(previous: Set<String>, held: Set<String>, rejected: List<SaleHoldRejection>) {
        val seatmap = saleSeatmap ?: return
        val sessionRef = saleHoldSessionRef
        // Merge only when both session refs match or either is null or empty, so a hold for
        // another session never marks this seatmap.
        if (!(sessionRef == null || sessionRef == "" || seatmap.sessionRef == "" || sessionRef == seatmap.sessionRef)) return

        val rejectedMap = rejected.associateBy { it.seat }
        var changed = false
        val merged = seatmap.seats.map { seat ->
            val key = seat.chairKey
            val rejection = rejectedMap[key]
            // Order matters: a seat both held and rejected counts as held, and only seats not in
            // either list get cleared.
            val updated = when {
                key in held -> seat.copy(held = true, mine = true, selected = true)
                rejection != null -> {
                    val nowHeld = rejection.reason == "held"
                    seat.copy(selected = true, held = nowHeld, mine = false)
                }
                // Seats from the previous hold, or still flagged mine, that are neither held nor
                // rejected are released in the map.
                key in previous || seat.mine -> seat.copy(selected = false, held = false, mine = false)
                else -> seat
            }
            if (updated != seat) changed = true
            updated
        }
        if (changed) {
            saleSeatmap = rebuiltSeatmap(seatmap, merged)
        }
    }

    /**
     * overlayOwnHold — used by polling to preserve own hold seats.
     */
    internal fun overlayOwnHold(map: SaleSeatmap): SaleSeatmap {
        val sessionRef = saleHoldSessionRef
        // Same session guard as the merge: a mismatching map is returned unchanged.
        if (!(sessionRef == null || sessionRef == "" || map.sessionRef == "" || sessionRef == map.sessionRef)) return map

        val mineChairs = saleHoldSeats
        var changed = false
        val overlaid = map.seats.map { seat ->
            val updated = when {
                seat.chairKey in mineChairs -> seat.copy(selected = true, held = true, mine = true)
                // While a parked token exists, seats flagged mine but absent from the current hold
                // keep their flags; otherwise they are cleared.
                seat.mine && parkedSaleHoldToken == null -> seat.copy(selected = false, held = false, mine = false)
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
        // Twice the seat count keeps the map under the default 0.75 load factor without rehashing.
        val index = HashMap<String, SaleSeat>(seats.size * 2)
        for (seat in seats) index[seat.chairKey] = seat
        return source.copy(seats = seats, seatsByChairKey = index)
    }

    /**
     * fireRelease — best-effort POST action=release.
     * Never retried.
     */
    private fun fireRelease(holdToken: String) {
        val afToken = TapToPayContext.shared.token
        // Without a token no release is sent and the server hold stays until it expires.
        if (afToken.isNullOrEmpty()) return

        val body = "token=${enc(afToken)}&action=release&hold_token=${enc(holdToken)}"
        val req = Request.Builder()
            .url("https://api.example/vorort_hold.php")
            .post(body.toRequestBody(FORM_URLENCODED))
            .build()

        HttpClients.shared.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) { /* best-effort */ }
            override fun onResponse(call: Call, response: Response) { /* ignore */ }
        })
    }

    // --- Sale Seatmap Polling ---

    /**
     * startSaleSeatmapPolling — polls the seat status every 10 s until stopped.
     */
    fun startSaleSeatmapPolling(sessionRef: String) {
        // Cancelling first keeps at most one polling loop running.
        stopSaleSeatmapPolling()
        saleSeatPollTask = scope.launch {
            while (isActive) {
                // The delay comes first, so the first poll happens 10 s after starting; use
                // refreshSaleSeatStatus for an immediate one.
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
}
