/*
 * Holds the German user-facing texts for deposit returns and cancellations. Fixed titles and
 * messages are constants, and the output and cart line builders fall back to „Geschirr“ when the
 * type name is null or empty. A mapping turns backend error codes into display text, and errorText
 * is the entry point that adds a generic fallback. Several constants are reused inside that
 * mapping: the no-payment-reference text and noReplyMessage (reached through the noReplyCode value
 * "NO_REPLY"). Editing those constants therefore changes the matching error texts too.
 * cardRefundUncertainMessage inserts the status string verbatim.
 */
package ch.dranera.taporder

/** Deutsche Depot-Texte. */
object DepositLabel {
    /**
     * Short titles are plain constants, with no formatting or placeholders.
     */
    const val returnActionTitle = "Rückgabe"

    /**
     * The no_payment_reference branch of knownErrorText returns this same constant, so a direct
     * use and that error code always show identical text.
     */
    const val noPaymentReferenceMessage =
        "Für diese Karte ist keine Zahlungsreferenz hinterlegt – Depot bar, auf Wertkarte oder " +
            "als Gutschein zurückgeben."

    const val outputButtonTitle = "Depot"

    /**
     * Kept only as an identifier string; nothing in this object resolves or checks it.
     */
    const val systemImage = "arrow.3.trianglepath"

    /** Ausgabe-Zeile; ohne Typname „Geschirr“. */
    fun outputLabel(quantity: Int, typeName: String?): String =
        "Depot: $quantity × ${typeName?.takeIf { it.isNotEmpty() } ?: "Geschirr"}"

    /** Warenkorb-Zeile; ohne Typname „Geschirr“. */
    fun cartLabel(quantity: Int, typeName: String?): String =
        "Depot ($quantity × ${typeName?.takeIf { it.isNotEmpty() } ?: "Geschirr"})"

    /** Hinweis ohne Verbindung. */
    const val offlineMessage =
        "Depot-Rückgaben sind nur mit Verbindung möglich – sonst würde dieselbe Rückgabe doppelt gebucht."

    /**
     * The code is trimmed before matching, but matching is case-sensitive. errorText(" network ")
     * returns the connection text, while errorText("NETWORK") matches nothing and gets the generic
     * failure text. Only some codes are listed in both spellings, such as DEPOSIT_DISABLED and
     * deposit_disabled, or DEPOSIT_METHOD_NOT_ALLOWED and method_not_allowed. cancelNoReplyMessage
     * has no code here, so it is reachable only by direct use.
     */
    fun errorText(code: String): String =
        knownErrorText(code) ?: "Depot-Rückgabe konnte nicht verbucht werden."

