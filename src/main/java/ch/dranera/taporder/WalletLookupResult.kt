package ch.dranera.taporder

/// Ergebnis einer Wertkarten-Abfrage: Karte, letzte Buchungen und Einstellungen.
data class WalletLookupResult(
    var card: WalletCardModel,
    var recent: List<WalletTransactionModel>,
    /** Wertkarte ↔ Preissystem (Bereich). */
    var settings: WalletTopupSettings
) {
    /**
     * This is read from the card on each access, so replacing the card changes it too.
     */
    val canTopup: WalletCanTopup? get() = card.canTopup
}
