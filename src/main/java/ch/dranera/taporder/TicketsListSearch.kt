/*
 * Builds search entries for a scanned ticket and filters them against a parsed query. entries
 * yields one entry per group member for a group ticket, and otherwise one entry built from the
 * ticket's own fields. matchingEntries then compares each entry's table and seat exactly. It also
 * requires every query word to appear in that entry's own haystack or in a ticket-wide string
 * built from the number, order details, event name and timestamp.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.formatDateShort
import ch.dranera.taporder.core.formatTimeShortened

/**
 * Suche über die einzelnen Einträge eines Tickets: bei Gruppen-Tickets ein
 * Eintrag pro Gruppenmitglied, sonst ein Eintrag für das Ticket selbst.
 */
object TicketsListSearch {

    fun entries(ticket: ScannedTicket): List<TicketSearchEntry> {
        // A non-empty group replaces the ticket's own name, variant and seat fields entirely; each
        // member's fields are trimmed and a null seat number becomes an empty string.
        return if (ticket.group.isNotEmpty()) {
            ticket.group.map { groupedTicket ->
                TicketSearchEntry(
                    "${groupedTicket.firstName} ${groupedTicket.lastName}".trim(),
                    groupedTicket.variant.trim(),
                    groupedTicket.tableNumber.trim(),
                    groupedTicket.seatNumber?.trim().orEmpty(),
                    groupedTicket.seatLabel.trim()
                )
            }
        } else {
            // For a single ticket the seat row fills the slot that holds a group member's table
            // number, and only the first room-plan seat label is used.
            listOf(
                TicketSearchEntry(
                    buildFullNameForTicketNumberSearch(ticket),
                    ticket.variant.trim(),
                    ticket.seatRow?.trim().orEmpty(),
                    ticket.seatNumber?.trim().orEmpty(),
                    ticket.roomPlanSeats.firstOrNull()?.label?.trim().orEmpty()
                )
            )
        }
    }

    /**
     * Trimming drops the joining space when one part is empty, e.g. first name "" and last name
     * "Meier" give "Meier".
     */
    private fun buildFullNameForTicketNumberSearch(ticket: ScannedTicket): String =
        "${ticket.firstName} ${ticket.lastName}".trim()

    /**
     * Ticket-wide text shared by every entry of the ticket, lowercased; the filter uses a
     * case-sensitive contains, so query words only hit if they are lowercase too.
     */
    private fun ticketSearchHay(t: ScannedTicket): String {
        val parts = listOf(
            "ticket #${t.ticketNumber}",
            t.ticketNumber,
            t.orderDetails,
            t.eventName ?: "",
            formatTimeShortened(t.timestamp),
            formatDateShort(t.timestamp)
        )
        return parts.joinToString(" ").lowercase()
    }

    /**
     * Liefert alle Einträge des Tickets, die [q] erfüllen. Tisch und Sitz
     * müssen exakt passen; jedes Suchwort muss im Eintrag oder in den
     * ticketweiten Angaben vorkommen.
     */
    fun matchingEntries(ticket: ScannedTicket, q: TicketSearchQuery): List<TicketSearchEntry> {
        val entries = entries(ticket)
        // An empty query returns every entry without building the ticket-wide string.
        if (q.isEmpty) return entries
        val hay = ticketSearchHay(ticket)

        return entries.filter { entry ->
            if (q.table != null && entry.table.lowercase() != q.table) return@filter false
            if (q.seat != null && entry.seat.lowercase() != q.seat) return@filter false
            for (w in q.words) {
                // Each word may come from either source, e.g. "meier" found in the entry and
                // "ticket" found ticket-wide.
                if (!entry.haystack.contains(w) && !hay.contains(w)) return@filter false
            }
            true
        }
    }
}
