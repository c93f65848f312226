package ch.dranera.taporder

/**
 * Einheitlicher Text und Anzeigedauer für den Hinweis, dass die
 * Anzeige-Kopplung geschützt ist.
 */
object DisplayLockHintToast {
    /**
     * Kept in one constant so every caller shows identical wording.
     */
    const val text = "Kopplung geschützt – am Ausgabe-Gerät trennen"

    /** Anzeigedauer des Hinweises in Millisekunden. */
    const val autoHideMillis: Long = 2_500
}
