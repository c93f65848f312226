package ch.dranera.taporder

import ch.dranera.taporder.core.string
import org.json.JSONObject

/** Pairing-Code eines Bar-Terminals (QR-Typ 'bar_terminal_pair'). */
data class BarTerminalPairing(
    val pairingToken: String,
    val event: Int,
    val pairing: String,
    val cardRequired: Boolean = false,
) {

    /** Identitaet (= pairing). */
    val id: String get() = pairing

    companion object {

        /**
         * Parst ein rohes QR-Payload vom Typ bar_terminal_pair; null bei ungueltigem JSON oder anderem Typ.
         */
        fun parse(raw: String): BarTerminalPairing? {
            // Any parse failure, including a payload that is not a JSON object, returns null
            // instead of throwing.
            val obj = try { JSONObject(raw) } catch (e: Exception) { return null }
            if (obj.string("type") != "bar_terminal_pair") return null
            return parse(obj)
        }

        /** Liest ein bereits geparstes JSON-Objekt. */
        fun parse(obj: JSONObject): BarTerminalPairing? {
            // Nur v2 ohne altes 'token' wird akzeptiert.
            if (PairingCodeFormat.intValue(obj.opt("v")) < 2 || obj.has("token")) return null
            // Missing fields become empty strings and surrounding whitespace is dropped before the
            // format checks below.
            val pairing = obj.string("pairing")?.trim().orEmpty()
            val pairingToken = obj.string("pt")?.trim().orEmpty()
            val event = PairingCodeFormat.intValue(obj.opt("event"))
            // All three checks must pass. An event of zero or less is rejected as well.
            if (!PairingCodeFormat.isUUID(pairing) || !PairingCodeFormat.isHex32(pairingToken) || event <= 0) return null
            // An absent card_required defaults to false.
            val cardRequired = obj.optBoolean("card_required", false)
            return BarTerminalPairing(pairingToken, event, pairing, cardRequired)
        }

        /**
         * Erkennt, ob ein rohes QR-Payload einer bekannten Pairing-Art entspricht
         * (bar_terminal_pair, ausgabe_display_pair, pickup_status_pair, wertkarte).
         */
        fun looksLikePairingCode(raw: String): Boolean {
            val obj = try { JSONObject(raw) } catch (e: Exception) { return false }
            val type = obj.string("type") ?: return false
            // Only the type field is checked. A true result does not mean parse() succeeds, and
            // only bar_terminal_pair is parsed here.
            return type == "bar_terminal_pair" || type == "ausgabe_display_pair"
                || type == "pickup_status_pair" || type == "wertkarte"
        }
    }
}
