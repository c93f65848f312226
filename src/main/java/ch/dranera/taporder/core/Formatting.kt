package ch.dranera.taporder.core

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.max
import kotlin.math.roundToLong
import kotlin.text.Regex

/**
 * Number / time / currency formatting helpers.
 *
 *  - **Decimal and time strings** (`fmtX`, elapsed/clock) use the `US` locale,
 *    so the output always has ASCII digits and a `.` decimal separator.
 *  - **Dates** use the Swiss German `de_CH` convention and parse fixed
 *    machine formats such as `yyyy-MM-dd HH:mm:ss`.
 *
 * All helpers are pure and have no UI dependencies.
 */

// ---------------------------------------------------------------------------
// Locales
// ---------------------------------------------------------------------------

/** Swiss German (`de_CH`): 24-hour time, `dd.MM.yyyy` dates. */
val LOCALE_DE_CH: Locale = Locale("de", "CH")

/** Fixed locale for machine-format strings (SQL / ISO date-times, day keys). */
val LOCALE_POSIX: Locale = Locale.US

// ---------------------------------------------------------------------------
// Decimal / currency helpers (always ASCII digits)
// ---------------------------------------------------------------------------

fun fmt2(x: Double): String = String.format(Locale.US, "%.2f", x)
fun fmt1(x: Double): String = String.format(Locale.US, "%.1f", x)
/**
 * Formatter rounds half up, so 2.5 gives "3".
 */
fun fmt0(x: Double): String = String.format(Locale.US, "%.0f", x)

fun fmtChf(x: Double): String = "${fmt2(x)} CHF"
fun fmtChfPrefixed(x: Double): String = "CHF ${fmt2(x)}"
fun fmtAmount(x: Double, currency: String = "CHF"): String = "${fmt2(x)} $currency"

/** The same as receiver calls: `amount.fmt2()`, `amount.fmtChf()`. */
@JvmName("fmt2Of")
fun Double.fmt2(): String = fmt2(this)
@JvmName("fmtChfOf")
fun Double.fmtChf(): String = fmtChf(this)
@JvmName("fmtChfPrefixedOf")
fun Double.fmtChfPrefixed(): String = fmtChfPrefixed(this)
fun fmtAmountPrefixed(currency: String, x: Double): String = "$currency ${fmt2(x)}"

/** Compact price badge: drops the decimals for whole amounts ("CHF 8" vs "CHF 8.00"). */
fun formatPriceCompact(p: Double): String =
    if (Math.rint(p) == p) "CHF ${p.toLong()}" else "CHF ${fmt2(p)}"

fun fmtMinSec(totalSeconds: Int): String {
    // Negative input clamps to "0:00". Minutes are not capped, so 125 gives "2:05" and 3725 gives
    // "62:05".
    val s = max(0, totalSeconds)
    return "%d:%02d".format(Locale.US, s / 60, s % 60)
}

/**
 * Inputs are not normalized, so (1, 75) prints "1:75".
 */
fun fmtMinSec(minutes: Int, seconds: Int): String = "%d:%02d".format(Locale.US, minutes, seconds)
fun fmtHourMinSec(hours: Int, minutes: Int, seconds: Int): String =
    "%d:%02d:%02d".format(Locale.US, hours, minutes, seconds)
/**
 * Both parts are zero-padded, so (9, 5) gives "09:05".
 */
fun fmtHHmm(hours: Int, minutes: Int): String = "%02d:%02d".format(Locale.US, hours, minutes)

/** Elapsed-time label: `m:ss`, or `h:mm:ss` once an hour has passed. */
fun fmtElapsed(totalSeconds: Int): String {
    // 3725 splits into h=1, m=2, sec=5 and gives "1:02:05". 125 has no hour part and gives "2:05".
    val s = max(0, totalSeconds)
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    return if (h > 0) fmtHourMinSec(h, m, sec) else fmtMinSec(m, sec)
}

// ---------------------------------------------------------------------------
// `Date` interval helpers
// ---------------------------------------------------------------------------

/** Seconds since the Unix epoch (fractional). */
fun Date.timeIntervalSince1970(): Double = time / 1000.0

/** Signed seconds from [other] to `this`. */
fun Date.timeIntervalSince(other: Date): Double = (time - other.time) / 1000.0

/**
 * The value rounds to the nearest millisecond, e.g. 1.2346 s gives 1235 ms. roundToLong throws on
 * NaN.
 */
fun dateFromTimeIntervalSince1970(seconds: Double): Date = Date((seconds * 1000.0).roundToLong())

