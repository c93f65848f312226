package ch.dranera.taporder

import ch.dranera.taporder.core.AppPrefs
import ch.dranera.taporder.core.double_
import ch.dranera.taporder.core.string
import org.json.JSONObject
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToLong

/**
 * Manages the "recent login" credential cache.
 *
 * When a login succeeds, the token + display name + role are persisted in
 * [AppPrefs.secure] so the caller can read them back later and skip the login screen.
 *
 * A session-pause marker ([markSessionEnded] / [markSessionResumed]) caps the
 * reconnect window to [validityDuration] seconds *from the moment the session was
 * marked ended*, not from when the token was first saved.
 */
object RecentLoginStore {

    const val service = "ch.dranera.app.recentlogin"
    const val account = "last-login"
    /**
     * Forms the single preference key holding the whole entry as JSON, e.g.
     * "ch.dranera.app.recentlogin/last-login".
     */
    const val prefKey = "$service/$account"

    /** 30-minute reconnect window. */
    const val validityDuration: Double = 30 * 60.0

    data class Entry(
        val token: String,
        val displayName: String,
        val role: String,
        val firstName: String?,
        val lastName: String?,
        val savedAt: Date,
        /** Set when the session was marked ended. Null = not ended. */
        val endedAt: Date?,
    ) {
        /**
         * Measured from endedAt, not savedAt; stays 0 while the session is not ended, so an
         * unended entry never ages.
         */
        val age: Double
            get() = endedAt?.let { (System.currentTimeMillis() - it.time) / 1000.0 } ?: 0.0

        /**
         * The window is half-open: exactly 1800 s is already expired, and a negative age (clock
         * moved back) also counts as invalid.
         */
        val isValid: Boolean
            get() = if (endedAt == null) true else age in 0.0..<validityDuration

        val remainingSeconds: Int
            get() {
                if (endedAt == null) return 30 * 60
                // Rounds and clamps at 0, e.g. age 100.4 gives 1699.6, which rounds to 1700, and
                // age 1799.6 gives 0.
                return max(0, (validityDuration - age).roundToLong().toInt())
            }

        val remainingLabel: String
            get() {
                val secs = remainingSeconds
                // For example, 1700 s gives "28:20"; Locale.US keeps the digits ASCII.
                val m = secs / 60; val s = secs % 60
                return "%d:%02d".format(Locale.US, m, s)
            }

        val remainingMinutes: Int
            get() {
                if (endedAt == null) return 30
                val remainingSeconds = validityDuration - age
                if (remainingSeconds <= 0) return 0
                // Rounds up with a floor of 1, so 30 s left shows as 1 minute while
                // remainingSeconds shows 30.
                return max(1, ceil(remainingSeconds / 60.0).toInt())
            }
    }

    /** Persist the last successful login for later silent restore. */
    fun save(token: String, displayName: String, role: String, firstName: String?, lastName: String?) {
        val trimmed = token.trim()
        // A blank token is never stored, and any existing entry is left as it was.
        if (trimmed.isEmpty()) return
        val payload = JSONObject().apply {
            put("token", trimmed)
            put("display_name", displayName)
            put("role", role)
            // Timestamps are epoch seconds as doubles; load multiplies by 1000 back to
            // milliseconds.
            put("saved_at", System.currentTimeMillis() / 1000.0)
            if (!firstName.isNullOrEmpty()) put("first_name", firstName)
            if (!lastName.isNullOrEmpty()) put("last_name", lastName)
        }
        store(payload)
    }

    /** Cap the reconnect window starting now (idempotent until resumed/cleared). */
    fun markSessionEnded() {
        val obj = loadRaw() ?: return
        // An existing ended_at is kept, so repeated calls never push the deadline later.
        if (obj.has("ended_at") && !obj.isNull("ended_at")) return // already ended — don't extend
        obj.put("ended_at", System.currentTimeMillis() / 1000.0)
        store(obj)
    }

    /** Restart the reconnect window now, keeping the stored token.
     *  No-op if there's no stored login. */
    fun markSessionEndedNow() {
        val obj = loadRaw() ?: return
        // Unlike markSessionEnded, this always overwrites ended_at, restarting the full window.
        obj.put("ended_at", System.currentTimeMillis() / 1000.0)
        store(obj)
    }

    /** Clear the session-ended marker. */
    fun markSessionResumed() {
        val obj = loadRaw() ?: return
        if (obj.has("ended_at") && !obj.isNull("ended_at")) {
            obj.remove("ended_at")
            store(obj)
        }
    }

    /** Read the last saved login if it is still within [validityDuration]; an expired one is cleared. */
    fun load(): Entry? {
        val obj = loadRaw() ?: return null
        val token = obj.string("token") ?: return null
        // A missing token or saved_at yields null without clearing the stored entry.
        val savedAtTs = obj.double_("saved_at") ?: return null
        val entry = Entry(
            token = token,
            displayName = obj.string("display_name") ?: "",
            role  = obj.string("role") ?: "",
            firstName = obj.string("first_name"),
            lastName  = obj.string("last_name"),
            savedAt   = Date((savedAtTs * 1000).toLong()),
            endedAt   = obj.double_("ended_at")?.let { Date((it * 1000).toLong()) },
        )
        // An expired entry is deleted here, so a later markSessionResumed finds nothing to resume.
        if (!entry.isValid) { clear(); return null }
        return entry
    }

    fun clear() {
        runCatching { AppPrefs.secure.edit().remove(prefKey).apply() }
    }

    // ── Raw storage ────────────────────────────────────────────────────────

    internal fun loadRaw(): JSONObject? {
        // Read failures and unparsable JSON both count as no stored login.
        val raw = runCatching { AppPrefs.secure.getString(prefKey, null) }.getOrNull()
            ?: return null
        return runCatching { JSONObject(raw) }.getOrNull()
    }

    internal fun store(payload: JSONObject) {
        val raw = payload.toString()
        // Write failures are swallowed; callers get no signal that nothing was persisted.
        runCatching {
            AppPrefs.secure.edit()
                .remove(prefKey)
                .putString(prefKey, raw)
                .apply()
        }
    }

}
