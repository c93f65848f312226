package ch.dranera.taporder

import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToLong

/** Parsing helpers for stand payloads. Bad values degrade to null. */
internal object StandJSON {

    /** ISO-8601 with or without fractional seconds, with an offset. Returns null if nil or
     *  unparseable. */
    fun date(raw: Any?): Date? {
        val text = BonJSON.trimmedOrNil(raw) ?: return null
        // SSS reads its digits as a millisecond count, so fractional seconds are cut or padded
        // to exactly three digits first.
        val fixed = Regex("""(T\d{2}:\d{2}:\d{2})\.(\d+)""").replace(text) { m ->
            m.groupValues[1] + "." + m.groupValues[2].padEnd(3, '0').take(3)
        }
        // The pattern with fractional seconds is tried first. Non-lenient parsing rejects
        // out-of-range fields such as month 13.
        for (pattern in listOf("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX")) {
            try {
                // A new formatter on each call, because SimpleDateFormat is not thread-safe.
                val formatter = SimpleDateFormat(pattern, Locale.US)
                formatter.timeZone = TimeZone.getTimeZone("UTC")
                formatter.isLenient = false
                return formatter.parse(fixed) ?: continue
            } catch (_: Exception) {
            }
        }
        return null
    }

    /** Returns the URL only if its scheme is https. http or any other scheme is rejected,
     *  never silently upgraded. */
    fun httpsUrl(raw: Any?): String? {
        val text = BonJSON.trimmedOrNil(raw) ?: return null
        val scheme = try {
            // Malformed text makes URI throw, which counts as a rejection. The scheme check
            // ignores case, and the text is returned unchanged.
            URI(text).scheme?.lowercase(Locale.ROOT)
        } catch (_: Exception) {
            null
        }
        return if (scheme == "https") text else null
    }

    /** Formats a price as "X.YY" with a dot and exactly two decimals. */
    fun priceString(value: Double): String {
        // Negative values clamp to zero. Example: 3.456 becomes 345.6, rounds to 346, and gives
        // "3.46".
        val rappen = (maxOf(0.0, value) * 100.0).roundToLong()
        return "%d.%02d".format(Locale.US, rappen / 100, rappen % 100)
    }

    /** Rounds to the nearest 5 Rappen. */
    fun roundedToFiveCents(value: Double): Double =
        (maxOf(0.0, value) * 20.0).roundToLong() / 20.0

    /** Parses a price/decimal typed on a Swiss-style German keypad: optional "CHF" or "Fr." label,
     *  optional spaces and apostrophe thousands separators, and either a comma or a dot as decimal
     *  separator. The last comma/dot is the decimal one; other separators before it are grouping.
     *  Returns null if that last separator occurs more than once ("1.234.567") or the input is
     *  otherwise malformed. */
    fun parseDecimal(text: String): Double? {
        var input = text.trim()
        // "Fr." is listed before "Fr" so that its dot is stripped with the label. Only one label
        // is removed.
        for (prefix in listOf("CHF", "chf", "Fr.", "fr.", "Fr", "fr")) {
            if (input.startsWith(prefix)) {
                input = input.substring(prefix.length)
                break
            }
        }
        val noSpaces = buildString {
            for (character in input) {
                // Both ASCII and typographic apostrophes group thousands, so "1'234.50" becomes
                // "1234.50".
                if (character.isWhitespace() || character == '\'' || character == '\u2019') continue
                append(character)
            }
        }
        if (noSpaces.isEmpty()) return null
        var lastSeparatorIndex = -1
        for (i in noSpaces.indices.reversed()) {
            val c = noSpaces[i]
            if (c == ',' || c == '.') {
                lastSeparatorIndex = i
                break
            }
        }
        val normalized = if (lastSeparatorIndex >= 0) {
            val separator = noSpaces[lastSeparatorIndex]
            var separatorCount = 0
            for (c in noSpaces) if (c == separator) separatorCount++
            if (separatorCount > 1) return null // the decimal separator occurs more than once
            // "1.234,50" becomes "1234.50", but "1,234" is read as 1.234 because its only
            // separator counts as decimal.
            val wholePart = buildString {
                for (c in noSpaces.substring(0, lastSeparatorIndex)) {
                    if (c == ',' || c == '.') continue
                    append(c)
                }
            }
            val fractionPart = noSpaces.substring(lastSeparatorIndex + 1)
            // "12." gives "12" and ",5" gives "0.5". A lone "." leaves an empty string and is
            // rejected.
            if (fractionPart.isEmpty()) wholePart
            else (wholePart.ifEmpty { "0" }) + "." + fractionPart
        } else {
            noSpaces
        }
        if (normalized.isEmpty() || normalized.first() == '.') return null
        for (c in normalized) {
            // Only digits and one dot remain, so signs, exponents and letters are rejected.
            if (c !in '0'..'9' && c != '.') return null
        }
        val value = normalized.toDoubleOrNull() ?: return null
        // A very long digit string can parse to Infinity.
        if (!value.isFinite()) return null
        return value
    }

    /** Parses a price like from [parseDecimal]; negative or malformed returns null. */
    fun parsePrice(text: String): Double? {
        val value = parseDecimal(text)
        if (value == null || value < 0) return null
        return value
    }
}
