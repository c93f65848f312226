/*
 * Holds one configurable app hint and builds it from JSON. parse starts from a copy of the given
 * defaults and overrides only keys that are present and valid, so missing or rejected keys keep
 * their default. The mode flags combine enabled with mode. resolvedText falls back to a caller's
 * default text, then fill substitutes {key} placeholders.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.dict
import ch.dranera.taporder.core.value
import org.json.JSONArray
import org.json.JSONObject

data class AppHint(
    val enabled: Boolean = false,
    val mode: Mode = Mode.off,
    val text: String = "",
    /** Rollen, die den Hinweis bekommen (kleingeschrieben, Leerraum vereinheitlicht). */
    val roles: List<String> = emptyList(),
    /** Betrags-Grenze. */
    val amount: Double? = null,
    /** Bestands-Grenze. */
    val threshold: Int? = null,
    /** Text je Rolle. */
    val textsByRole: Map<String, String> = emptyMap(),
) {
    enum class Mode(val rawValue: String) {
        off("off"), hint("hint"), confirm("confirm");
        companion object {
            /**
             * Matches exactly; parse lowercases the raw value first and maps an unknown value to
             * off.
             */
            fun fromRaw(raw: String): Mode? = entries.firstOrNull { it.rawValue == raw }
        }
    }

    val isHint: Boolean get() = enabled && mode == Mode.hint
    val isConfirm: Boolean get() = enabled && mode == Mode.confirm
    /**
     * With enabled false, all three flags are false whatever mode holds.
     */
    val isActive: Boolean get() = enabled && mode != Mode.off

    /** Eigener Text (getrimmt), sonst [default]. */
    fun resolvedText(default: String): String =
        text.trim().ifEmpty { default }

    /** Wie [resolvedText], mit ersetzten {platzhaltern}. */
    fun resolvedText(default: String, filling: Map<String, String>): String =
        fill(resolvedText(default), filling)

    companion object {
        /** Ersetzt {platzhalter} im Text. */
        fun fill(text: String, values: Map<String, String>): String {
            var s = text
            // Example: "Nur noch {n}x" with n=3 becomes "Nur noch 3x"; keys are applied in map
            // iteration order.
            for ((k, v) in values) s = s.replace("{$k}", v)
            return s
        }

        fun parse(raw: Any?, defaults: AppHint = AppHint()): AppHint {
            // A non-JSONObject value, including null, yields the defaults unchanged.
            val obj = raw as? JSONObject ?: return defaults.copy()
            var hint = defaults.copy()

            if (obj.has("enabled"))
                hint = hint.copy(enabled = BonJSON.boolVal(obj.value("enabled")))

            val rawMode = BonJSON.trimmedOrNil(obj.value("mode"))
            if (rawMode != null) {
                // An unrecognised mode becomes off rather than keeping the default mode.
                hint = hint.copy(mode = Mode.fromRaw(rawMode.lowercase()) ?: Mode.off)
            }

            // enabled=false erzwingt mode=off.
            if (!hint.enabled) hint = hint.copy(enabled = false, mode = Mode.off)

            (obj.value("text") as? String)?.let { hint = hint.copy(text = it.trim()) }

            (obj.value("roles") as? JSONArray)?.let { arr ->
                val roles = mutableListOf<String>()
                for (i in 0 until arr.length()) {
                    val s = arr.opt(i) as? String ?: continue
                    // Example: "  Service   Lead " becomes "service lead". Non-string entries are
                    // skipped, and the parsed list replaces the default even when empty.
                    val clean = s.trim().lowercase().replace(Regex("\\s+"), " ")
                    if (clean.isNotEmpty()) roles.add(clean)
                }
                hint = hint.copy(roles = roles)
            }

            // Negative amounts and thresholds below 1 are ignored and keep the default.
            if (obj.has("amount")) {
                BonJSON.optDouble(obj.value("amount"))?.let { a ->
                    if (a >= 0) hint = hint.copy(amount = a)
                }
            }
            if (obj.has("threshold")) {
                BonJSON.optInt(obj.value("threshold"))?.let { n ->
                    if (n >= 1) hint = hint.copy(threshold = n)
                }
            }

            // Role keys stay as given, unlike roles, which are lowercased. Blank texts are
            // dropped.
            obj.dict("texts_by_role")?.let { map ->
                val texts = mutableMapOf<String, String>()
                for (k in map.keys()) {
                    val v = map.value(k) as? String ?: continue
                    val trimmed = v.trim()
                    if (trimmed.isNotEmpty()) texts[k] = trimmed
                }
                hint = hint.copy(textsByRole = texts)
            }

            return hint
        }
    }
}
