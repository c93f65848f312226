package ch.dranera.taporder

import ch.dranera.taporder.core.parseISO8601
import org.json.JSONObject
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Defensive typed reads for untyped payload fields. */
object CardLookupParsing {

    /** Reads an Int payload field; strings and floating numbers are tolerated. */
    fun intVal(raw: Any?): Int = when (raw) {
        // Both Kotlin null and JSON null read as 0, the same as unreadable input.
        null, JSONObject.NULL -> 0
        is Int -> raw
        is Number -> raw.toInt()
        is String -> raw.toIntOrNull() ?: 0
        else -> 0
    }

    /** Reads a numeric payload field, given as a number or a string. */
    fun doubleVal(raw: Any?): Double = when (raw) {
        null, JSONObject.NULL -> 0.0
        is Double -> raw
        is Number -> raw.toDouble()
        is String -> raw.toDoubleOrNull() ?: 0.0
        else -> 0.0
    }

    /** Non-empty-after-trim string field, or null. */
    fun trimmedOrNil(raw: Any?): String? {
        val s = raw as? String ?: return null
        return s.trim().ifEmpty { null }
    }

    /**
     * A date field given either as a full ISO8601 string or as local time
     * `yyyy-MM-dd HH:mm:ss` (no offset). Yields null when the field is absent
     * or unreadable.
     */
    fun parseDate(raw: Any?): Date? {
        val s = trimmedOrNil(raw) ?: return null
        parseISO8601(s)?.let { return it }

        // A new formatter per call, since SimpleDateFormat is not thread-safe; the text is read in
        // the device's default time zone.
        val local = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale("de", "CH"))
        local.isLenient = false
        return try {
            val pos = ParsePosition(0)
            // Requiring the whole string to be consumed rejects trailing text, such as an offset.
            local.parse(s, pos)?.takeIf { pos.index == s.length }
        } catch (_: Exception) {
            null
        }
    }
}
