/*
 * Immutable record of one chat message between two accounts; createdAt may be null.
 */
package ch.dranera.taporder

import java.util.Date

data class ChatMessageModel(
    val id: Int,
    val fromAccount: String,
    val toAccount: String,
    val fromName: String,
    val text: String,
    val createdAt: Date?,
    val mine: Boolean,
)
