/*
 * Steps of sending an order question: in progress, saved with an id, sent as a message, or failed.
 */
package ch.dranera.taporder

sealed class OrderQuestionSendState {
    object Sending : OrderQuestionSendState()
    data class Sent(val questionId: Int) : OrderQuestionSendState()
    object SentAsMessage : OrderQuestionSendState()
    data class Failed(val message: String) : OrderQuestionSendState()
}
