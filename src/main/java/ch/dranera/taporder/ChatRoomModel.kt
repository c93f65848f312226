/*
 * Immutable chat room summary: write permission, members, latest message with optional sender and
 * time, unread count.
 */
package ch.dranera.taporder

import java.util.Date

data class ChatRoomModel(
    val id: Int,
    val name: String,
    val roomType: String,
    val canWrite: Boolean,
    val memberCount: Int,
    val membersSummary: String,
    val lastText: String,
    val lastFromName: String?,
    val lastMessageAt: Date?,
    val unread: Int,
)
