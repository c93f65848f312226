/*
 * Persists the latest bar session as one JSON string under a single preferences key. save
 * serializes a Session with toJson and stores the text, load parses it back through
 * Session.fromJson, and clear removes the key. Read, parse and serialization failures are
 * swallowed: load then returns null and save writes nothing, so callers get either a complete
 * session or none.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.AppPrefs
import ch.dranera.taporder.core.bool
import ch.dranera.taporder.core.double_
import ch.dranera.taporder.core.int_
import ch.dranera.taporder.core.jsonOf
import ch.dranera.taporder.core.string
import org.json.JSONObject

/** Speichert die letzte Bar-Sitzung in den App-Einstellungen. */
object BarSessionStore {
    data class Session(
        var eventId: Int,
        var pairingId: String,
        var cardEnabled: Boolean,
        var brightness: Double,
        var autoDim: Int,
        var theme: String,
        var station: String? = null,
        var lockTerminal: Boolean = false,
        var multiTerminal: Boolean = false,
    ) {
        companion object {
            /**
             * Returns null unless eventId, pairingId, brightness, autoDim, theme and cardEnabled
             * are all present; station, lockTerminal and multiTerminal are optional, and the two
             * flags default to false.
             */
            fun fromJson(json: JSONObject): Session? {
                val eventId = json.int_("eventId") ?: return null
                val pairingId = json.string("pairingId") ?: return null
                val brightness = json.double_("brightness") ?: return null
                val autoDim = json.int_("autoDim") ?: return null
                val theme = json.string("theme") ?: return null
                // cardEnabled is read through bool, whose result goes straight into a non-null
                // Boolean, so a missing key can only be rejected by this presence check.
                if (!json.has("cardEnabled")) return null
                return Session(
                    eventId = eventId,
                    pairingId = pairingId,
                    cardEnabled = json.bool("cardEnabled"),
                    brightness = brightness,
                    autoDim = autoDim,
                    theme = theme,
                    station = json.string("station"),
                    lockTerminal = if (json.has("lockTerminal")) json.bool("lockTerminal") else false,
                    multiTerminal = if (json.has("multiTerminal")) json.bool("multiTerminal") else false,
                )
            }
        }

        fun toJson(): JSONObject = jsonOf(
            "eventId" to eventId,
            "pairingId" to pairingId,
            "cardEnabled" to cardEnabled,
            "brightness" to brightness,
            "autoDim" to autoDim,
            "theme" to theme,
            "station" to station,
            "lockTerminal" to lockTerminal,
            "multiTerminal" to multiTerminal,
        )
    }

    /**
     * Shared by load, save and clear; changing it makes load return null for sessions saved under
     * the old key.
     */
    private const val key = "bar_session_v1"

    fun load(): Session? {
        val text = try {
            AppPrefs.standard.getString(key, null)
        } catch (_: Exception) {
            null
        } ?: return null
        return try {
            Session.fromJson(JSONObject(text))
        } catch (_: Exception) {
            null
        }
    }

    fun save(s: Session) {
        // If serialization throws, the previously stored session stays untouched.
        val text = try { s.toJson().toString() } catch (_: Exception) { return }
        AppPrefs.standard.edit().putString(key, text).apply()
    }

    fun clear() {
        AppPrefs.standard.edit().remove(key).apply()
    }
}
