/*
 * Tracks a wallet card resend request: idle, in progress, success with a possibly masked email, or
 * failure with a message.
 */
package ch.dranera.taporder

sealed class WalletResendState {
    object Idle : WalletResendState()
    data class Working(val code: String) : WalletResendState()
    data class Succeeded(val code: String, val emailMasked: String?) : WalletResendState()
    data class Failed(val code: String?, val message: String) : WalletResendState()

    val isWorking: Boolean get() = this is Working

    val errorMessage: String?
        get() = (this as? Failed)?.message
}
