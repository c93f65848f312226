/*
 * Loading state of the Twint view; only Failed carries a message.
 */
package ch.dranera.taporder

/** Lade-Zustand der Twint-Ansicht. */
sealed class TwintLoadState {
    object Idle : TwintLoadState()
    object Loading : TwintLoadState()
    object Loaded : TwintLoadState()
    data class Failed(val message: String) : TwintLoadState()
}
