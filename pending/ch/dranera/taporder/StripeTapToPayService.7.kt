package ch.dranera.taporder

import ch.dranera.taporder.core.anyList
import ch.dranera.taporder.core.array
import ch.dranera.taporder.core.jsonArrayOf
import ch.dranera.taporder.core.value
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider
import com.stripe.stripeterminal.external.callable.DiscoveryListener
import com.stripe.stripeterminal.external.callable.OfflineListener
import com.stripe.stripeterminal.external.callable.TapToPayReaderListener
import com.stripe.stripeterminal.external.callable.TerminalListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException

class StripeTapToPayService :
    ConnectionTokenProvider, DiscoveryListener, TapToPayReaderListener, TerminalListener, OfflineListener {

    companion object {
        private val formMediaType = "application/x-www-form-urlencoded; charset=utf-8".toMediaType()
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private suspend fun postFormRaw(url: String, body: String, timeout: Long): Pair<Int, JSONObject> {
        val req = Request.Builder()
            .url(url)
            .header("Content-Type", "application/x-www-form-urlencoded")
            .post(body.toRequestBody(formMediaType))
            .build()

        return try {
            val response = withContext(Dispatchers.IO) {
                clientWithTimeout(timeout).newCall(req).execute().use { resp ->
                    Pair(resp.code, resp.body?.string().orEmpty())
                }
            }
            // An unparseable or empty body becomes an empty object, so the outcome then depends
            // only on the status code.
            val json = try {
                JSONObject(response.second)
            } catch (_: Exception) {
                JSONObject()
            }
            Pair(response.first, json)
        } catch (e: IOException) {
            // Only I/O failures are wrapped; the caller catches everything else as well.
            throw TapToPayError.Network(e.message ?: "Ungültige Antwort vom Server.")
        }
    }

    suspend fun refundDeposit(
        orderId: Int,
        lines: List<DepositReturnLine>,
        clientRef: String,
    ): DepositRefundOutcome {
        val token = TapToPayContext.shared.token
        // Without a token no request is sent.
        if (token.isNullOrEmpty()) {
            return DepositRefundOutcome.Failed("missing_token", DepositLabel.errorText("missing_token"))
        }
        // Lines with zero or negative quantity are dropped; if none remain, the request is
        // rejected.
        val cleanLines = lines.filter { it.quantity > 0 }
        val cleanRef = clientRef.trim().depositPrefix(64)
        val encodedLines = try {
            jsonArrayOf(DepositReturnLine.payload(cleanLines)).toString()
        } catch (_: Exception) {
            null
        }
        // Between 1 and 20 valid lines are allowed, and an encoding failure also counts as
        // invalid.
        if (orderId <= 0 || cleanLines.isEmpty() || cleanLines.size > 20 ||
            cleanLines.any { !it.isValid() } || cleanRef.isEmpty() || encodedLines == null
        ) {
            return DepositRefundOutcome.Failed(
                "invalid_request",
                DepositLabel.errorText("invalid_request"),
            )
        }

        var body = "token=${token.ttpURLEncode()}&order_id=$orderId" +
            "&lines=${encodedLines.ttpURLEncode()}&client_ref=${cleanRef.ttpURLEncode()}"
        val identity = SaleIdentityContext.shared.identity
        // The sale identity's user name takes precedence; the login name is used only when it is
        // null.
        identity.userName?.let { name ->
            val value = name.depositPrefix(150)
            body += "&by_name=${value.ttpURLEncode()}"
        } ?: TapToPayContext.shared.loginName?.let { person ->
            // Only tabs and space separators are trimmed from the login name.
            val value = "${person.firstName} ${person.lastName}"
                .trim { it == '\t' || Character.getType(it) == Character.SPACE_SEPARATOR.toInt() }
            if (value.isNotEmpty()) body += "&by_name=${value.depositPrefix(150).ttpURLEncode()}"
        }
        identity.accountKey?.let { key ->
            body += "&account_key=${key.depositPrefix(64).ttpURLEncode()}"
        }

        val response = try {
            postFormRaw(
                url = "https://shop-backend.example/stripe/deposit_refund.php",
                body = body,
                timeout = 60,
            )
        } catch (error: Exception) {
            return cancellationOrNetwork(error)
        }
        val (statusCode, json) = response
        return try {
            // Success needs both a JSON "ok" of literal true and a 2xx status; a missing or
            // non-boolean "ok" counts as failure even on 200.
            if ((json.value("ok") as? Boolean) != true || statusCode < 200 || statusCode > 299) {
                // A non-blank server "error" code wins; the HTTP status only supplies a code when
                // the body has none, e.g. 429 with an empty body gives "too_many_requests".
                val code = (json.value("error") as? String).orEmpty().trim().lowercase().ifEmpty {
                    when (statusCode) {
                        401 -> "unauthorized"
                        409 -> "card_not_ready"
                        429 -> "too_many_requests"
                        in 500..599 -> "server_error"
                        else -> "stripe_error"
                    }
                }
                // This code gets its own outcome because the card cannot be refunded at all, so
                // the deposit must be paid back another way.
                return if (code == "no_payment_reference") {
                    DepositRefundOutcome.NoPaymentReference(
                        "Für diese Karte ist keine Zahlungsreferenz hinterlegt – Depot " +
                            "bar, auf Wertkarte oder als Gutschein zurückgeben.",
                    )
                } else {
                    // Local text for known codes comes first, then the server's non-blank message,
                    // then the generic text for the code.
                    DepositRefundOutcome.Failed(
                        code,
                        DepositLabel.knownErrorText(code)
                            ?: (json.value("message") as? String)?.trim()?.nonEmpty()
                            ?: DepositLabel.errorText(code),
                    )
                }
            }

            val ids = json.array("refund_ids").anyList()
                .mapNotNull { it as? String }
                .filter { it.isNotEmpty() }
            val depositReturnIds = json.array("deposit_return_ids").anyList()
                .map { DepositJSON.intVal(it) }
                .filter { it > 0 }
            // A missing status means "succeeded"; an empty status is also treated as success
            // below.
            val depositReturnStatus = (json.value("status") as? String)?.trim()?.lowercase()
                ?: "succeeded"
            // Any status other than succeeded, pending or failed leaves the refund uncertain.
            when (depositReturnStatus) {
                "succeeded", "pending", "" -> DepositRefundOutcome.Success(
                    refundIds = ids,
                    amount = maxOf(0.0, DepositJSON.doubleVal(json.value("amount"))),
                    status = if (depositReturnStatus.isEmpty()) "succeeded" else depositReturnStatus,
                    depositReturnIds = depositReturnIds,
                )
                "failed" -> DepositRefundOutcome.Failed("stripe_error", DepositLabel.errorText("stripe_error"))
                else -> DepositRefundOutcome.Failed(
                    "refund_status_$depositReturnStatus",
                    DepositLabel.cardRefundUncertainMessage(depositReturnStatus),
                )
            }
        } catch (error: Exception) {
            cancellationOrNetwork(error)
        }
    }

    /**
     * Cancellation is reported separately from network failure.
     */
    private fun cancellationOrNetwork(error: Throwable): DepositRefundOutcome =
        if (isCancellationError(error)) {
            DepositRefundOutcome.Failed("cancelled", DepositLabel.errorText("cancelled"))
        } else {
            DepositRefundOutcome.Failed("network", DepositLabel.errorText("network"))
        }

}
