package ch.dranera.taporder

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * A browser pairing link of a display, `https://<host>/<page>?p=<pairingId>&s=<secret>`, as the
 * host's settings screens show it (page `ausgabe.php` or `status.php`).
 */
data class PairingLink(val event: Int, val pairing: String, val secret: String) {
    companion object {
        /**
         * Reads [raw] as such a link for [page]; null for any other text. The link names no event,
         * so [event] is 0.
         */
        fun parse(raw: String, page: String): PairingLink? {
            val url = raw.trim().toHttpUrlOrNull() ?: return null
            if (url.pathSegments.lastOrNull() != page) return null
            val pairing = url.queryParameter("p")?.trim().orEmpty()
            val secret = url.queryParameter("s")?.trim().orEmpty()
            if (!PairingCodeFormat.isUUID(pairing) || !PairingCodeFormat.isHex32(secret)) return null
            return PairingLink(0, pairing, secret)
        }
    }
}
