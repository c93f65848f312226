package ch.dranera.taporder

/**
 * File-private, so only code in this file can create or read it.
 */
private data class WalletDoneInfo(
    val outcome: WalletTopupOutcome?,
    val amount: Double,
    val newCard: Boolean,
    val message: String?,
    val pending: Boolean,
    val withoutEmail: Boolean = false,
)
