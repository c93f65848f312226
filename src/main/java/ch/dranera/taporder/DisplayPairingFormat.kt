package ch.dranera.taporder

import ch.dranera.taporder.core.string
import org.json.JSONObject

/**
 * Reads the display pairing payload (version 2 or later), which carries the event ID,
 * the pairing UUID and the secret.
 */
object DisplayPairingFormat {
    /** @return `null` when not a valid display pairing payload (old version, missing event/pairing/secret). */
    fun read(obj: JSONObject): Triple<Int, String, String>? {
        // Payloads below version 2 are rejected before any other field is read.
        if (PairingCodeFormat.intValue(obj.opt("v")) < 2) return null
        // Surrounding whitespace is trimmed before the format checks.
        val pairing = obj.string("pairing")?.trim() ?: ""
        val secret = obj.string("secret")?.trim() ?: ""
        val event = PairingCodeFormat.intValue(obj.opt("event"))
        // The event ID must be positive, and all three checks must pass.
        if (!PairingCodeFormat.isUUID(pairing) || !PairingCodeFormat.isHex32(secret) || event <= 0) return null
        return Triple(event, pairing, secret)
    }
}
