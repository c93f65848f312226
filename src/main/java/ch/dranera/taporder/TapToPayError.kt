package ch.dranera.taporder

/**
 * Fehler des Tap-to-Pay-Zahlungsweges. Jeder Fall trägt eine fertige Klartext-Beschreibung.
 */
sealed class TapToPayError(val errorDescription: String) : Exception(errorDescription) {
    /** Es ist kein Login vorhanden. */
    data object MissingLoginToken :
        TapToPayError("Kein Login – bitte neu anmelden, um Kartenzahlung zu nutzen.")

    /** Die Stripe-Location-ID ist nicht konfiguriert. */
    data object MissingLocationId :
        TapToPayError("Stripe Location ID fehlt in der App-Konfiguration.")

    /** Login abgelaufen. */
    data object Unauthorized :
        TapToPayError("Login abgelaufen – bitte neu anmelden.")

    /** Tap-to-Pay-Bedingungen des Vereins sind vom Admin noch nicht bestätigt. */
    data object TermsNotAccepted :
        TapToPayError("Die Tap-to-Pay-Bedingungen wurden vom Vereins-Admin noch nicht bestätigt. Bitte im Webportal abschliessen; Helfer müssen die Bedingungen nicht akzeptieren.")

    /** Kartenzahlung für diesen Verein nicht freigeschaltet. */
    data object CardNotReady :
        TapToPayError("Tap to Pay ist für diesen Verein noch nicht freigeschaltet. Bitte wende dich an den Vereins-Admin – er aktiviert die Kartenzahlung über die Website (vereinskasse.example).")

    /** Auf diesem Gerät konnte kein kontaktloser Leser gestartet werden. */
    data object NoReaderDiscovered :
        TapToPayError("Tap to Pay konnte auf diesem Gerät nicht gestartet werden.")

    /** Android-Version ist für Tap to Pay zu alt (mind. Android 13). */
    data object OsVersionNotSupported :
        TapToPayError("Für Tap to Pay ist Android 13 oder neuer nötig. Bitte aktualisiere dein Gerät in den Einstellungen › System › Softwareupdate.")

    /** Fehler mit eigener Meldung. */
    data class Network(val networkMessage: String) : TapToPayError(networkMessage)
}
