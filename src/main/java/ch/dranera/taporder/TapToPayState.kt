/*
 * Closed set of tap-to-pay states; only Failed carries data, a message, so `when` expressions over
 * it can be exhaustive.
 */
package ch.dranera.taporder

sealed class TapToPayState {
    data object Idle : TapToPayState()
    data object Connecting : TapToPayState()
    data object Ready : TapToPayState()
    data object Processing : TapToPayState()
    data object Success : TapToPayState()
    data class Failed(val message: String) : TapToPayState()
}
