package ch.dranera.taporder

import ch.dranera.taporder.core.fmt2
import org.json.JSONObject

/**
 * Kleine JSON-Helfer, die Zahlen, Booleans und Strings tolerant lesen
 * (echter JSON-Wert oder String).
 */
object BonJSON {

    fun intVal(raw: Any?): Int {
        // Missing, JSON null and unreadable values all give 0, so absent cannot be told from zero.
        // optInt keeps that difference.
        if (raw == null || raw == JSONObject.NULL) return 0
        // Fractions are cut off, so 2.9 gives 2. A string must be a whole number after trimming,
        // so "2.5" gives 0.
        return when (raw) {
            is Int -> raw
            is Number -> raw.toInt()
            is Boolean -> if (raw) 1 else 0
            is String -> trimWhitespaces(raw).toIntOrNull() ?: 0
            else -> 0
        }
    }

    fun optInt(raw: Any?): Int? {
        // Unlike intVal, missing or unreadable values give null. Booleans still map to 1 or 0.
        if (raw == null || raw == JSONObject.NULL) return null
        return when (raw) {
            is Int -> raw
            is Number -> raw.toInt()
            is Boolean -> if (raw) 1 else 0
            is String -> trimWhitespaces(raw).toIntOrNull()
            else -> null
        }
    }

    /** Liest eine Money-Ziffer tolerant -- Number oder decimal-String gleichermassen. Default 0. */
    fun doubleVal(raw: Any?): Double {
        if (raw == null || raw == JSONObject.NULL) return 0.0
        // Every comma becomes a dot, so "3,50" reads as 3.5, but "1,000.50" becomes "1.000.50" and
        // reads as 0.
        return when (raw) {
            is Double -> raw
            is Number -> raw.toDouble()
            is Boolean -> if (raw) 1.0 else 0.0
            is String -> trimWhitespaces(raw.replace(",", ".")).toDoubleOrNull() ?: 0.0
            else -> 0.0
        }
    }

    /** Liest eine Money-Ziffer tolerant -- Number oder decimal-String gleichermassen. null, wenn nicht lesbar. */
    fun optDouble(raw: Any?): Double? {
        if (raw == null || raw == JSONObject.NULL) return null
        return when (raw) {
            is Double -> raw
            is Number -> raw.toDouble()
            is Boolean -> if (raw) 1.0 else 0.0
            is String -> trimWhitespaces(raw.replace(",", ".")).toDoubleOrNull()
            else -> null
        }
    }

    /** Boolean-Feld tolerant -- JSON-Boolean, 1/0, oder "true"/"1"/"yes"/"on". */
    fun boolVal(raw: Any?): Boolean {
        if (raw == null || raw == JSONObject.NULL) return false
        return when (raw) {
            is Boolean -> raw
            is Number -> raw.toLong() != 0L
            is String -> {
                // The match ignores case and outer whitespace. Any other text, including "false",
                // "no" or an empty string, is false. A number like 0.5 truncates to 0 and is
                // false.
                val l = raw.trim().lowercase()
                l == "1" || l == "true" || l == "yes" || l == "on"
            }
            else -> false
        }
    }

    /** Trimmt ein JSON-String-Feld; kein String oder leerer String -> null. */
    fun trimmedOrNil(raw: Any?): String? {
        // Non-string values such as numbers give null, and so do blank strings.
        val s = (raw as? String)?.trim() ?: return null
        return s.ifEmpty { null }
    }

    /** CHF-Betrag mit zwei Nachkommastellen. */
    fun chf(value: Double): String = fmt2(value)
}
