/*
 * Tracks loading of wallet transaction history; only Loaded carries a code and transactions.
 */
package ch.dranera.taporder

/**
 * Cycle de vie du chargement de l'historique.
 */
sealed class WalletHistoryState {
    data object Idle : WalletHistoryState()
    data object Loading : WalletHistoryState()
    data class Loaded(val code: String, val list: List<WalletTransactionModel>) :
        WalletHistoryState()
    data class Failed(val message: String) : WalletHistoryState()

    /**
     * Empty outside Loaded, so callers can render the list without matching on state.
     */
    val transactions: List<WalletTransactionModel>
        get() = (this as? Loaded)?.list ?: emptyList()
}
