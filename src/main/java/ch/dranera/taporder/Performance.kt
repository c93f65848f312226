package ch.dranera.taporder

import java.util.Date

/** Eine Aufführung mit verkauften und gescannten Tickets. */
data class Performance(
    val id: Int,
    val title: String,
    val day: String?,
    val startTime: String?,
    val endTime: String?,
    val startsAt: Date?,
    val sold: Int,
    val scanned: Int,
) {
    companion object {
        /** Lesbare Tagesbezeichnung für das Label. */
        internal fun prettyDay(day: String?) = ch.dranera.taporder.core.prettyDay(day)
    }

    /** Anzeigename einer Aufführung aus Titel, Tag und Zeitspanne. */
    val displayLabel: String
        get() {
            val parts = mutableListOf<String>()
            // The title is trimmed, so a blank title adds no part.
            title.trim().takeIf { it.isNotEmpty() }?.let(parts::add)
            prettyDay(day)?.let(parts::add)
            val start = startTime
            val end = endTime
            if (!start.isNullOrEmpty()) {
                // The end time is appended with an en dash only when the start time is set.
                parts.add(if (!end.isNullOrEmpty()) "$start–$end" else start)
            }
            // With no parts the label is "Aufführung"; title " Gala ", start "19:00", no end and
            // no day label gives "Gala · 19:00".
            return parts.ifEmpty { listOf("Aufführung") }.joinToString(" · ")
        }
}
