/*
 * Holds a wallet top-up's progress as idle, working, succeeded with an outcome, or failed; outcome
 * and isWorking read it without a when.
 */
package ch.dranera.taporder

sealed class WalletTopupState {
    object Idle : WalletTopupState()
    data class Working(val clientRef: String) : WalletTopupState()
    data class Succeeded(val value: WalletTopupOutcome) : WalletTopupState()
    data class Failed(
        val clientRef: String,
        val code: String?,
        val message: String,
        val pending: Boolean,
    ) : WalletTopupState()

    val outcome: WalletTopupOutcome? get() =
        (this as? Succeeded)?.value
    val isWorking: Boolean get() = this is Working
}