/**
 * This uses the same millisecond rounding as dateFromTimeIntervalSince1970, and a negative
 * interval moves the date backwards.
 */
fun Date.addingTimeInterval(seconds: Double): Date = Date(time + (seconds * 1000.0).roundToLong())

fun isSameDay(a: Date, b: Date): Boolean {
    // Both calendars use the device default time zone, so two instants on the same UTC day can
    // still count as different days.
    val ca = Calendar.getInstance().apply { time = a }
    val cb = Calendar.getInstance().apply { time = b }
    return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) &&
        ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR)
}

/** Absolute number of seconds between two dates (always ≥ 0). */
fun secondsBetween(a: Date, b: Date): Double = Math.abs(a.timeIntervalSince(b))

// ---------------------------------------------------------------------------
// ISO 8601
// ---------------------------------------------------------------------------

/**
 * Parse an ISO-8601 timestamp. Tries [OffsetDateTime], then [Instant], then
 * [ZonedDateTime], and finally an offset written without a colon (`+0200`).
 * Returns null for null, blank or unparseable input.
 */
fun parseISO8601(s: String?): Date? {
    // Surrounding whitespace is dropped first, because every parser below fails on it.
    val trimmed = s?.trim()
    if (trimmed.isNullOrEmpty()) return null
    // OffsetDateTime handles e.g. `2026-05-22T13:16:00.123456+02:00` and a `Z` suffix.
    return try {
        // The order matters: Instant only takes a `Z` instant, and ZonedDateTime also accepts a
        // trailing bracketed zone ID.
        Date.from(OffsetDateTime.parse(trimmed).toInstant())
    } catch (_: Exception) {
        try {
            Date.from(Instant.parse(trimmed))
        } catch (_: Exception) {
            try {
                Date.from(ZonedDateTime.parse(trimmed).toInstant())
            } catch (_: Exception) {
                // Last resort: normalize a `+0200` 4-digit offset to `+02:00`
                // and try OffsetDateTime again.
                val normalized = Regex("([+-]\\d{2})(\\d{2})$")
                // This runs only when the input ends in a sign and four digits, e.g.
                // "2026-05-22T13:16:00+0200" becomes "...+02:00". A value with no offset at all
                // returns null.
                if (normalized.containsMatchIn(trimmed)) {
                    val fixed = normalized.replace(trimmed) { "${it.groupValues[1]}:${it.groupValues[2]}" }
                    try {
                        Date.from(OffsetDateTime.parse(fixed).toInstant())
                    } catch (_: Exception) { null }
                } else null
            }
        }
    }
}

/** ISO-8601 UTC timestamp in whole seconds with a `Z` suffix. */
fun formatISO8601(date: Date): String =
    DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochSecond(date.time / 1000))

/**
 * Tolerant adapter for loosely typed payload values. Only a `String` is
 * parsed; any other shape returns null.
 */
fun parseISO8601Any(raw: Any?): Date? = parseISO8601(raw as? String)

// ---------------------------------------------------------------------------
// Fixed-format dates
// ---------------------------------------------------------------------------

private fun simpleFormatter(pattern: String, locale: Locale, tz: TimeZone = TimeZone.getDefault()): SimpleDateFormat {
    // A new instance is made on every call because SimpleDateFormat keeps mutable parse state and
    // must not be shared between threads.
    val f = SimpleDateFormat(pattern, locale)
    f.timeZone = tz
    // Non-lenient parsing rejects out-of-range fields such as month 13 or 30 February instead of
    // rolling them into the next month.
    f.isLenient = false
    return f
}

private fun parseWith(pattern: String, locale: Locale, s: String?): Date? {
    val trimmed = s?.trim()
    // Null or blank input returns null without building a formatter.
    if (trimmed.isNullOrEmpty()) return null
    return try {
        val f = simpleFormatter(pattern, locale)
        val pos = ParsePosition(0)
        val d = f.parse(trimmed, pos)
        // parse(String, ParsePosition) stops where the pattern ends, so trailing text such as
        // "2026-05-22 13:16:00xyz" would otherwise yield a date. Checking the index rejects it.
        if (d == null || pos.index != trimmed.length) null else d
    } catch (_: Exception) {
        null
    }
}

/** Parse an SQL datetime (`yyyy-MM-dd HH:mm:ss`). */
fun parseSqlDateTime(s: String?): Date? = parseWith("yyyy-MM-dd HH:mm:ss", LOCALE_POSIX, s)

/** Parse a local ISO date-time without offset (`yyyy-MM-dd'T'HH:mm:ss`). */
fun parseLocalISODateTime(s: String?): Date? = parseWith("yyyy-MM-dd'T'HH:mm:ss", LOCALE_POSIX, s)

