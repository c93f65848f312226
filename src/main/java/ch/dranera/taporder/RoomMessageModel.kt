package ch.dranera.taporder

import java.util.Date

/** A message in the room chat. */
data class RoomMessageModel(
    val id: Int,
    val fromAccount: String,
    val fromName: String,
    val fromRole: String,
    val text: String,
    val createdAt: Date?,
    val mine: Boolean,
    val deleted: Boolean,
)
