package ch.dranera.taporder

import java.util.Locale

// Maps a resend error code from the server to the message shown in the detail sheet.
internal fun recentSaleResendText(code: String): String = when (code.uppercase(Locale.ROOT)) {
    "RATE_LIMIT" -> "Höchstens 3 Sendungen pro Stunde"
    "UNAUTHORIZED" -> "Nicht angemeldet."
    "OFFLINE" -> "Keine Verbindung – bitte erneut versuchen."
    "NOT_FOUND", "BAD_SALE", "UNKNOWN_SALE" -> "Verkauf nicht gefunden"
    "NOT_FINALIZED" -> "Noch nicht versendet – zuerst abschliessen"
    "NO_EMAIL" -> "Keine E-Mail-Adresse hinterlegt"
    "NO_IMAGES" -> "Tickets nicht gefunden"
    else -> "Tickets konnten nicht erneut gesendet werden."
}
