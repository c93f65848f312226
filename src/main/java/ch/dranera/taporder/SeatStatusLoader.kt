/*
 * Fetches only the status fields from the seat map endpoint and returns the parsed result, which
 * may be null. It catches nothing, so network and parse exceptions reach the caller.
 */
package ch.dranera.taporder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class SeatStatusLoader(
    private val login: String,
    private val ref: String?,
    private val holdTok: String?,
) {
    suspend operator fun invoke(): TicketWebSocketService.ParsedSeatStatus? {
        var body = "token=${TicketWebSocketService.enc(login)}&fields=status"
        // An empty ref is still sent as session here, unlike in LoadSaleSeatmapTask, which skips
        // it.
        if (ref != null) body += "&session=${TicketWebSocketService.enc(ref)}"
        if (holdTok != null) body += "&hold_token=${TicketWebSocketService.enc(holdTok)}"
        val request = Request.Builder()
            .url("https://tickets.example/vorort_seatmap.php")
            .post(body.toRequestBody(TicketWebSocketService.FORM_URLENCODED))
            .build()

        val bodyStr = withContext(Dispatchers.IO) {
            SeatStatusRequest(request)()
        }

        return TicketWebSocketService.parseSaleSeatStatus(bodyStr)
    }
}
