/*
 * Maps a scanned ticket's state to a colour, icon name and German title, and turns its seat
 * references and validity window into display text. `standing` derives a Standing from a group
 * member's flags, and `color`, `icon`, `title` and `accent` all switch on that Standing. Seat text
 * flows from `orderedMembers` through `primaryMember` to `resolveSeat`. That lookup prefers the
 * member's own seat label, then the room plan's chair, then the raw seat number or UID. The object
 * holds no mutable state.
 */
package ch.dranera.taporder

import androidx.compose.ui.graphics.Color
import ch.dranera.taporder.core.fmtChfPrefixed
import ch.dranera.taporder.core.formatDateTimeLong
import ch.dranera.taporder.core.formatTimeShort
import ch.dranera.taporder.core.isSameDay
import java.util.Date

/** Shared styling and seat/validity helpers for the ticket scan result overlay. */
object TicketScanResultOverlayStyle {

    fun dateFormatter(date: Date): String = formatDateTimeLong(date)
    fun timeFormatter(date: Date): String = formatTimeShort(date)

    /**
     * Validity wins over the scanned flag, so a member with both set counts as valid. A member
     * with neither flag set is invalid.
     */
    fun standing(m: GroupedTicket): ScannedTicket.Standing = when {
        m.isValid -> ScannedTicket.Standing.valid
        m.isScanned -> ScannedTicket.Standing.alreadyScanned
        else -> ScannedTicket.Standing.invalid
    }

    fun color(st: ScannedTicket.Standing): Color = when (st) {
        ScannedTicket.Standing.valid -> cValid
        ScannedTicket.Standing.alreadyScanned -> cScanned
        ScannedTicket.Standing.invalid -> cInvalid
    }

    fun icon(st: ScannedTicket.Standing): String = when (st) {
        ScannedTicket.Standing.valid -> "checkmark.circle.fill"
        ScannedTicket.Standing.alreadyScanned -> "exclamationmark.triangle.fill"
        ScannedTicket.Standing.invalid -> "xmark.circle.fill"
    }

    fun title(st: ScannedTicket.Standing): String = when (st) {
        ScannedTicket.Standing.valid -> "Gültig – einlösbar"
        ScannedTicket.Standing.alreadyScanned -> "Bereits eingelöst"
        ScannedTicket.Standing.invalid -> "Ungültig"
    }

    val cValid = Color(0.13f, 0.72f, 0.35f)
    val cScanned = Color(0.95f, 0.71f, 0.05f)
    val cInvalid = Color(0.88f, 0.24f, 0.22f)

    fun accent(ticket: ScannedTicket): Color = color(ticket.standing)

    /**
     * Start and end fall back to the event times when the ticket's own bounds are missing. On a
     * single day, the full start is shown with only the end time. Across days, both full dates are
     * shown. With only one bound, it gets an "Ab"/"Bis" prefix, and with none the result is null.
     */
    fun validityText(ticket: ScannedTicket): String? {
        val from = ticket.validFrom ?: ticket.eventStart
        val until = ticket.validUntil ?: ticket.eventEnd
        if (from != null && until != null) {
            return if (isSameDay(from, until)) {
                "${dateFormatter(from)} – ${timeFormatter(until)}"
            } else {
                "${dateFormatter(from)} – ${dateFormatter(until)}"
            }
        }
        if (from != null) return "Ab ${dateFormatter(from)}"
        if (until != null) return "Bis ${dateFormatter(until)}"
        return null
    }

    /**
     * A non-blank seat label on the member is used as is, and a blank table number becomes null.
     * Without a label, the seat is looked up by UID and raw number.
     */
    fun resolveSeat(ticket: ScannedTicket, m: GroupedTicket): ResolvedSeat {
        val label = trimWhitespaces(m.seatLabel)
        val table = trimWhitespaces(m.tableNumber)
        if (label.isNotEmpty()) return ResolvedSeat(table = table.ifEmpty { null }, place = label)
        return resolveSeat(ticket, m.seatUID, m.seatNumber)
    }

