/*
 * Posts an order's payment intent to the card-reference endpoint and logs the last four digits of
 * the saved card. It makes up to five attempts: the first runs immediately and the others follow
 * increasing delays.
 */
package ch.dranera.taporder

import android.util.Log

import ch.dranera.taporder.core.string
import ch.dranera.taporder.core.value

import kotlinx.coroutines.delay

import org.json.JSONObject

/** Meldet die Kartenreferenz einer Bestellung; mehrere Versuche mit Backoff. */
internal suspend fun StripeTapToPayService.reportCardReference(
    token: String,
    orderId: Int,
    paymentIntentId: String,
    reference: String?,
) {
    val bodyStr =
        "token=${ttpURLEncode(token)}&order_id=$orderId&payment_intent_id=${ttpURLEncode(paymentIntentId)}"
    // The waits add up, so the last attempt starts about 20.5 seconds after the first (1.5 + 3 + 6
    // + 10).
    for (delayMs in listOf(0L, 1_500L, 3_000L, 6_000L, 10_000L)) {
        if (delayMs > 0L) delay(delayMs)
        try {
            val (code, responseJson) = postCardRef(bodyStr)
            if (code == 200 && (responseJson.value("ok") as? Boolean) == true) {
                val last4 = CardLookupParsing.trimmedOrNil(responseJson.value("last4")) ?: "????"
                Log.i(
                    "StripeTerminal",
                    "[CardRef] Bestellung $orderId (${reference ?: "-"}): Karte •••• $last4 gespeichert.",
                )
                return
            }
            // Without an error field, the HTTP status stands in; for example, http_404 stops at
            // once. A not_card error, any 5xx response or a thrown exception moves on to the next
            // attempt.
            val err = responseJson.string("error") ?: "http_$code"
            // "not_card" and server errors are retried
            if (err != "not_card" && code < 500) {
                Log.i("StripeTerminal", "[CardRef] Bestellung $orderId: keine Kartenkennung ($err).")
                return
            }
        } catch (_: Exception) {
            // next attempt
        }
    }
    Log.i("StripeTerminal", "[CardRef] Bestellung $orderId: Kartenkennung nicht gespeichert (keine Antwort nach mehreren Versuchen).")
}
