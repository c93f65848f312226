package ch.dranera.taporder

/**
 * Named failure thrown when tickets of a sale cannot be resent; [code] identifies the reason.
 */
class TicketResendFailure(val code: String, override val message: String) : Exception(message) {

    /**
     * Equality uses code and message only, so two failures with the same reason and text compare
     * equal.
     */
    override fun equals(other: Any?): Boolean =
        other is TicketResendFailure && other.code == code && other.message == message

    /**
     * Hashes the same two fields that equals compares, so equal failures hash alike.
     */
    override fun hashCode(): Int = code.hashCode() * 31 + message.hashCode()

    /**
     * Codes are matched after uppercasing, so "offline" maps like "OFFLINE".
     */
    companion object {
        /** Maps a failure code (and optional server message) to the text shown to the user. */
        fun text(code: String, serverMessage: String? = null): String = when (code.uppercase()) {
            "NOT_FOUND", "UNKNOWN_SALE" -> "Verkauf nicht gefunden"
            "NOT_FINALIZED" -> "Noch nicht versendet – zuerst abschliessen"
            "NO_IMAGES" -> "Tickets nicht gefunden"
            "NO_EMAIL" -> "Keine E-Mail-Adresse hinterlegt"
            "RATE_LIMIT" -> "Höchstens 3 Sendungen pro Stunde"
            "OFFLINE" -> "Keine Verbindung – bitte erneut versuchen."
            else -> {
                // A blank or whitespace-only server message falls back to the generic text.
                val msg = serverMessage?.trim()
                // Raw codes (only capitals, digits, underscores) are never shown to the user.
                if (msg.isNullOrEmpty() || msg.matches(Regex("^[A-Z0-9_]+$")))
                    "Tickets konnten nicht erneut gesendet werden."
                else msg
            }
        }
    }
}