    /**
     * If the room plan has a chair for the UID, the result is its table and seat index when both
     * exist, else its custom label, else its chair key. Without such a chair, the raw number or
     * UID is used with any "chair:" prefix removed, e.g. "chair:A7" gives place "A7". An empty
     * result becomes "-".
     */
    fun resolveSeat(ticket: ScannedTicket, uid: String?, rawSeatNumber: String?): ResolvedSeat {
        val chair = ticket.roomPlan?.chairForSeatReference(uid)
        val plan = ticket.roomPlan
        if (plan != null && chair != null) {
            val tbl = chair.tableNumber?.let(::trimWhitespaces)
            if (!tbl.isNullOrEmpty()) {
                val nr = plan.seatIndexAtTable(chair)
                if (nr != null) return ResolvedSeat(table = tbl, place = nr.toString())
            }
            val custom = chair.customLabel?.let(::trimWhitespaces)
            if (!custom.isNullOrEmpty()) return ResolvedSeat(table = tbl, place = custom)
            return ResolvedSeat(table = tbl, place = chair.chairKey)
        }
        val raw = trimWhitespaces(rawSeatNumber ?: uid ?: "-")
        val clean = if (raw.startsWith("chair:")) raw.substring("chair:".length) else raw
        return ResolvedSeat(table = null, place = clean.ifEmpty { "-" })
    }

    /**
     * A ticket with an empty group is wrapped as one primary member built from the ticket's own
     * fields. The first primary member is moved to the front, and the others keep their order.
     */
    fun orderedMembers(ticket: ScannedTicket): List<GroupedTicket> {
        var g = ticket.group
        if (g.isEmpty()) {
            g = listOf(
                GroupedTicket(
                    token = ticket.ticketNumber,
                    seatUID = ticket.seatUID,
                    seatNumber = ticket.seatNumber,
                    isValid = ticket.isValid,
                    isScanned = ticket.isScanned,
                    isPrimary = true,
                ),
            )
        }
        val pi = g.indexOfFirst { it.isPrimary }
        if (pi >= 0 && pi != 0) {
            val m = g.toMutableList()
            m.add(0, m.removeAt(pi))
            return m
        }
        return g
    }

    /**
     * A mismatch is reported only when a performance is selected and the session reference parses
     * as an integer. In every other case the result is false.
     */
    fun performanceMismatch(ticket: ScannedTicket, selectedPerformanceId: Int?): Boolean {
        val sel = selectedPerformanceId ?: return false
        val ref = ticket.sessionRef ?: return false
        val ticketSid = ref.toIntOrNull() ?: return false
        return ticketSid != sel
    }

    fun hatSaalplan(ticket: ScannedTicket): Boolean = ticket.roomPlan?.isEmpty == false

    /**
     * The ticket's own seat UID is added as well, so it counts even if no member carries it. The
     * set drops duplicates.
     */
    fun alleSitzIDs(ticket: ScannedTicket): Set<String> {
        val ids = orderedMembers(ticket).mapNotNull { it.seatUID }.toMutableSet()
        ticket.seatUID?.let { ids.add(it) }
        return ids
    }

    fun primaryMember(ticket: ScannedTicket): GroupedTicket? {
        val ordered = orderedMembers(ticket)
        return ordered.firstOrNull { it.isPrimary } ?: ordered.firstOrNull()
    }

    /**
     * The result reads e.g. "Tisch 4 · Platz 2", or only "Platz 2" when no table is known.
     */
    fun sitzBeschriftung(ticket: ScannedTicket): String {
        val primary = primaryMember(ticket)
        val seat = ((primary?.let { resolveSeat(ticket, it) }))
            ?: resolveSeat(ticket, ticket.seatUID, ticket.seatNumber)
        val parts = ArrayList<String>()
        val tbl = seat.table
        if (!tbl.isNullOrEmpty()) parts.add("Tisch $tbl")
        parts.add("Platz ${seat.place}")
        return parts.joinToString(" · ")
    }

    /**
     * Whole amounts print without decimals, e.g. 25.0 gives "CHF 25". Other amounts go through
     * fmtChfPrefixed.
     */
    fun formatPrice(p: Double): String {
        if (Math.rint(p) == p) return "CHF ${p.toInt()}"
        return p.fmtChfPrefixed()
    }

    /** Projects where a drag ends from its current translation and velocity (per second). */
    fun projectedTranslation(translation: Float, velocityPerSecond: Float): Float =
        translation + (velocityPerSecond / 1000f) * 499.00644f
}
