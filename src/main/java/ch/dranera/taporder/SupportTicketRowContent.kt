/*
 * Draws one support ticket row. Tapping it sets the shared open-ticket state to that ticket.
 */
package ch.dranera.taporder

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class SupportTicketRowContent(
    private val ticket: SupportTicketModel,
    private val openTicket: MutableState<SupportTicketModel>,
) {
    @Composable
    operator fun invoke() {
        SupportTicketRow(
            ticket = ticket,
            onClick = remember(ticket) { SupportTicketOpenAction(ticket = ticket, openTicket = openTicket) },
        )
    }
}
