/*
 * Four mark-paid states; only Failed carries data, a message, the rest are singleton objects.
 */
package ch.dranera.taporder

/**
 * Zustand des „bezahlt markieren"-Vorgangs.
 */
sealed class MarkPaidState {
    object Idle : MarkPaidState()
    object Pending : MarkPaidState()
    object Succeeded : MarkPaidState()
    data class Failed(val message: String) : MarkPaidState()
}
