package ch.dranera.taporder

import ch.dranera.taporder.core.HttpClients
import ch.dranera.taporder.core.string
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider
import com.stripe.stripeterminal.external.callable.DiscoveryListener
import com.stripe.stripeterminal.external.callable.OfflineListener
import com.stripe.stripeterminal.external.callable.TapToPayReaderListener
import com.stripe.stripeterminal.external.callable.TerminalListener
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class StripeTapToPayService : ConnectionTokenProvider, DiscoveryListener,
    TapToPayReaderListener, TerminalListener, OfflineListener {

    // ---- Remote API -----------------------------------------------------
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    @Throws(TapToPayError.MissingLocationId::class)
    private fun ensureLocationIdLoaded() {
        val trimmed = locationId.trim()
        if (trimmed.isEmpty()) throw TapToPayError.MissingLocationId
        // A value that is only whitespace throws above, and the field is written back only when
        // trimming changed it.
        if (locationId != trimmed) locationId = trimmed
    }

    private suspend fun fetchCardContext(): CardContext = try {
        val token = TapToPayContext.shared.token
        if (token.isNullOrEmpty()) throw TapToPayError.MissingLoginToken
        val req = Request.Builder()
            .url("https://api.merchant-backend.example/stripe/card_context.php")
            .header("Content-Type", "application/x-www-form-urlencoded")
            .post(("token=" + ttpURLEncode(token)).toRequestBody(formMediaType))
            .build()
        // execute() blocks, so it runs on the IO dispatcher.
        val result = withContext(Dispatchers.IO) {
            clientWithTimeout(20).newCall(req).execute().use { resp ->
                Pair(resp.code, resp.body?.string() ?: "")
            }
        }
        val (code, text) = result
        // A body that isn't JSON becomes an empty object, so the status-code checks still run and
        // the German fallback message is used.
        val json = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
        when {
            code == 401 -> throw TapToPayError.Unauthorized
            code !in 200..299 -> throw TapToPayError.Network(json.string("message") ?: "Serverfehler ($code).")
            else -> CardContext(
                locationId = json.string("location_id").orEmpty(),
                ready = json.optBoolean("ready", false),
                termsAccepted = json.optBoolean("terms_accepted", false),
                testMode = json.optBoolean("test_mode", false),
                contextId = json.string("context_id").orEmpty()
            )
        }
    } catch (e: TapToPayError) {
        // Rethrown untouched so errors raised inside the try, including Unauthorized, reach the
        // caller as they are instead of being wrapped. IOException becomes Network, and anything
        // else propagates unchanged.
        throw e
    } catch (e: IOException) {
        throw TapToPayError.Network(e.message ?: "Ungültige Antwort vom Server.")
    }

    private suspend fun createRemotePaymentIntent(amountCents: Int, clientRef: String?): String =
        try {
            val token = TapToPayContext.shared.token
            if (token.isNullOrEmpty()) throw TapToPayError.MissingLoginToken

            // The amount is in cents: 1250 is sent as "amount=1250".
            var body = "token=" + ttpURLEncode(token) + "&amount=" + amountCents
            val ref = clientRef
            if (!ref.isNullOrEmpty()) {
                body += "&client_ref=" + ttpURLEncode(ref)
                // The purpose field is only added when a non-empty reference is present.
                if (isWalletTopupReference(ref)) body += "&purpose=wallet_topup"
            }

            val req = Request.Builder()
                .url("https://api.merchant-backend.example/stripe/create_payment_intent.php")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .post(body.toRequestBody(formMediaType))
                .build()
            val result = withContext(Dispatchers.IO) {
                clientWithTimeout(30).newCall(req).execute().use { resp ->
                    Pair(resp.code, resp.body?.string() ?: "")
                }
            }
            val (code, text) = result
            val json = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
            when {
                code == 401 -> throw TapToPayError.Unauthorized
                // 409 is checked before the generic range, so it maps to CardNotReady instead of
                // Network.
                code == 409 -> throw TapToPayError.CardNotReady
                code !in 200..299 -> throw TapToPayError.Network(json.string("message") ?: "Serverfehler ($code).")
            }
            val secret = json.string("client_secret").orEmpty()
            // A 2xx response without a client_secret is still a failure.
            if (secret.isEmpty()) throw TapToPayError.Network("Kein client_secret erhalten.")
            secret
        } catch (e: TapToPayError) {
            throw e
        } catch (e: IOException) {
            throw TapToPayError.Network(e.message ?: "Ungültige Antwort vom Server.")
        }

    /**
     * callTimeout bounds the whole call, including reading the body.
     */
    private fun clientWithTimeout(seconds: Long): OkHttpClient =
        HttpClients.shared.newBuilder()
            .callTimeout(seconds, TimeUnit.SECONDS)
            .build()

    /**
     * Posts the login token to the connection-token endpoint and hands the
     * outcome to [completion] asynchronously.
     */
    private fun requestConnectionTokenPayload(completion: (Result<JSONObject>) -> Unit) {
        val ctx = TapToPayContext.shared
        // A missing token is sent as an empty value instead of failing here, so the server's
        // status code decides the outcome.
        val token = ctx.token ?: ""
        val endpoint = "https://api.merchant-backend.example/stripe/connection_token.php"
        val body = "token=" + ttpURLEncode(token)
        val req = Request.Builder()
            .url(endpoint)
            .header("Content-Type", "application/x-www-form-urlencoded")
            .post(body.toRequestBody(formMediaType))
            .build()
        // The completion runs on OkHttp's callback thread, not on the main scope.
        clientWithTimeout(20).newCall(req).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                completion(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                response.use { resp ->
                    val text = resp.body?.string() ?: ""
                    // On a 2xx response a body that isn't JSON still counts as failure, because
                    // the success branch needs both conditions.
                    val json = try { JSONObject(text) } catch (e: Exception) { null }
                    if (resp.isSuccessful && json != null) {
                        completion(Result.success(json))
                    } else {
                        completion(
                            Result.failure(IOException("Connection token request to $endpoint failed (${resp.code})."))
                        )
                    }
                }
            }
        })
    }

}
