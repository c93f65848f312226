/*
 * Maps payment-method codes and server error codes to German user-facing labels, and holds fixed
 * messages for online payments, vouchers (bons) and wallet cards. text lowercases the method
 * before matching, so "CASH" gives "Bar", while an unknown code comes back unchanged in its
 * original case and null gives an empty string. bonErrorFallback handles voucher codes and passes
 * any code starting with "WALLET_" to walletErrorFallback, which uppercases before matching.
 * Nothing holds mutable state; every member is a constant or a pure function.
 */
package ch.dranera.taporder

object PaymentMethodLabel {
    const val onlineMethod = "online"

    const val onlineText = "Online (Stripe)"

    const val onlineSymbol = "globe"

    const val tapToPay = "Tap to Pay"

    const val onlineStornoHint =
        "Online bezahlt – die Rückerstattung erfolgt über Stripe bzw. das Dashboard. Hier wird nur die Bestellung gestrichen."

    const val bonOfflineMessage =
        "Keine Verbindung. Bons können nur online eingelöst werden – bitte die Verbindung prüfen und erneut abschliessen, oder die Bons entfernen."

    const val bonNoReplyMessage =
        "Keine Rückmeldung vom Server. Bitte in den Bestellungen prüfen, ob die Zahlung angekommen ist; sonst erneut abschliessen."

    const val walletOfflineMessage =
        "Keine Verbindung. Wertkarten können nur online gelesen, aufgeladen und eingelöst werden."

    const val walletNoReplyMessage =
        "Keine Rückmeldung vom Server. Bitte die Karte erneut scannen und den Saldo prüfen."

    /**
     * The method is not trimmed, unlike in isOnline, so " cash" misses every branch and is
     * returned as " cash". An unknown value such as "Voucher" is also returned unchanged.
     */
    fun text(method: String?): String {
        return when ((method ?: "").lowercase()) {
            "cash" -> "Bar"
            "card" -> "Karte"
            "twint" -> "Twint"
            "bon" -> "Bon / Helferbon"
            "wallet" -> "Wertkarte Tap&Order"
            "other" -> "Wertkarte (extern)"
            "online" -> "Online (Stripe)"
            "" -> ""
            else -> method ?: ""
        }
    }

    /**
     * Trimming and lowercasing means " Online " counts as online, while null and "" do not.
     */
    fun isOnline(method: String?): Boolean =
        (method ?: "").trim().lowercase() == onlineMethod

    /**
     * Matching here is case-sensitive, so "bon_exhausted" gets the generic message.
     * PAYMENT_METHOD_REQUIRED is caught before the "WALLET_" check. APP_UPDATE_REQUIRED lacks that
     * prefix, so through this path it also gets the generic voucher message.
     */
    fun bonErrorFallback(code: String): String {
        return when (code) {
            "BON_TOO_MANY" -> "Zu viele Bons für eine Bestellung (maximal 10)."
            "BON_EXHAUSTED" -> "Dieser Bon ist aufgebraucht."
            "BON_NOT_APPLICABLE" -> "Dieser Bon deckt keine Position dieser Bestellung."
            "BON_ORDER_REQUIRED" -> "Bons können nur für eine einzelne Bestellung eingelöst werden."
            "BON_HELPER_NAME_REQUIRED" -> "Für diesen Bon muss der Name des Helfers eingegeben werden."
            "BON_NOT_FOUND" -> "Bon nicht gefunden."
            "BON_DISABLED" -> "Bons sind für diesen Anlass nicht freigeschaltet."
            "PAYMENT_METHOD_REQUIRED" -> "Für den Restbetrag fehlt die Zahlungsart."
            else ->
                if (code.startsWith("WALLET_")) walletErrorFallback(code)
                else "Bon konnte nicht eingelöst werden."
        }
    }

    /**
     * The code is uppercased first, so "wallet_blocked" matches "WALLET_BLOCKED". WALLET_OFFLINE
     * reuses walletOfflineMessage, so both paths show the same offline text.
     */
    fun walletErrorFallback(code: String): String = when (code.uppercase()) {
        "WALLET_DISABLED" -> "Die Tap&Order-Wertkarte ist für diesen Anlass nicht eingeschaltet."
        "WALLET_FORBIDDEN" -> "Mit dieser Rolle dürfen keine Wertkarten ausgegeben oder aufgeladen werden."
        "WALLET_NOT_FOUND" -> "Diese Wertkarte ist nicht bekannt."
        "WALLET_BLOCKED" -> "Diese Wertkarte ist gesperrt."
        "WALLET_EXPIRED" -> "Diese Wertkarte ist abgelaufen."
        "WALLET_INSUFFICIENT" -> "Das Guthaben der Wertkarte reicht nicht."
        "WALLET_ORDER_REQUIRED" -> "Eine Wertkarte kann nur für eine einzelne Bestellung eingelöst werden."
        "WALLET_WRONG_EVENT" -> "Diese Wertkarte gilt für einen anderen Anlass."
        "WALLET_INVALID_CODE" -> "Ungültiger Wertkarten-Code."
        "WALLET_INVALID_AMOUNT" -> "Ungültiger Betrag für die Wertkarte."
        "WALLET_LIMIT" -> "Der Betrag liegt ausserhalb der erlaubten Grenzen " +
            "(Mindest-/Höchstaufladung oder Höchstguthaben)."
        "WALLET_DUPLICATE" -> "Diese Buchung wurde bereits ausgeführt."
        "PAYMENT_METHOD_REQUIRED" -> "Für den Restbetrag fehlt die Zahlungsart."
        "WALLET_OFFLINE" -> walletOfflineMessage
        "WALLET_RATE_LIMIT" -> "Zu viele unbekannte Codes. Bitte kurz warten und dann erneut versuchen."
        "APP_UPDATE_REQUIRED" -> "Für die Wertkarte wird eine neuere App-Version benötigt."
        else -> "Wertkarte konnte nicht verarbeitet werden."
    }
}
