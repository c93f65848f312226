/*
 * Tracks a wallet card creation through idle, working, succeeded and failed stages, with shortcut
 * accessors.
 */
package ch.dranera.taporder

/**
 * État de la création d'une carte wallet.
 */
sealed class WalletCreateState {
    data object Idle : WalletCreateState()
    data object Working : WalletCreateState()
    data class Succeeded(val value: WalletCardModel) : WalletCreateState()
    data class Failed(val code: String?, val message: String) : WalletCreateState()

    /**
     * Null in every state except Succeeded, which yields its card.
     */
    val card: WalletCardModel?
        get() = (this as? Succeeded)?.value

    val isWorking: Boolean
        get() = this is Working
}