/** Parse a `yyyy-MM-dd` calendar day. */
fun parseDay(s: String?): Date? = parseWith("yyyy-MM-dd", LOCALE_POSIX, s)

// ---------------------------------------------------------------------------
// Locale-aware date / time formatting (de_CH)
// ---------------------------------------------------------------------------

fun formatTimeShort(date: Date): String = simpleFormatter("HH:mm", LOCALE_DE_CH).format(date)
fun formatTimeStandard(date: Date): String = simpleFormatter("HH:mm:ss", LOCALE_DE_CH).format(date)
/** Synonym of [formatTimeShort] (`13:30`). */
fun formatTimeShortened(date: Date): String = formatTimeShort(date)
fun formatDateTimeLong(date: Date): String = simpleFormatter("dd.MM.yyyy HH:mm", LOCALE_DE_CH).format(date)
fun formatDateLong(date: Date): String = simpleFormatter("dd.MM.yyyy", LOCALE_DE_CH).format(date)

/** Concise `dd.MM. HH:mm`, without the year. */
fun formatDayMonthTime(date: Date): String = simpleFormatter("dd.MM. HH:mm", LOCALE_DE_CH).format(date)

/** Compact `EE dd.MM.` (e.g. `Mo 22.05.`), without the year. */
fun formatWeekdayDayMonth(date: Date): String = simpleFormatter("EE dd.MM.", LOCALE_DE_CH).format(date)

/** Pretty-print a `yyyy-MM-dd HH:mm:ss` timestamp as `dd.MM. HH:mm`; empty on a parse failure. */
fun prettySqlDate(s: String): String {
    // A parse failure gives an empty string, not null, so callers can show the result directly.
    val d = parseSqlDateTime(s) ?: return ""
    return formatDayMonthTime(d)
}

/**
 * Display a `yyyy-MM-dd` day as `Mo 22.05.` (weekday + dotted date), falling
 * back to the raw key on a parse failure and to `null` when the key is empty.
 */
fun prettyDay(day: String?): String? {
    if (day.isNullOrEmpty()) return null
    // A key that does not parse is shown verbatim, so a malformed day still appears.
    val parsed = parseDay(day) ?: return day
    return formatWeekdayDayMonth(parsed)
}

// ---------------------------------------------------------------------------
// Localized style formatters
// ---------------------------------------------------------------------------
//
//   • formatDateTimeShort  – short date + short time (de_CH),   e.g. "31.05.26, 09:05"
//   • formatDateShort      – short date only (de_CH),           e.g. "31.05.26"
//   • formatDateTimeMedium – medium date + short time (locale), e.g. "31.05.2026, 09:05"
//
// These use `java.time.format.DateTimeFormatter` with a `FormatStyle`, and fall
// back to a fixed `SimpleDateFormat` pattern if that fails.

private fun Date.toLocalDateTime(): LocalDateTime =
    LocalDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneId.systemDefault())

/** Short date + short time in `de_CH`, e.g. "31.05.26, 09:05". */
fun formatDateTimeShort(date: Date): String =
    try {
        // The date is first converted in the system default zone. The fixed pattern in the catch
        // gives the same shape when the localized style is unavailable.
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT, FormatStyle.SHORT)
            .withLocale(LOCALE_DE_CH)
            .format(date.toLocalDateTime())
    } catch (_: Exception) {
        simpleFormatter("dd.MM.yy, HH:mm", LOCALE_DE_CH).format(date)
    }

/** Short date only in `de_CH`, e.g. "31.05.26". */
fun formatDateShort(date: Date): String =
    try {
        DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)
            .withLocale(LOCALE_DE_CH)
            .format(date.toLocalDateTime())
    } catch (_: Exception) {
        simpleFormatter("dd.MM.yy", LOCALE_DE_CH).format(date)
    }

/**
 * Medium date + short time in [locale], e.g. "31.05.2026, 09:05".
 *
 * Defaults to the device locale; pass [LOCALE_DE_CH] for an explicit `de_CH`
 * rendering.
 */
fun formatDateTimeMedium(date: Date, locale: Locale = Locale.getDefault()): String =
    try {
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
            .withLocale(locale)
            .format(date.toLocalDateTime())
    } catch (_: Exception) {
        // This fallback keeps the day-first dotted order whatever [locale] is passed.
        simpleFormatter("dd.MM.yyyy, HH:mm", locale).format(date)
    }

/** Convenience: a [Date] to a [LocalDate] in the system zone. */
fun Date.toLocalDate(): LocalDate = toLocalDateTime().toLocalDate()
