package ch.dranera.taporder

/// Ergebnis eines ausgeführten Wertkarten-Markpaids.
data class WalletMarkPaidSummary(
    val orderId: Int,
    val walletAmount: Double,
    val walletCodeShort: String?,
    val walletBalance: Double?
)
