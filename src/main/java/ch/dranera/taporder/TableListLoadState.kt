/*
 * Tracks table list loading: idle, loading, loaded, or failed with a message.
 */
package ch.dranera.taporder

sealed class TableListLoadState {
    object Idle : TableListLoadState()
    object Loading : TableListLoadState()
    object Loaded : TableListLoadState()
    data class Failed(val message: String) : TableListLoadState()
}
