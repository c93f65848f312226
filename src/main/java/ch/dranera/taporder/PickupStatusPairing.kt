/*
 * Decodes pickup status display pairing data from a scanned string and builds the code payload for
 * it. Parsing tries a pairing link first and falls back to a JSON object whose type must be
 * pickup_status_pair, so both forms yield the same event, pairing and secret.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.string
import org.json.JSONObject

/**
 * Pairing data for the pickup status display, decoded either from a
 * pairing link or from a JSON code payload.
 */
data class PickupStatusPairing(
    val event: Int,
    val pairing: String,
    val secret: String,
) {
    /**
     * The pairing string serves as the identity.
     */
    val id: String get() = pairing

    companion object {
        fun parse(raw: String): PickupStatusPairing? {
            PairingLink.parse(raw, "status.php")?.let { url ->
                return PickupStatusPairing(url.event, url.pairing, url.secret)
            }
            val json = try {
                JSONObject(raw)
            } catch (_: Exception) {
                return null
            }
            if (string(json, "type") != "pickup_status_pair") return null
            // Any missing or malformed field makes DisplayPairingFormat.read return null, which
            // rejects the whole payload.
            val (event, pairing, secret) = DisplayPairingFormat.read(json) ?: return null
            return PickupStatusPairing(event, pairing, secret)
        }

        fun codePayload(event: Int, pairing: String, secret: String): String {
            val dict = mapOf(
                "v" to 2,
                "type" to "pickup_status_pair",
                "event" to event,
                "pairing" to pairing,
                "secret" to secret,
            )
            // Falls back to the bare pairing string when JSON encoding returns null.
            return PairingCodePayload.json(dict) ?: pairing
        }
    }
}
