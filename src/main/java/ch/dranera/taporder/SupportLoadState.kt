/*
 * Tracks support loading: idle, loading, loaded, or failed carrying an error message.
 */
package ch.dranera.taporder

sealed class SupportLoadState {
    object Idle : SupportLoadState()
    object Loading : SupportLoadState()
    object Loaded : SupportLoadState()
    data class Failed(val message: String) : SupportLoadState()
}
