/*
 * Holds one question-thread notice, tied to its order through orderId.
 */
package ch.dranera.taporder

data class OrderQuestionThreadNotice(
    val id: Int,
    val orderId: Int,
    val title: String,
    val fromLabel: String,
    val text: String
)
