/*
 * Converts a raw JSON value to a Date, trying ISO 8601 first, then a space-separated timestamp in
 * the default time zone, else null.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.parseISO8601
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Parse les dates du JSON : soit de l'ISO 8601
 * ("2026-03-12T14:05:00.123Z"), soit quelque chose comme "2026-03-12 12:05:00".
 */
object WalletJSONDate {
    fun parse(raw: Any?): Date? {
        // Non-strings and blank strings return null.
        val value = (raw as? String)?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        parseISO8601(value)?.let { return it }
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
            // Strict parsing rejects out-of-range fields rather than rolling them over.
            isLenient = false
        }.let { formatter ->
            return try {
                formatter.parse(value)
            } catch (e: Exception) {
                null
            }
        }
    }
}
