package ch.dranera.taporder

import java.util.Date
import java.util.UUID

/// Eine eingegangene Direktnachricht fürs Display.
data class IncomingDirectMessage(
    val fromEmployeeId: Int?,
    val fromFunctionEntryId: Int?,
    var fromAccount: String? = null, // Konto-Schlüssel des Absenders
    val fromName: String,
    val fromRole: String,
    val text: String,
    val sentAt: Date,
    val id: UUID = UUID.randomUUID()
) {
    /// Stabiler Kontakt-Schlüssel des Absenders: das getrimmte Konto,
    /// sonst "emp:<ID>" bzw. "fn:<ID>", sonst null.
    val senderAccountKey: String?
        get() {
            // A blank account falls through to the IDs, so "  " with employee ID 7 gives "emp:7".
            // The employee ID wins over the function entry ID.
            fromAccount?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
            fromEmployeeId?.let { return "emp:$it" }
            fromFunctionEntryId?.let { return "fn:$it" }
            return null
        }
}
