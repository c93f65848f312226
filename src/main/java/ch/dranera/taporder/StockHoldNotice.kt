/*
 * Pairs a message text with a random UUID as default id.
 */
package ch.dranera.taporder

import java.util.UUID

data class StockHoldNotice(
    val text: String,
    val id: UUID = UUID.randomUUID()
)
