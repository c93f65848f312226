/*
 * Reports the card payment behind a wallet top-up to the card-reference endpoint as a form post.
 * The payment is either tied to a transaction id or marked as orphan. A 200 with ok true or any
 * answer below 500 ends the attempts, while 5xx answers and thrown errors move on to the next
 * delay. Every outcome is only logged.
 */
package ch.dranera.taporder

import android.util.Log
import ch.dranera.taporder.core.string
import ch.dranera.taporder.core.value
import kotlinx.coroutines.delay

internal suspend fun reportWalletTopupCardRef(
    service: StripeTapToPayService,
    token: String,
    orphan: Boolean,
    txId: Int?,
    clientRef: String,
    paymentIntentId: String
) {
    var body = "token=${ttpURLEncode(token)}"
    body += "&ref_type=" + if (orphan) "wallet_topup_orphan" else "wallet_topup"
    // ref_id is sent only for a positive id, so an orphan report without txId carries just
    // client_ref.
    if (txId != null && txId > 0) {
        body += "&ref_id=$txId"
    }
    body += "&client_ref=${ttpURLEncode(clientRef.take(120))}"
    body += "&payment_intent_id=${ttpURLEncode(paymentIntentId)}"

    // Up to four attempts, waiting 0, 2, 5 and 10 seconds before each. The last one starts at
    // least 17 seconds after the first.
    val delaysMillis = listOf(0L, 2_000L, 5_000L, 10_000L)
    for (delayMs in delaysMillis) {
        if (delayMs > 0) delay(delayMs)
        try {
            val (statusCode, json) = service.postCardRef(body)
            val root = json
            val cardOk = (root.value("ok") as? Boolean) == true
            if (statusCode == 200 && cardOk) {
                val ref = txId?.toString() ?: clientRef
                Log.i(
                    "StripeTerminal",
                    "[CardRef] Wertkarten-Aufladung $ref${if (orphan) " (ohne Buchung)" else ""}: gemeldet."
                )
                return
            }
            val error = root.string("error") ?: "http_$statusCode"
            // Answers below 500 are final, including a 200 without ok true; their error text falls
            // back to "http_<code>", for example "http_404".
            if (statusCode < 500) {
                Log.i(
                    "StripeTerminal",
                    "[CardRef] Wertkarten-Aufladung $clientRef: nicht gemeldet ($error)."
                )
                return
            }
        } catch (_: Exception) {
            // Fehler: naechster Versuch
        }
    }
    Log.i(
        "StripeTerminal",
        "[CardRef] Wertkarten-Aufladung $clientRef: keine Antwort nach mehreren Versuchen."
    )
}
