/*
 * Sealed state for a deposit return or cancellation command: idle, working, succeeded with an
 * outcome, or failed with a message, with accessors that read it without casts.
 */
package ch.dranera.taporder

/** Storn-/Rückgabe-Status der Depot-Karte. */
sealed class DepositCommandState {
    object Idle : DepositCommandState()
    object Working : DepositCommandState()
    data class Succeeded(override val outcome: DepositReturnOutcome) : DepositCommandState()
    data class Failed(val message: String) : DepositCommandState()

    val isWorking: Boolean get() = this is Working
    val errorMessage: String?
        get() = (this as? Failed)?.message

    open val outcome: DepositReturnOutcome?
        get() = null
}
