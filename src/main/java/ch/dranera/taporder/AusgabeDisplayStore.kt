/*
 * Persists one display configuration per event as a JSON string in the app's standard preferences.
 * load is the entry point. It parses the stored entry, fills in a missing status pairing id and
 * any secret that fails the hex check, and writes the result back. If nothing is stored or the
 * entry can't be read, it creates a new configuration and saves it. save replaces the entry for
 * that event.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.AppPrefs
import ch.dranera.taporder.core.bool
import ch.dranera.taporder.core.jsonOf
import ch.dranera.taporder.core.string
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

object AusgabeDisplayStore {
    /**
     * Mutable so that load can repair fields in place and return the same instance.
     */
    data class Config(
        var pairingId: String,
        var showReadyLocally: Boolean,
        var browserEnabled: Boolean,
        var statusPairingId: String? = null,
        var secret: String? = null,
        var statusSecret: String? = null,
        var statusBrowserEnabled: Boolean = false,
    ) {
        fun toJson(): JSONObject = jsonOf(
            "pairingId" to pairingId,
            "showReadyLocally" to showReadyLocally,
            "browserEnabled" to browserEnabled,
            "statusPairingId" to statusPairingId,
            "secret" to secret,
            "statusSecret" to statusSecret,
            "statusBrowserEnabled" to statusBrowserEnabled,
        )

        companion object {
            // Returns null without pairingId, which makes load replace the entry. Absent flags
            // default to showing ready orders locally, with both browser flags off.
            fun fromJson(json: JSONObject): Config? {
                val pairingId = json.string("pairingId") ?: return null
                return Config(
                    pairingId = pairingId,
                    showReadyLocally = if (json.has("showReadyLocally")) json.bool("showReadyLocally") else true,
                    browserEnabled = if (json.has("browserEnabled")) json.bool("browserEnabled") else false,
                    statusPairingId = json.string("statusPairingId"),
                    secret = json.string("secret"),
                    statusSecret = json.string("statusSecret"),
                    statusBrowserEnabled = if (json.has("statusBrowserEnabled")) json.bool("statusBrowserEnabled") else false,
                )
            }
        }
    }

    /**
     * One preferences entry per event id, so each event keeps its own pairings and secrets.
     */
    private fun key(eventId: Int) = "ausgabe_display_v1_$eventId"

    fun load(eventId: Int): Config {
        val raw = AppPrefs.standard.getString(key(eventId), null)
        if (raw != null) {
            // A parse exception and a null from fromJson both skip this block and fall through to
            // a fresh configuration.
            runCatching { Config.fromJson(JSONObject(raw)) }.getOrNull()?.let { loaded ->
                val repaired = loaded.apply {
                    var dirty = false
                    if (statusPairingId == null) {
                        statusPairingId = newUUIDString()
                        dirty = true
                    }
                    if (!PairingCodeFormat.isHex32(secret ?: "")) {
                        secret = PairingCodeFormat.randomHex16()
                        dirty = true
                    }
                    if (!PairingCodeFormat.isHex32(statusSecret ?: "")) {
                        statusSecret = PairingCodeFormat.randomHex16()
                        dirty = true
                    }
                    // Writes back only when a field changed, so an intact entry costs no write.
                    if (dirty) save(eventId, this)
                }
                return repaired
            }
        }
        val fresh = Config(
            pairingId = newUUIDString(),
            showReadyLocally = true,
            browserEnabled = false,
            statusPairingId = newUUIDString(),
            secret = PairingCodeFormat.randomHex16(),
            statusSecret = PairingCodeFormat.randomHex16(),
        )
        save(eventId, fresh)
        return fresh
    }

    fun save(eventId: Int, c: Config) {
        AppPrefs.standard.edit().putString(key(eventId), c.toJson().toString()).apply()
    }

    /**
     * Upper-cased with Locale.ROOT so the id doesn't depend on the device language.
     */
    private fun newUUIDString(): String = UUID.randomUUID().toString().uppercase(Locale.ROOT)
}
