package ch.dranera.taporder

import java.util.Date

data class OrderThreadOutboxEntry(
    val clientRef: String,
    val orderId: Int,
    val text: String,
    var sentAt: Date,
    var failedMessage: String?,
    var finalFailure: Boolean = false,
    var closeAfterSend: Boolean = false
) {
    /**
     * The id is the clientRef, so entries with equal clientRef share one id.
     */
    val id: String
        get() = clientRef

    // An entry counts as still sending until a failure message has been recorded
    val isSending: Boolean
        get() = failedMessage == null

}
