package ch.dranera.taporder

import android.util.Log
import ch.dranera.taporder.core.dict
import ch.dranera.taporder.core.value
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.WebSocket
import org.json.JSONObject

class LoginWebSocketService {
    private val scope: CoroutineScope
    private var isNetworkAvailable: Boolean = false
    internal var socketTask: WebSocket? = null
    private var pingTask: Job? = null
    internal var awaitingPongSince: Long = 0L
    private var timeoutTask: Job? = null
    private var wasEverConnected: Boolean = false
    private var didReceiveWelcome: Boolean = false

    /**
     * Top-level payload keys win over the nested "shift" object, which in turn wins over
     * "event_shift"; each of name, from and to falls back on its own. Returns null only when all
     * three come out null.
     */
    internal fun extractShiftInfo(payload: JSONObject): ShiftInfo? {
        val shift = dict(payload, "shift")
        val eventShift = dict(payload, "event_shift")
        // The "event_shift" object is the last name candidate; when it is an object rather than a
        // string, its name, label, title and value keys are tried in that order.
        val nameCandidates = listOf(value(payload, "title"), value(payload, "shift_title"), value(payload, "event_shift_title"), value(payload, "label"), value(payload, "event_shift_label"), value(payload, "event_shift_name"), eventShift)
        val fromCandidates = listOf(value(payload, "shift_from"), value(payload, "shift_start"), value(payload, "start_time"), value(payload, "from_time"), value(payload, "from"), value(payload, "beginn"), value(payload, "start"), value(payload, "event_shift_from"), value(payload, "event_shift_start"), value(payload, "event_shift_start_time"))
        val toCandidates = listOf(value(payload, "shift_to"), value(payload, "shift_end"), value(payload, "end_time"), value(payload, "to_time"), value(payload, "to"), value(payload, "ende"), value(payload, "end"), value(payload, "event_shift_to"), value(payload, "event_shift_end"), value(payload, "event_shift_end_time"))
        var name: String? = nameCandidates.firstNotNullOfOrNull { candidate -> normalizeShiftName(candidate) ?: ((candidate as? JSONObject)?.let { jsonObject -> listOf(value(jsonObject, "name"), value(jsonObject, "label"), value(jsonObject, "title"), value(jsonObject, "value")) }?.firstNotNullOfOrNull { nestedCandidate -> normalizeShiftName(nestedCandidate) }) }
        var from: String? = fromCandidates.firstNotNullOfOrNull({ candidate -> normalizeTimeValue(candidate) })
        var to: String? = toCandidates.firstNotNullOfOrNull({ candidate -> normalizeTimeValue(candidate) })
        if (shift != null) {
            if (name == null) {
                name = normalizeShiftName(value(shift, "name")) ?: normalizeShiftName(value(shift, "label")) ?: normalizeShiftName(value(shift, "title"))
            }
            if (from == null) {
                from = normalizeTimeValue(value(shift, "from")) ?: normalizeTimeValue(value(shift, "start")) ?: normalizeTimeValue(value(shift, "start_time"))
            }
            if (to == null) {
                to = normalizeTimeValue(value(shift, "to")) ?: normalizeTimeValue(value(shift, "end")) ?: normalizeTimeValue(value(shift, "end_time"))
            }
        }
        if (eventShift != null) {
            if (name == null) {
                name = normalizeShiftName(value(eventShift, "title")) ?: normalizeShiftName(value(eventShift, "label")) ?: normalizeShiftName(value(eventShift, "name"))
            }
            if (from == null) {
                from = normalizeTimeValue(value(eventShift, "from")) ?: normalizeTimeValue(value(eventShift, "start")) ?: normalizeTimeValue(value(eventShift, "start_time"))
            }
            if (to == null) {
                to = normalizeTimeValue(value(eventShift, "to")) ?: normalizeTimeValue(value(eventShift, "end")) ?: normalizeTimeValue(value(eventShift, "end_time"))
            }
        }
        // A partial result, such as a name with no times, is still returned.
        if (name != null || from != null || to != null) {
            return ShiftInfo(name, from, to)
        }
        return null
    }

