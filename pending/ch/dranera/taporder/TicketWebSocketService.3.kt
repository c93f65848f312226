package ch.dranera.taporder

import ch.dranera.taporder.core.string
import ch.dranera.taporder.core.value
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class TicketWebSocketService {
    private var eventId: Int = 0
    /**
     * SupervisorJob keeps one failed load from cancelling the others. Main.immediate runs UI state
     * updates at once when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    fun loadSaleSeatmap(sessionRef: String? = null) {
        // Nothing is loaded without an event, and a call is dropped while a load is still running.
        if (eventId <= 0 || saleSeatmapLoading) return
        val token = TapToPayContext.shared.token
        if (token.isNullOrEmpty()) {
            // Resets the loading flag so a later call, once signed in, is not blocked by the guard
            // above.
            saleSeatmapLoading = false
            setSaleSeatmapError("Nicht angemeldet.")
            return
        }
        val ref = sessionRef.orEmpty()
        val currentSession = saleSeatmap?.sessionRef.orEmpty()
        // Only clear the shown seatmap when none is loaded yet or another session is requested
        if (saleSeatmap == null || (ref.isNotEmpty() && ref != currentSession)) {
            saleSeatmap = null
            setSaleSeatmapError(null)
            saleSeatmapLoading = true
        }
        // Read on the calling thread before switching to Default, so the fetch gets the value as
        // it was at this call.
        val myHoldToken = requestHoldToken
        scope.launch(Dispatchers.Default) {
            fetchSaleSeatmap(token, sessionRef, myHoldToken)
        }
    }

    fun loadRecentSales() {
        val token = TapToPayContext.shared.token
        if (token.isNullOrEmpty()) {
            setRecentSalesError("Nicht angemeldet.")
            return
        }
        setRecentSalesLoading(true)
        setRecentSalesError(null)
        scope.launch {
            fetchRecentSales(token)
        }
    }

    suspend fun resendTickets(saleToken: String): Result<String> {
        val token = TapToPayContext.shared.token
        if (token.isNullOrEmpty()) {
            return Result.failure(TicketResendFailure("UNAUTHORIZED", "Nicht angemeldet."))
        }
        // Trimming and lowercasing first means uppercase hex or surrounding spaces still pass the
        // check.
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
            // A body that is not JSON counts as a server error, not as offline.
            val obj = try { JSONObject(raw) } catch (_: Exception) { null }
                ?: return Result.failure(TicketResendFailure("ERROR", TicketResendFailure.text("ERROR")))
            if (asBool(obj.value("ok")) == true) {
                val masked = obj.string("email_masked").orEmpty().trim()
                loadRecentSales()
                Result.success(masked)
            } else {
                val error = (obj.string("error") ?: "ERROR").trim()
                // A blank error code becomes "ERROR", but the text lookup still gets the raw
                // value.
                val code = error.ifEmpty { "ERROR" }
                Result.failure(TicketResendFailure(code, TicketResendFailure.text(error, obj.string("message"))))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            Result.failure(TicketResendFailure("OFFLINE", TicketResendFailure.text("OFFLINE")))
        }
    }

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
            // Read before checking "ok" so failure results also carry the masked address.
            val masked = obj.string("email_masked")?.trim()
            if (asBool(obj.value("ok")) == true) {
                loadRecentSales()
                return SaleCollectResult(true, null, null, masked, false)
            }
            val code = (obj.string("error") ?: "SERVER").trim()
            // Tickets that were already sent count as success, but the code and message are kept
            // for the caller.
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

    companion object {
        private val FORM_URLENCODED: MediaType = "application/x-www-form-urlencoded".toMediaType()
    }
}
