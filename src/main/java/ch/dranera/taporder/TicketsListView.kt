/*
 * Shows the scanned-ticket screen with a search field, plus a whole-ticket search index. The
 * composable keeps the search text and the tapped ticket/entry pair in remembered state. While a
 * pair whose ticket has a room plan is set, only the seat plan sheet is drawn, and closing that
 * sheet clears the pair. Otherwise the text is parsed into a query and tickets are listed newest
 * first. Each ticket contributes its matching entries from TicketsListSearch, and when none match,
 * the haystack here decides whether all of its entries are shown.
 */
package ch.dranera.taporder

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.fmt2
import ch.dranera.taporder.core.formatTimeShort
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.placeholderText
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.systemBackground
import ch.dranera.taporder.core.systemGroupedBackground
import ch.dranera.taporder.core.formatDateShort
import ch.dranera.taporder.core.formatTimeShortened

/**
 * Volltext-Suchindex eines Tickets: Ticket-Nr., Bestell-Detail, Besteller,
 * Variante, Sitz, Event-Name, Datum/Zeit, Preis, Sitzplan-Labels und jeder
 * Eintrag der Gruppe (Besteller, Variante, Sitz-Label, Tisch, Sitz).
 */
object TicketsListView {

    /**
     * Unlike the per-entry search, this one string covers the price, every room-plan label and all
     * group members at once, joined by spaces and lowercased.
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
        // A null price adds nothing; otherwise the amount is added as formatted by fmt2.
        ticket.price?.let { parts.add(fmt2(it)) }
        ticket.roomPlanSeats.forEach { parts.add(it.label) }

        // Every member's fields are added even when the ticket's own name fields are also present.
        ticket.group.forEach { groupedTicket ->
            parts.add(groupedTicket.firstName)
            parts.add(groupedTicket.lastName)
            parts.add(groupedTicket.variant)
            parts.add(groupedTicket.seatLabel)
            parts.add(groupedTicket.tableNumber)
            parts.add(groupedTicket.seatNumber.orEmpty())
        }
        return parts.joinToString(" ").lowercase()
    }
}

/**
 * The tickets scanned on this device, newest first, searchable by name, variant, seat
 * ("Tisch 4 Platz 2", "4-2"), ticket number or price. A row with a room plan opens its seat on
 * [TicketSeatPlanSheet].
 */
@Composable
fun TicketsListView(service: TicketWebSocketService, onClose: () -> Unit) {
    var text by remember { mutableStateOf("") }
    // Ticket plus the tapped entry whose seat plan is open; null means the list is shown.
    var seatOf by remember { mutableStateOf<Pair<ScannedTicket, TicketSearchEntry>?>(null) }
    val shown = seatOf
    val plan = shown?.first?.roomPlan
    // A picked ticket without a room plan falls through to the list; with a plan, the sheet
    // replaces the list and the BackHandler below until onClose clears seatOf.
    if (shown != null && plan != null) {
        // No primary seat ID is passed; the tapped entry's seat label and table are given instead,
        // with an empty table sent as null.
        TicketSeatPlanSheet(
            plan = plan,
            primarySeatID = null,
            allSeatIDs = TicketScanResultOverlayStyle.alleSitzIDs(shown.first),
            seatLabel = shown.second.seatLabel,
            tableNumber = shown.second.table.ifEmpty { null },
            subtitle = shown.second.displayLine,
            onClose = { seatOf = null },
        )
        return
    }
    // Registered only while the list is shown, so back closes the whole screen.
    BackHandler { onClose() }
    // Re-parsed from the current text on every recomposition, so rows follow each keystroke.
    val query = TicketSearchQuery.parse(text)
    // Entries that match themselves; a ticket matching only as a whole (price, plan labels) shows all of its entries.
    val rows = service.allTickets.reversed().flatMap { ticket ->
        val entries = TicketsListSearch.matchingEntries(ticket, query).ifEmpty {
            // The fallback is skipped whenever a table or seat filter is set, because those must
            // match a single entry exactly and the whole-ticket index cannot check that.
            val hay = TicketsListView.haystack(ticket)
            if (query.table == null && query.seat == null && query.words.all { hay.contains(it) }) TicketsListSearch.entries(ticket) else emptyList()
        }
        // One row per entry, so a group ticket can fill several rows that share the same ticket.
        entries.map { ticket to it }
    }
    Column(Modifier.fillMaxSize().background(Color.systemBackground)) {
        SidebarPageHeader(title = "Gescannte Tickets", onBack = onClose)
        BasicTextField(
            value = text,
            onValueChange = { text = it },
            textStyle = AppFont.body.copy(color = Color.label),
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(16.dp).clip(RoundedCornerShape(10.dp)).background(Color.systemGroupedBackground).padding(12.dp),
            decorationBox = { inner ->
                Box {
                    if (text.isEmpty()) Text("Suchen (Name, Tisch 4 Platz 2, Ticket …)", color = Color.placeholderText, style = AppFont.body)
                    inner()
                }
            },
        )
        // The message distinguishes no scans at all from no hits for the typed text.
        if (rows.isEmpty()) {
            Text(
                if (service.allTickets.isEmpty()) "Noch keine Tickets gescannt." else "Keine Treffer für «$text».",
                color = Color.secondaryLabel, style = AppFont.body, modifier = Modifier.padding(24.dp),
            )
        }
        LazyColumn(Modifier.fillMaxSize()) {
            items(rows) { (ticket, entry) ->
                Column(
                    Modifier.fillMaxWidth().clickable(enabled = ticket.roomPlan?.isEmpty == false) { seatOf = ticket to entry }
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                ) {
                    // An entry with an empty display line falls back to the ticket number.
                    Text(entry.displayLine.ifEmpty { "Ticket ${ticket.ticketNumber}" }, color = Color.label, style = AppFont.body)
                    // listOfNotNull drops a missing event name from the " · " subtitle.
                    Text(
                        listOfNotNull("Ticket ${ticket.ticketNumber}", ticket.eventName, formatTimeShort(ticket.timestamp)).joinToString(" · "),
                        color = Color.secondaryLabel, style = AppFont.footnote,
                    )
                }
                HorizontalDivider()
            }
        }
    }
}
