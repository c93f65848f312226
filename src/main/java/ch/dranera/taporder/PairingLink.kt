package ch.dranera.taporder

import android.net.Uri
import org.json.JSONObject

/** Pairing data read from a display pairing link. */
data class PairingLinkData(val event: Int, val pairing: String, val secret: String)

/**
 * Pairing links of the form `https://<host>/<page>?e=<event>&p=<pairing UUID>&s=<hex32 secret>`
 * (page e.g. "ausgabe.php" or "status.php"). The same checks as for the JSON code apply:
 * event > 0, a UUID as pairing and 32 hex digits as secret.
 */
object PairingLink {
    fun parse(raw: String, page: String): PairingLinkData? {
        val uri = try { Uri.parse(raw.trim()) } catch (_: Exception) { return null }
        if (uri.scheme != "https" && uri.scheme != "http") return null
        if (uri.lastPathSegment != page) return null
        val pairing = uri.getQueryParameter("p")?.trim().orEmpty()
        val secret = uri.getQueryParameter("s")?.trim().orEmpty()
        val event = PairingCodeFormat.intValue(uri.getQueryParameter("e"))
        if (!PairingCodeFormat.isUUID(pairing) || !PairingCodeFormat.isHex32(secret) || event <= 0) return null
        return PairingLinkData(event, pairing, secret)
    }
}

/** The JSON text shown as pairing code; null when the values cannot be encoded. */
object PairingCodePayload {
    fun json(values: Map<String, Any>): String? = try {
        JSONObject(values).toString()
    } catch (_: Exception) {
        null
    }
}
