package ch.dranera.taporder

/** State of a payment-related command sent to the server (pay, claim, storno, edit, deposit, ...). */
sealed class PaymentCommandState {
    object Idle : PaymentCommandState()
    object Working : PaymentCommandState()
    object Ok : PaymentCommandState()
    data class Failed(val message: String) : PaymentCommandState()

    companion object {
        /** [Idle] typed as the sealed class, as initial value of a state holder. */
        val IDLE: PaymentCommandState = Idle
    }
}
