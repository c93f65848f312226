package ch.dranera.taporder

import ch.dranera.taporder.core.fmt2
import ch.dranera.taporder.core.formatDateShort
import ch.dranera.taporder.core.formatTimeShortened

/**
 * Volltext-Suchindex eines Tickets: Ticket-Nr., Bestell-Detail, Besteller,
 * Variante, Sitz, Event-Name, Datum/Zeit, Preis, Sitzplan-Labels und jeder
 * Eintrag der Gruppe (Besteller, Variante, Sitz-Label, Tisch, Sitz).
 */
object TicketsListView {

    /**
     * A ticket matches if any group member matches. Unlike the per-entry search, this also
     * includes price and every seat-plan label.
     */
    fun haystack(ticket: ScannedTicket): String {
        val parts = mutableListOf<String>()
        listOf(
            "ticket #${ticket.ticketNumber}",
            ticket.ticketNumber,
            ticket.orderDetails,
            ticket.firstName,
            ticket.lastName,
            ticket.variant,
            ticket.seatRow ?: "",
            ticket.seatNumber ?: "",
            ticket.eventName ?: "",
            formatTimeShortened(ticket.timestamp),
            formatDateShort(ticket.timestamp)
        ).let { parts.addAll(it) }
        ticket.price?.let { parts.add(fmt2(it)) }
        ticket.roomPlanSeats.forEach { parts.add(it.label) }

        ticket.group.forEach { groupedTicket ->
            parts.add(groupedTicket.firstName)
            parts.add(groupedTicket.lastName)
            parts.add(groupedTicket.variant)
            parts.add(groupedTicket.seatLabel)
            parts.add(groupedTicket.tableNumber)
            parts.add(groupedTicket.seatNumber.orEmpty())
        }
        // Null fields become empty strings and leave doubled spaces, which substring search
        // ignores. Queries must be lowercase to match.
        return parts.joinToString(" ").lowercase()
    }
}
