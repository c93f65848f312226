/*
 * Tracks a list fetch: idle, in progress, finished, or failed with a message.
 */
package ch.dranera.taporder

sealed class StandListLoadState {
    object Idle : StandListLoadState()
    object Loading : StandListLoadState()
    object Loaded : StandListLoadState()
    data class Failed(val message: String) : StandListLoadState()
}
