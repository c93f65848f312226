package ch.dranera.taporder

import org.json.JSONObject

/** Builds the JSON text that a pairing code (Aztec/QR) carries. */
object PairingCodePayload {
    /** The map as a JSON object text, or null if it cannot be encoded. */
    fun json(fields: Map<String, Any?>): String? =
        runCatching { JSONObject(fields).toString() }.getOrNull()
}
