/*
 * Click action that puts this ticket into the shared open-ticket state and replaces any ticket set
 * before.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState

internal class SupportTicketOpenAction(
    private val ticket: SupportTicketModel,
    private val openTicket: MutableState<SupportTicketModel>,
) : () -> Unit {
    override fun invoke() {
        openTicket.value = ticket
    }
}
