/*
 * Three card payment results; only Failed carries a message.
 */
package ch.dranera.taporder

sealed class CardPaymentOutcome {
    data object Success : CardPaymentOutcome()
    data class Failed(val message: String) : CardPaymentOutcome()
    data object Cancelled : CardPaymentOutcome()
}
