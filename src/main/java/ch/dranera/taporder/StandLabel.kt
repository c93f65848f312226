/*
 * Turns server error codes into German messages for the stand item screens, matching codes
 * case-insensitively, while two shared constants hold the texts for an unreachable server and for
 * a lost reply.
 */
package ch.dranera.taporder

import java.util.Locale

/** Maps server error codes to German user-facing texts; unknown codes get a generic text. */
internal object StandLabel {
    /**
     * A null code becomes an empty string, which matches no case and so gets the generic fallback
     * text.
     */
    fun errorText(code: String?): String {
        // Upper-casing with Locale.ROOT keeps matching independent of the device locale, e.g.
        // under a Turkish locale "unauthorized" would otherwise not become UNAUTHORIZED;
        // "stand_offline" maps to offlineMessage, the same text as an unreachable server.
        return when ((code ?: "").uppercase(Locale.ROOT)) {
            "APP_UPDATE_REQUIRED" -> "Diese Funktion braucht eine neuere App-Version."
            "STAND_UNAVAILABLE" -> "Stand-Artikel sind auf diesem Server nicht verfügbar."
            "STAND_FORBIDDEN" -> "Diese Funktion gibt es nur für das Stand-Login."
            "STAND_NO_MENU" -> "Dem Anlass ist keine Speisekarte zugeordnet. Bitte auf der Webseite eine Karte wählen."
            "STAND_ITEM_NOT_FOUND" -> "Artikel nicht gefunden. Die Liste wird neu geladen."
            "STAND_INVALID_NAME" -> "Bitte einen Namen mit 1 bis 150 Zeichen eingeben."
            "STAND_INVALID_PRICE" -> "Der Preis muss zwischen 0.00 und 1000.00 liegen (in 5-Rappen-Schritten)."
            "STAND_INVALID_STOCK" -> "Die Menge muss eine ganze Zahl von 0 bis 9999 sein (leer = unbegrenzt)."
            "STAND_INVALID_OUTPUT" -> "Diese Ausgabe gibt es in diesem Anlass nicht. Bitte eine andere wählen."
            "STAND_OUTPUT_ALL_NOT_ALLOWED" -> "«Alle Ausgaben» ist nicht mehr wählbar. Bitte «Keine» oder eine bestimmte Ausgabe wählen."
            "STAND_INVALID_IMAGE" -> "Das Bild ist ungültig. Bitte erneut aufnehmen."
            "RATE_LIMITED" -> "Zu viele Bilder in kurzer Zeit – bitte später erneut versuchen."
            "STAND_OFFLINE" -> offlineMessage
            "NOT_AUTHENTICATED" -> "Nicht angemeldet – bitte neu anmelden."
            "UNAUTHORIZED" -> "Login abgelaufen – bitte neu anmelden."
            else -> "Stand-Artikel: Vorgang fehlgeschlagen."
        }
    }

    /** The server can't be reached. */
    const val offlineMessage =
        "Keine Verbindung zum Server. Artikel lassen sich nur mit Verbindung speichern – bitte kurz warten und erneut versuchen."

    /** The response was lost on a mutation with an unknown outcome. */
    const val noReplyMessage =
        "Verbindung unterbrochen – keine Rückmeldung vom Server. Bitte zuerst in der Artikelliste prüfen, ob die Änderung schon übernommen wurde, und erst dann erneut versuchen."
}
