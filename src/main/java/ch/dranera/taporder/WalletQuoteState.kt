/*
 * Tracks a quote request's lifecycle. Each accessor yields null or false unless the state is the
 * one it reads.
 */
package ch.dranera.taporder

sealed class WalletQuoteState {
    object Idle : WalletQuoteState()
    object Loading : WalletQuoteState()
    data class Ready(val value: WalletQuote) : WalletQuoteState()
    data class Failed(val code: String?, val message: String) : WalletQuoteState()

    val quote: WalletQuote?
        get() = (this as? Ready)?.value
    val isLoading: Boolean
        get() = this is Loading
    val errorMessage: String?
        get() = (this as? Failed)?.message
}
