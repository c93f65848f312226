package ch.dranera.taporder

/** UI state of resending a recent sale's receipt. */
sealed class RecentSaleResendState {
    object Idle : RecentSaleResendState()
    object Working : RecentSaleResendState()
    /**
     * Done holds the masked address shown after a successful resend.
     */
    data class Done(val masked: String) : RecentSaleResendState()
    data class Failed(val message: String) : RecentSaleResendState()
}
