/*
 * Reads loosely typed JSON values into Int, Double, Boolean, String or Date, and never throws on
 * bad input: null, JSONObject.NULL and unparseable values fall back to 0, 0.0, false or null.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.fmt2
import ch.dranera.taporder.core.parseISO8601

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/** Defensive JSON-Werte. */
object DepositJSON {
    /**
     * Doubles are truncated, so 3.9 gives 3. A string like "12.5" fails toIntOrNull and gives 0.
     */
    fun intVal(raw: Any?): Int = when (raw) {
        null, JSONObject.NULL -> 0
        is Int -> raw
        is Boolean -> if (raw) 1 else 0
        is Number -> raw.toInt()
        // Als Rand gelten nur Tab und Leerzeichen-Zeichen
        is String -> raw.trim { it == '\t' || Character.getType(it) == Character.SPACE_SEPARATOR.toInt() }
            .toIntOrNull() ?: 0
        else -> 0
    }

    /**
     * Any value that resolves to 0 or below gives null, so "0", "-1" and "abc" all count as
     * missing.
     */
    fun optId(raw: Any?): Int? = if (raw == null || raw == JSONObject.NULL) null else {
        val n = intVal(raw)
        if (n > 0) n else null
    }

    /**
     * "2,50" becomes 2.5. A string with both separators, like "1,234.5", turns into "1.234.5",
     * fails to parse and gives 0.0.
     */
    fun doubleVal(raw: Any?): Double = when (raw) {
        null, JSONObject.NULL -> 0.0
        is Double -> raw
        is Boolean -> if (raw) 1.0 else 0.0
        is Number -> raw.toDouble()
        // Dezimalkomma zulassen; als Rand gelten nur Tab und Leerzeichen-Zeichen
        is String -> raw.replace(",", ".")
            .trim { it == '\t' || Character.getType(it) == Character.SPACE_SEPARATOR.toInt() }
            .toDoubleOrNull() ?: 0.0
        else -> 0.0
    }

    /**
     * Numbers are compared as Long, not Int. A Long of 4294967296 truncates to 0 as Int but stays
     * true here. Strings are trimmed of all whitespace and compared case-insensitively.
     */
    fun boolVal(raw: Any?): Boolean = when (raw) {
        null, JSONObject.NULL -> false
        is Boolean -> raw
        is Int -> raw != 0
        is Number -> raw.toLong() != 0L
        is String -> when (raw.trim().lowercase()) {
            "1", "true", "yes", "on" -> true
            else -> false
        }
        else -> false
    }

    fun trimmedOrNil(raw: Any?): String? =
        (raw as? String)?.trim()?.takeIf { it.isNotEmpty() }

    /** ISO-8601, Fallback `yyyy-MM-dd HH:mm:ss`. */
    fun parseDate(raw: Any?): Date? {
        // A blank or non-string value gives null before either parser runs.
        val s = trimmedOrNil(raw) ?: return null
        parseISO8601(s)?.let { return it }
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale("de", "CH"))
        fmt.isLenient = false
        return try {
            val pos = java.text.ParsePosition(0)
            // With lenient parsing off, out-of-range fields fail. The index check rejects input
            // that has extra characters after the seconds, because parse would otherwise accept
            // the matching prefix.
            fmt.parse(s, pos)?.takeIf { pos.index == s.length }
        } catch (_: Exception) {
            null
        }
    }

    fun chf(value: Double): String = fmt2(value)
}
