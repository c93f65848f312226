/*
 * Models a wallet lookup as idle, loading with the queried code, ready with a result, or failed.
 * Each computed property yields null or false outside its own state.
 */
package ch.dranera.taporder

sealed class WalletLookupState {
    object Idle : WalletLookupState()
    data class Loading(val code: String) : WalletLookupState()
    data class Ready(val value: WalletLookupResult) : WalletLookupState()
    data class Failed(val code: String?, val message: String) : WalletLookupState()

    /// Anzeige-Helfer für den aktuellen Zustand.
    val result: WalletLookupResult?
        get() = (this as? Ready)?.value

    val isLoading: Boolean
        get() = this is Loading

    val errorMessage: String?
        get() = (this as? Failed)?.message

    val errorCode: String?
        get() = (this as? Failed)?.code
}