    /**
     * Returns the trimmed input, keeping any '#', so " Bar " gives "Bar" while "#12" and "42" give
     * null.
     */
    internal fun normalizeShiftName(raw: Any?): String? {
        val value = raw as? String ?: return null
        val trimmed = value.trim()
        if (trimmed.isEmpty()) {
            return null
        }
        // Purely numeric names (optionally prefixed with '#') are not treated as shift names
        val normalized = if (trimmed.startsWith("#")) trimmed.drop(1) else trimmed
        if (normalized.matches(Regex("^[0-9]+$"))) {
            return null
        }
        return trimmed
    }

    /**
     * Non-strings, blank strings, out-of-range times and any parse exception all yield null rather
     * than throwing.
     */
    internal fun normalizeTimeValue(raw: Any?): String? {
        if (raw == null) {
            return null
        }
        var result: String? = try {
            if (raw is String) {
                val dateString = raw.trim()
                if (dateString.isEmpty()) {
                    null
                } else if (dateString.matches(Regex("^[0-9]{1,2}:[0-9]{2}$")))
                {
                    dateString.split(":")
                        .takeIf { it.size == 2 }
                        ?.let {
                            val hour = it[0].toIntOrNull()
                            val minute = it[1].toIntOrNull()
                            if (hour == null || minute == null || hour !in 0..<24 || minute !in 0..<60) {
                                null
                            } else {
                                String.format(
                                    Locale.US,
                                    "%02d:%02d",
                                    hour,
                                    minute
                                )
                            }
                        }
                } else if (dateString.matches(Regex("^[0-9]{1,2}:[0-9]{2}:[0-9]{2}$")))
                {
                    dateString.split(":")
                        .takeIf { it.size == 3 }
                        ?.let {
                            val hour = it[0].toIntOrNull()
                            val minute = it[1].toIntOrNull()
                            if (hour == null || minute == null ||
                                hour !in 0..<24 ||
                                minute !in 0..<60
                            ) {
                                null
                            } else {
                                String.format(
                                    Locale.US,
                                    "%02d:%02d",
                                    hour,
                                    minute
                                )
                            }
                        }
                } else {
                    // ISO strings with an offset or a trailing 'Z' are tried first, then the
                    // strict "yyyy-MM-dd HH:mm:ss" form.
                    parseIsoString(dateString)
                        ?.let { parsed ->
                            shortTimeFormatter.format(parsed)
                        } ?: run {
                        val dateFormatterWithSeconds = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.forLanguageTag("de-CH"))
                        // With lenient parsing off, out-of-range fields such as month 13 are
                        // rejected instead of rolled over.
                        dateFormatterWithSeconds.isLenient = false
                        val position = ParsePosition(0)
                        val parsedDate = dateFormatterWithSeconds.parse(dateString, position)
                        val remainingCharacters = position.index
                        // The index check rejects input with trailing characters after the date,
                        // which parse() would otherwise accept.
                        if (parsedDate != null && remainingCharacters == dateString.length) {
                            shortTimeFormatter.format(parsedDate)
                        } else {
                            null
                        }
                    }
                }
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
        return result
    }

    /**
     * Each user is reassigned only when a field differs. Null fields in shiftInfo overwrite
     * existing values.
     */
    internal fun applyShiftInfoToCurrentUser(shiftInfo: ShiftInfo) {
        activeUser?.let { current ->
            if (current.shift != shiftInfo.name || current.shiftFrom != shiftInfo.from || current.shiftTo != shiftInfo.to) {
                activeUser = current.copy(shift = shiftInfo.name, shiftFrom = shiftInfo.from, shiftTo = shiftInfo.to)
            }
        }
        scannedUser?.let { current ->
            if (current.shift != shiftInfo.name || current.shiftFrom != shiftInfo.from || current.shiftTo != shiftInfo.to) {
                scannedUser = current.copy(shift = shiftInfo.name, shiftFrom = shiftInfo.from, shiftTo = shiftInfo.to)
            }
        }
    }

    internal fun parseIsoDate(raw: Any?): Date? {
        // Only the empty string is rejected here; surrounding whitespace makes the ISO parse fail
        // and return null.
        val value = raw as? String ?: return null
        if (value.isEmpty()) {
            return null
        }
        return parseIsoString(value)
    }

    internal fun parseISODate(raw: Any?): Date? {
        return parseIsoDate(raw)
    }

    internal fun parseIsoString(s: String): Date? {
        // OffsetDateTime needs an explicit offset. A string without an offset fails both attempts
        // and returns null.
        try {
            return Date.from(OffsetDateTime.parse(s).toInstant())
        } catch (_: Exception) {
        }
        try {
            return Date.from(Instant.parse(s))
        } catch (_: Exception) {
        }
        return null
    }

    internal fun startPingLoop() {
        pingTask?.cancel()
        awaitingPongSince = 0L
        pingTask = scope.launch {
            while (isActive) {
                // A ping that is still unanswered at the next 12 s tick counts as a lost
                // connection.
                delay(12000)
                if (connectionState == ConnectionState.Connected) {
                    val s = socketTask ?: continue
                    if (awaitingPongSince != 0L) {
                        val elapsed = (System.currentTimeMillis() - awaitingPongSince) / 1000L
                        awaitingPongSince = 0L

                        // disconnect() cancels this very job, but the remaining statements still
                        // run because cancellation only takes effect at the next isActive check or
                        // delay. Called while still Connected, it also sets the connection-lost
                        // message. resetState = false keeps the Failed state set below from being
                        // overwritten.
                        disconnect(resetState = false)
                        connectionState = ConnectionState.Failed(
                            "Verbindung zum Server konnte nicht erfolgen."
                        )

                        Log.w(
                            "LoginWebSocketService",
                            "WebSocket ping error: kein Pong seit ${elapsed}s"
                        )
                        continue
                    }

                    val sent = try {
                        // OkHttp's send() returns false instead of throwing when the socket is
                        // closing, closed or its outgoing buffer is full.
                        s.send("""{"type":"ping"}""")
                    } catch (_: Exception) {
                        false
                    }

                    if (!sent) {
                        disconnect(resetState = false)
                        connectionState = ConnectionState.Failed(
                            "Verbindung zum Server konnte nicht erfolgen."
                        )

                        Log.w(
                            "LoginWebSocketService",
                            "WebSocket ping error: Senden fehlgeschlagen"
                        )
                    } else {
                        awaitingPongSince = System.currentTimeMillis()
                    }
                }
            }
        }
    }

    internal fun disconnect(resetState: Boolean = true, shouldScheduleReconnect: Boolean = true) {
        timeoutTask?.cancel()
        timeoutTask = null

        pingTask?.cancel()
        pingTask = null
        awaitingPongSince = 0L

        // socketTask is cleared before the old socket is closed, so the field no longer refers to
        // a socket that is shutting down.
        val previousSocket = socketTask
        socketTask = null

        previousSocket?.let { wsTask ->
            try {
                // 1001 is the WebSocket "going away" close code.
                wsTask.close(1001, null)
            } catch (_: Exception) {
            }

            scope.launch {
                disconnectCleanup(wsTask)
            }
        }

        // Captured before the state is reset below; otherwise resetState would always hide that a
        // live connection was dropped.
        val shouldAttemptReconnect = connectionState == ConnectionState.Connected

        didReceiveWelcome = false
        resolvingToken = false

        // Pending requests are failed so their callers don't wait on a socket that is gone.
        failUnansweredDepositRequests(this)

        failUnansweredWalletRequests(this)

        failUnansweredStandRequests(this)

        if (resetState) {
            connectionState = ConnectionState.CheckingInternet
        }

        if (shouldAttemptReconnect && wasEverConnected) {
            connectionLostMessage =
                "Verbindung zum Server verloren. Es wird automatisch neu verbunden."
        }

        // No reconnect is scheduled while the network is unavailable.
        if (shouldScheduleReconnect && isNetworkAvailable) {
            scheduleReconnect()
        }
    }

}
