/*
 * Each subclass derives its string id from a fixed prefix plus its own key.
 */
package ch.dranera.taporder

/// Identifikation fuer ein Chat-Sheet (Partner = 1:1, Room = Gruppe).
sealed class ChatSheet {
    abstract val id: String

    data class Partner(val account: String) : ChatSheet() {
        override val id: String
            get() = "partner:$account"
    }

    /**
     * Room(5) yields "room:5", which the prefix keeps distinct from every partner id.
     */
    data class Room(val roomId: Int) : ChatSheet() {
        override val id: String
            get() = "room:$roomId"
    }
}
