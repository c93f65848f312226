/*
 * Models a table payment's lifecycle: idle, pending, succeeded with a result, or failed with an
 * optional code and a message.
 */
package ch.dranera.taporder

sealed class TablePaymentState {
    object Idle : TablePaymentState()
    object Pending : TablePaymentState()
    data class Succeeded(val result: TablePaymentResult) : TablePaymentState()
    data class Failed(val code: String?, val message: String) : TablePaymentState()
}