    /** Anzeigetext für bekannte Backend-Codes. */
    fun knownErrorText(code: String): String? = when (code.trim()) {
        "invalid_request" -> "Ungültige Anfrage – bitte Stückzahlen prüfen."
        "forbidden_role" -> "Rückerstattungen auf die Karte dürfen nur freigegebene Rollen (z. B. Kasse) auslösen."
        "no_payment_reference" -> noPaymentReferenceMessage
        "card_not_ready" -> "Tap to Pay ist für diesen Verein noch nicht freigeschaltet."
        "NOT_AUTHENTICATED" -> "Nicht angemeldet – bitte neu anmelden."
        "unauthorized", "missing_token" -> "Login abgelaufen – bitte neu anmelden."
        "network" -> "Keine Verbindung zum Server. Bitte Netz prüfen und erneut versuchen."
        "cancelled" -> "Abgebrochen."
        "stripe_error" ->
            "Die Rückerstattung konnte nicht ausgelöst werden. Bitte bar zurückgeben oder später erneut versuchen."
        "APP_UPDATE_REQUIRED" ->
            "Bitte die App aktualisieren – Depot-Rückgaben brauchen eine neuere Version."
        "DEPOSIT_TOO_MANY_LINES" -> "Zu viele Geschirrtypen in einer Rückgabe (maximal 20)."
        "DEPOSIT_INVALID_QUANTITY" -> "Ungültige Stückzahl – je Geschirrtyp sind 1 bis 999 Stück möglich."
        "DEPOSIT_TYPE_NOT_FOUND" -> "Dieser Geschirrtyp ist nicht (mehr) aktiv. Bitte die Karte neu laden."
        "DEPOSIT_DISABLED", "deposit_disabled" -> "Depot ist für diesen Anlass nicht aktiviert."
        "DEPOSIT_WALLET_REQUIRED" -> "Bitte die Wertkarte des Gasts scannen."
        "DEPOSIT_WALLET_UNAVAILABLE" -> "Die Wertkarte Tap&Order ist für diesen Anlass nicht aktiv."
        "DEPOSIT_WALLET_NOT_CANCELLABLE" ->
            "Gutschriften auf die Wertkarte lassen sich hier nicht stornieren."
        "order_not_found" -> "Bestellung nicht gefunden, nicht bezahlt oder storniert."
        "DEPOSIT_RETURN_NOT_FOUND" -> "Diese Rückgabe wurde nicht gefunden."
        "DEPOSIT_RETURN_FORBIDDEN" ->
            "Nur wer die Rückgabe verbucht hat – oder die Kasse – darf sie stornieren."
        "DEPOSIT_RETURN_NOT_CANCELLABLE" ->
            "Diese Rückgabe lässt sich nicht stornieren (Karte oder Wertkarte)."
        "DEPOSIT_RETURN_ALREADY_CANCELLED" -> "Diese Rückgabe ist bereits storniert."
        "refund_exceeds_payment" -> "Der Betrag übersteigt den Rest der Kartenzahlung."
        "too_many_requests" ->
            "Für diese Bestellung läuft gerade eine Rückerstattung. Bitte einen Moment warten."
        "deposit_exceeds_open" ->
            "Mehr Geschirr als bei dieser Bestellung noch offen ist."
        "server_error" -> "Serverfehler – bitte erneut versuchen."
        "DEPOSIT_METHOD_NOT_ALLOWED", "method_not_allowed" ->
            "Diese Rückzahlart ist für diesen Anlass oder diese Rolle nicht freigegeben."
        "DEPOSIT_BON_REQUIRED" -> "Bitte einen Bon-Typ für den Depot-Gutschein wählen."
        "DEPOSIT_BON_NOT_FOUND" -> "Der gewählte Bon-Typ ist nicht (mehr) aktiv."
        "DEPOSIT_BON_LIMITED" ->
            "Dieser Bon-Typ hat ein Kontingent und eignet sich nicht als Depot-Gutschein."
        "DEPOSIT_EXCEEDS_OPEN" ->
            "Mehr Geschirr als noch offen ist. Es kann nur zurückgenommen werden, was ausgegeben wurde."
        "DEPOSIT_CARD_NOT_CANCELLABLE", "DEPOSIT_CARD_VIA_HTTP" ->
            "Rückerstattungen auf die Karte laufen über «Auf Karte zurückerstatten» und sind endgültig."
        "NO_REPLY" -> noReplyMessage
        else -> null
    }

    /** Fehlercode für eine fehlende Antwort des Servers. */
    const val noReplyCode = "NO_REPLY"

    /** Keine Antwort vom Server; ob die Rückgabe verbucht wurde, ist offen. */
    const val noReplyMessage =
        "Keine Rückmeldung vom Server. Bitte in «Letzte Rückgaben» prüfen, ob die Rückgabe verbucht wurde; sonst erneut verbuchen."

    /** Keine Antwort vom Server; ob das Storno durchging, ist offen. */
    const val cancelNoReplyMessage =
        "Keine Rückmeldung vom Server. Bitte in «Letzte Rückgaben» prüfen, ob die Rückgabe storniert wurde; sonst erneut stornieren."

    /** Rückgabenliste ohne Verbindung. */
    const val listOfflineMessage = "Keine Verbindung – Rückgaben können nur online geladen werden."

    /** Kartenerstattung mit noch unklarem Status. */
    fun cardRefundUncertainMessage(status: String): String =
        "Die Rückerstattung meldet den Status «$status». Bitte in der Bestellübersicht (Web) prüfen, " +
            "ob das Geld zurückgeht, bevor Depot bar zurückgegeben wird."
}
