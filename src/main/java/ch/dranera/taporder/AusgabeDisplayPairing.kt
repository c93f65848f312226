/*
 * Turns a scanned pairing code into the event, pairing and secret that a dispatch display connects
 * with, and builds the code content shown for scanning. A pairing link is tried first, then a JSON
 * object of the matching type, and anything else yields null.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.string
import org.json.JSONObject

data class AusgabeDisplayPairing(val event: Int, val pairing: String, val secret: String) {
    val id: String get() = pairing

    companion object {
        fun parse(raw: String): AusgabeDisplayPairing? {
            PairingLink.parse(raw, "ausgabe.php")?.let {
                return AusgabeDisplayPairing(it.event, it.pairing, it.secret)
            }
            val root = runCatching { JSONObject(raw) }.getOrNull() ?: return null
            if (root.string("type") != "ausgabe_display_pair") return null
            val (ev, id, sec) = DisplayPairingFormat.read(root) ?: return null
            return AusgabeDisplayPairing(ev, id, sec)
        }

        /**
         * Falls back to the bare pairing string when no JSON text is produced.
         */
        fun codePayload(event: Int, pairing: String, secret: String): String =
            PairingCodePayload.json(
                mapOf(
                    "v" to 2,
                    "type" to "ausgabe_display_pair",
                    "event" to event,
                    "pairing" to pairing,
                    "secret" to secret,
                ),
            ) ?: pairing
    }
}
