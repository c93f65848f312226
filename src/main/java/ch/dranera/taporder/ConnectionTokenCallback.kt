/*
 * Turns the outcome of an OkHttp token request into a Result<JSONObject> handed to a completion
 * function. Timeouts and the HTTP statuses 404, 426, other non-2xx, a missing body and a non-JSON
 * body each become a TapToPayServiceError with its own code. Other I/O failures pass through
 * unchanged, and only a 2xx body that parses as a JSON object yields success. OkHttp calls both
 * methods on its own callback thread, so the completion runs there too.
 */
package ch.dranera.taporder

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException

private class ConnectionTokenCallback(
    private val requestUrlString: String,
    private val completion: (Result<JSONObject>) -> Unit
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        // A socket timeout and an InterruptedIOException whose message mentions "timeout" both
        // become error -1001; OkHttp reports an expired call timeout in the second form. Any other
        // interruption passes through as is.
        when (e) {
            is SocketTimeoutException -> {
                completion(Result.failure(TapToPayServiceError(
                    -1001,
                    "Token-Server Timeout. Prüfe, ob $requestUrlString erreichbar ist."
                )))
            }
            is InterruptedIOException -> {
                if (e.message?.contains("timeout", ignoreCase = true) == true) {
                    completion(Result.failure(TapToPayServiceError(
                        -1001,
                        "Token-Server Timeout. Prüfe, ob $requestUrlString erreichbar ist."
                    )))
                } else {
                    completion(Result.failure(e))
                }
            }
            else -> completion(Result.failure(e))
        }
    }

    override fun onResponse(call: Call, response: Response) {
        response.use { res ->
            val data = try {
                res.body?.bytes()
            } catch (_: Exception) {
                null
            }
            val content = if (data != null && data.isNotEmpty()) {
                String(data, Charsets.UTF_8)
            } else ""

            // The 404 and 426 checks must come before the generic range check to keep their own
            // messages. The generic branch appends the body text, so a 500 with body "oops" ends
            // in "(HTTP 500). oops".
            if (res.code == 404) {
                completion(Result.failure(TapToPayServiceError(
                    404,
                    "Token-Endpoint nicht gefunden (404). Deploye /stripe/connection_token.php auf shop.example."
                )))
                return
            }

            if (res.code == 426) {
                completion(Result.failure(TapToPayServiceError(
                    426,
                    "Falscher Host oder Proxy-Regel (426 Upgrade Required). Der Token-Endpoint muss als normales HTTPS-PHP laufen."
                )))
                return
            }

            if (res.code !in 200..299) {
                completion(Result.failure(TapToPayServiceError(
                    res.code,
                    "Token-Serverfehler (HTTP ${res.code}). $content"
                )))
                return
            }

            if (data == null) {
                completion(Result.failure(TapToPayServiceError(
                    1002, "Leere Antwort vom Token-Endpoint."
                )))
                return
            }

            val obj = try {
                // An empty 2xx body reaches this point as "" and fails to parse, so it is reported
                // as 1003, not 1002.
                JSONObject(content)
            } catch (_: Exception) {
                null
            }
            try {
                if (obj == null) {
                    completion(Result.failure(TapToPayServiceError(
                        1003, "Token-Endpoint liefert kein JSON."
                    )))
                    return
                }
                completion(Result.success(obj))
            } catch (e: Exception) {
                completion(Result.failure(e))
            }
        }
    }
}
