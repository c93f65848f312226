/*
 * Tracks a quote request as idle, loading, ready with a quote, or failed with optional code and
 * message.
 */
package ch.dranera.taporder

sealed class BonQuoteState {
    object Idle : BonQuoteState()
    object Loading : BonQuoteState()
    data class Ready(override val quote: BonQuote) : BonQuoteState()
    data class Failed(val code: String?, val message: String) : BonQuoteState()

    val isLoading: Boolean get() = this is Loading
    val errorMessage: String? get() = (this as? Failed)?.message
    /**
     * Only Ready overrides this, so every other state yields null.
     */
    open val quote: BonQuote? get() = null
}
