/*
 * Posts the session token and order id as a URL-encoded form to the backend and reads a receipt
 * URL from the JSON reply. The input checks run before any network work. The blocking call runs on
 * the IO dispatcher. Every failure surfaces as a ReceiptError whose description is a user-facing
 * German text.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.HttpClients
import ch.dranera.taporder.core.string
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Fetches the link to the digital receipt of an order from the backend.
 */
object ReceiptLinkService {
    private const val ENDPOINT = "https://orders.example/api/receipt_link.php"

    private val HEX_DIGITS = "0123456789ABCDEF".toCharArray()

    sealed class ReceiptError(val errorDescription: String) : Exception(errorDescription) {
        object MissingToken : ReceiptError(
            "Kein Login – bitte neu anmelden, um Quittungen auszustellen.",
        )

        object MissingOrder : ReceiptError(
            "Zu dieser Bestellung gibt es keine Nummer – ohne sie lässt sich keine Quittung erstellen.",
        )

        object Unauthorized : ReceiptError(
            "Diese Bestellung gehört nicht zu diesem Event.",
        )

        data class Server(val serverMessage: String) : ReceiptError(serverMessage)
    }

    /**
     * Order id is checked before the token, so an order id of 0 with no token throws MissingOrder.
     */
    suspend fun fetchLink(orderId: Int): String {
        if (orderId <= 0) throw ReceiptError.MissingOrder
        val token = TapToPayContext.shared.token
        if (token.isNullOrEmpty()) throw ReceiptError.MissingToken

        // Only the token needs encoding, because the order id is a positive Int and holds digits
        // only.
        val body = "token=${urlEncoded(token)}&order_id=$orderId".toByteArray()
        val request = Request.Builder()
            .url(ENDPOINT)
            .header("Content-Type", "application/x-www-form-urlencoded")
            .post(body.toRequestBody("application/x-www-form-urlencoded".toMediaType()))
            .build()

        // Derives a client with 15-second timeouts for this call only, leaving the shared client's
        // settings unchanged.
        val client = HttpClients.shared.newBuilder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()

        val (status, text) = withContext(Dispatchers.IO) {
            client.newCall(request).execute().use { response ->
                response.code to (response.body?.string() ?: "")
            }
        }
        // A body that is not JSON becomes null, so the status checks and the generic error text
        // below still apply.
        val json = try {
            JSONObject(text)
        } catch (e: Exception) {
            null
        }
        // A 401 or 403 status wins over any url in the body.
        if (status == 401 || status == 403) throw ReceiptError.Unauthorized
        val url = json?.string("url")?.trim()
        // Accept the link even on a non-2xx response.
        if (!url.isNullOrEmpty()) return url
        // "message" is preferred over "error". If neither is present, the text carries the status,
        // e.g. "(Code 500)".
        val message = json?.string("message") ?: json?.string("error")
        throw ReceiptError.Server(
            if (message.isNullOrEmpty()) "Die Quittung konnte nicht erstellt werden (Code $status)." else message,
        )
    }

    // Percent-encodes every code point except letters, digits and "-._~" as
    // UTF-8 bytes with uppercase hex digits.
    private fun urlEncoded(value: String): String {
        val builder = StringBuilder(value.length * 3)
        var i = 0
        while (i < value.length) {
            val codePoint = value.codePointAt(i)
            val charCount = Character.charCount(codePoint)
            if (!Character.isLetterOrDigit(codePoint) && codePoint != '-'.code && codePoint != '.'.code &&
                codePoint != '_'.code && codePoint != '~'.code
            ) {
                // isLetterOrDigit is Unicode-wide, so letters such as "é" stay unencoded while "€"
                // becomes bytes E2 82 AC.
                val bytes = String(Character.toChars(codePoint)).toByteArray(Charsets.UTF_8)
                for (b in bytes) {
                    builder.append('%')
                    // The mask turns a signed byte into 0..255: 0xE2 is -30 as a Byte, becomes
                    // 226, and shifted right by 4 gives 14, which is 'E'.
                    builder.append(HEX_DIGITS[(b.toInt() and 0xff) shr 4])
                    builder.append(HEX_DIGITS[b.toInt() and 0xf])
                }
            } else {
                builder.appendCodePoint(codePoint)
            }
            // Steps over both chars of a surrogate pair, so a code point is never split.
            i += charCount
        }
        return builder.toString()
    }
}
