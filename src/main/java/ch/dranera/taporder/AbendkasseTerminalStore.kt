/*
 * Keeps one JSON string per event and station under the key built by key(). save serializes a
 * State with toJson, load parses it back with fromJson and rejects blank pairing IDs, and clear
 * removes the entry. load turns read and parse exceptions into null, so callers cannot tell
 * corrupt data from a missing entry. Writes go through SharedPreferences apply, which stores the
 * change asynchronously.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.AppPrefs
import ch.dranera.taporder.core.bool
import ch.dranera.taporder.core.double_
import ch.dranera.taporder.core.int_
import ch.dranera.taporder.core.jsonOf
import ch.dranera.taporder.core.string
import org.json.JSONObject

/**
 * Persistiert pro Event (und Station) den gepairten Bediengerät-Zustand der
 * Abendkassen-Erfassung (Pairing-ID + Geräte-Einstellungen) in den SharedPreferences.
 *
 * [State.fromJson]: pairingId ist Pflicht, alles andere hat feste Defaults.
 */
object AbendkasseTerminalStore {

    data class State(
        var pairingId: String,
        var brightness: Double = 0.8,
        var autoDim: Int = 30,
        var theme: String = "system",
        var lockTerminal: Boolean = false,
        var multiTerminal: Boolean = false
    ) {
        fun toJson(): JSONObject = jsonOf(
            "pairingId" to pairingId,
            "brightness" to brightness,
            "autoDim" to autoDim,
            "theme" to theme,
            "lockTerminal" to lockTerminal,
            "multiTerminal" to multiTerminal
        )

        companion object {
            fun fromJson(json: JSONObject): State? {
                val pairingId = json.string("pairingId") ?: return null
                return State(
                    pairingId,
                    json.double_("brightness") ?: 0.8,
                    json.int_("autoDim") ?: 30,
                    json.string("theme") ?: "system",
                    if (json.has("lockTerminal")) json.bool("lockTerminal") else false,
                    if (json.has("multiTerminal")) json.bool("multiTerminal") else false
                )
            }
        }
    }

    /**
     * For example, event 42 with the default station gives "abendkasse_terminal_v1_42". Another
     * station for the same event gets its own key.
     */
    fun key(eventId: Int, station: String = "abendkasse"): String =
        "${station}_terminal_v1_$eventId"

    fun load(eventId: Int, station: String = "abendkasse"): State? {
        val raw = try {
            AppPrefs.standard.getString(key(eventId, station), null)
        } catch (e: Exception) {
            null
        } ?: return null
        val state = try {
            State.fromJson(JSONObject(raw))
        } catch (e: Exception) {
            null
        } ?: return null
        // fromJson accepts a pairing ID made only of whitespace, such as "  ". This check treats
        // that record as unpaired.
        if (state.pairingId.trim().isEmpty()) return null
        return state
    }

    fun save(state: State, eventId: Int, station: String = "abendkasse") {
        // If serialization throws, save returns without writing, and any previously stored value
        // stays in place.
        val json = try {
            state.toJson().toString()
        } catch (e: Exception) {
            return
        }
        AppPrefs.standard.edit().putString(key(eventId, station), json).apply()
    }

    fun clear(eventId: Int, station: String = "abendkasse") {
        AppPrefs.standard.edit().remove(key(eventId, station)).apply()
    }
}
