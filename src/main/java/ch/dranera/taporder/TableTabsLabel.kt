/*
 * Maps server error codes for a table payment to German user messages, comparing known codes after
 * uppercasing. NO_OPEN_ORDERS and ORDER_IDS_REQUIRED share one text, and TABLE_OFFLINE reuses
 * offlineMessage. Unknown codes fall through to PaymentMethodLabel for wallet and bon codes, or
 * else to a generic booking failure.
 */
package ch.dranera.taporder

object TableTabsLabel {

    /** Fehlertext je Server-Code. */
    fun errorText(code: String): String = when (code.uppercase()) {
        "UNKNOWN_TABLE" ->
            "Dieser Tisch ist für den Anlass nicht hinterlegt. " +
                "Bitte auf der Webseite unter Verwalten → Tische ergänzen."
        "APP_UPDATE_REQUIRED" ->
            "Diese Funktion braucht eine neuere App-Version."
        "TABLE_TABS_DISABLED" ->
            "Das Anschreiben auf Tische ist für diesen Anlass nicht aktiviert."
        "TABLE_CLAIMED" -> "An diesem Tisch kassiert gerade jemand anderes."
        "ALREADY_PAID" -> "Diese Bestellungen wurden bereits bezahlt."
        "TABLE_CHANGED" ->
            "Die offenen Bestellungen dieses Tisches haben sich geändert. " +
                "Die Liste wird neu geladen."
        "NO_OPEN_ORDERS" -> "An diesem Tisch ist keine offene Bestellung mehr."
        "ORDER_IDS_REQUIRED" -> "An diesem Tisch ist keine offene Bestellung mehr."
        "NOT_AUTHENTICATED" -> "Nicht angemeldet – bitte neu anmelden."
        "TABLE_OFFLINE" -> offlineMessage
        else ->
            if (code.startsWith("WALLET_")) PaymentMethodLabel.walletErrorFallback(code)
            else if (code.startsWith("BON_") || code == "PAYMENT_METHOD_REQUIRED")
                // PAYMENT_METHOD_REQUIRED has no WALLET_ or BON_ prefix, yet it is routed to the
                // bon fallback together with the BON_ codes.
                PaymentMethodLabel.bonErrorFallback(code)
            else "Die Sammelzahlung konnte nicht verbucht werden."
    }

    /** Hinweistext bei fehlender Verbindung. */
    const val offlineMessage =
        "Keine Verbindung zum Server. Eine Sammelzahlung für einen Tisch " +
            "braucht eine Verbindung – bitte kurz warten und erneut versuchen."
}
