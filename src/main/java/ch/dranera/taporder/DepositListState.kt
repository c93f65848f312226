/*
 * Sealed load state for the recent-returns list: idle, loading, loaded, or failed with a message.
 */
package ch.dranera.taporder

/** Lade-Status der Depot-Karte (letzte Rückgaben). */
sealed class DepositListState {
    object Idle : DepositListState()
    object Loading : DepositListState()
    object Loaded : DepositListState()
    data class Failed(val message: String) : DepositListState()
}
