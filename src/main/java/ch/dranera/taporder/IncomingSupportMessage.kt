/*
 * Support message for a ticket, given a random UUID unless supplied.
 */
package ch.dranera.taporder

import java.util.Date
import java.util.UUID

data class IncomingSupportMessage(
    val ticketId: Int,
    val authorName: String,
    val text: String,
    val sentAt: Date,
    val id: UUID = UUID.randomUUID()
)
