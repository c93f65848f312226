package ch.dranera.taporder

import java.util.Date
import java.util.UUID

/// Raum-Nachricht für die Anzeige im Display.
data class IncomingRoomMessage(
    val roomId: Int,
    val roomName: String,
    val fromName: String,
    val text: String,
    val sentAt: Date,
    val id: UUID = UUID.randomUUID()
)
