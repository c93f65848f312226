/*
 * Loads the sale seat map by posting form fields, fetching on the IO dispatcher, parsing, and then
 * applying the result to the service on Main. Any exception other than cancellation, including one
 * from parsing, ends in ApplySaleSeatmapError. So the loading flag is cleared on both outcomes.
 */
package ch.dranera.taporder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.CancellationException

internal class LoadSaleSeatmapTask(
    private val token: String,
    private val sessionRef: String?,
    private val holdTok: String?,
    private val service: TicketWebSocketService,
) {
    suspend operator fun invoke() {
        try {
            var body = "token=${TicketWebSocketService.enc(token)}"
            // Session is sent only when non-empty, but hold_token is sent whenever it is non-null,
            // even if empty.
            if (!sessionRef.isNullOrEmpty()) body += "&session=${TicketWebSocketService.enc(sessionRef)}"
            if (holdTok != null) body += "&hold_token=${TicketWebSocketService.enc(holdTok)}"
            val request = Request.Builder()
                .url("https://tickets.example/vorort_seatmap.php")
                .post(body.toRequestBody(TicketWebSocketService.FORM_URLENCODED))
                .build()

            // The blocking call runs off the main thread.
            val bodyStr = withContext(Dispatchers.IO) {
                SaleSeatmapRequest(request)()
            }

            val result = TicketWebSocketService.parseSaleSeatmap(bodyStr)

            // Service state is changed only on Main.
            withContext(Dispatchers.Main) {
                ApplySaleSeatmapResult(service, result)()
            }
        } catch (e: CancellationException) {
            // Cancellation must propagate; any other failure is shown as a load error
            throw e
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { ApplySaleSeatmapError(service)() }
        }
    }
}
