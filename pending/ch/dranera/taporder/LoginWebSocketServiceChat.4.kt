package ch.dranera.taporder

import ch.dranera.taporder.core.jsonArrayOf
import ch.dranera.taporder.core.jsonOf
import ch.dranera.taporder.core.value
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Date

fun LoginWebSocketService.handleOrderThreadStateResult(json: JSONObject, close: Boolean) {
    // Fall back to the thread's order_id when the top-level one is missing or not positive.
    var oid = BonJSON.intVal(json.value("order_id"))
    if (oid <= 0) {
        oid = BonJSON.intVal((json.value("thread") as? JSONObject)?.value("order_id"))
    }
    if (json.value("ok") == true) {
        if (oid > 0) pendingThreadStateChanges.remove(oid)
        OrderQuestionThread.parse(json.value("thread"))?.let { thread ->
            orderThreadsFromServer = true
            upsertOrderThread(thread)
            return
        }
        if (oid <= 0) return
        val existing = orderQuestionThreads.firstOrNull { it.orderId == oid }
        // A present closed_at wins even if it parses to null; otherwise a close keeps the known
        // closedAt or uses now, and anything else clears it.
        val closedAt = if (json.has("closed_at")) {
            WalletJSONDate.parse(json.value("closed_at"))
        } else if (close) {
            existing?.closedAt ?: Date()
        } else {
            null
        }
        val closedBy = BonJSON.trimmedOrNil(json.value("closed_by_name")) ?: existing?.closedByName
        setOrderThreadClosed(oid, closedAt, closedBy)
        return
    }
    val code = BonJSON.trimmedOrNil(json.value("code"))
    if (oid > 0) {
        revertOrderThreadStateChange(oid, code)
    } else {
        orderQuestionAnswerError = OrderQuestionLabel.errorText(code)
    }
    // A server message replaces the error text set from the code.
    BonJSON.trimmedOrNil(json.value("message"))?.let { msg -> orderQuestionAnswerError = msg }
    loadOrderQuestions()
}

fun LoginWebSocketService.handleOrderThreadChangedPush(json: JSONObject) {
    OrderQuestionThread.parse(json.value("thread"))?.let { thread ->
        orderThreadsFromServer = true
        pendingThreadStateChanges.remove(thread.orderId)
        upsertOrderThread(thread)
        return
    }
    val oid = BonJSON.intVal(json.value("order_id"))
    if (oid <= 0) return
    pendingThreadStateChanges.remove(oid)
    // With no local thread to patch, reload the list instead.
    if (orderQuestionThreads.none { it.orderId == oid }) {
        loadOrderQuestions()
        return
    }
    setOrderThreadClosed(
        oid,
        WalletJSONDate.parse(json.value("closed_at")),
        BonJSON.trimmedOrNil(json.value("closed_by_name"))
    )
}

// Reverts the most recent state change that was sent within the last 10 seconds.
fun LoginWebSocketService.fallbackOrderThreadStateChangeToLegacy(): Boolean {
    val now = Date()
    // Only changes sent under 10 s ago count; one sent 12 s ago is ignored.
    val recent = pendingThreadStateChanges.entries
        .filter { now.time - it.value.sentAt.time < 10_000 }
        .maxByOrNull { it.value.sentAt.time }
    val latest = recent ?: return false
    revertOrderThreadStateChange(latest.key, "SERVER_NO_ARCHIVE")
    return true
}

fun LoginWebSocketService.retryOrderThreadMessage(clientRef: String): Boolean {
    val idx = orderThreadOutbox.indexOfFirst { it.clientRef == clientRef }
    // Messages marked as final failures cannot be retried.
    if (idx < 0 || orderThreadOutbox[idx].finalFailure) return false
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) return false
    val m = orderThreadOutbox.toMutableList()
    // Resetting sentAt restarts the 15 s acknowledgement timeout.
    m[idx] = m[idx].copy(sentAt = Date(), error = null)
    orderThreadOutbox = m
    transmitOrderThreadMessage(clientRef)
    return true
}

fun LoginWebSocketService.discardOrderThreadMessage(clientRef: String) {
    orderThreadOutbox = orderThreadOutbox
        .filter { it.clientRef != clientRef }
}

fun LoginWebSocketService.failOrderThreadMessage(
    ref: String,
    message: String,
    terminal: Boolean = false
) {
    val idx = orderThreadOutbox.indexOfFirst { it.clientRef == ref }
    if (idx < 0) return
    val m = orderThreadOutbox.toMutableList()
    m[idx] = m[idx].copy(error = message, finalFailure = terminal)
    orderThreadOutbox = m
}

fun LoginWebSocketService.transmitOrderThreadMessage(ref: String) {
    val msg = orderThreadOutbox.firstOrNull { it.clientRef == ref } ?: return
    val json = encode(
        jsonOf(
            "type" to "send_order_thread_message",
            "order_id" to msg.orderId,
            "text" to msg.text,
            "client_ref" to ref
        )
    ) ?: run {
        failOrderThreadMessage(ref, OrderQuestionLabel.errorText("OFFLINE"))
        return
    }
    if (socketTask == null) {
        failOrderThreadMessage(ref, OrderQuestionLabel.errorText("OFFLINE"))
        return
    }
    // A non-null result from sendText is treated as a failed send; the entry is marked failed only
    // if it is still sending.
    if (sendText(json) != null) {
        if (orderThreadOutbox.firstOrNull { it.clientRef == ref }?.isSending == true) {
            failOrderThreadMessage(ref, OrderQuestionLabel.errorText("OFFLINE"))
        }
        return
    }
    // Mark the message as failed if the server has not acknowledged it in time.
    scope.launch {
        // The timer only fails a message that is still sending and whose sentAt is at least 14 s
        // old, so a retry (which resets sentAt) is not failed by an earlier send's timer.
        delay(15_000)
        orderThreadOutbox.firstOrNull { it.clientRef == ref }?.let { entry ->
            if (entry.isSending && Date().time - entry.sentAt.time >= 14_000) {
                failOrderThreadMessage(
                    ref,
                    "Keine Rückmeldung vom Server – bitte erneut senden."
                )
            }
        }
    }
}

fun LoginWebSocketService.markOrderThreadRead(orderId: Int) {
    if (orderId <= 0) return
    val threadIdx = orderQuestionThreads.indexOfFirst { it.orderId == orderId }
    if (threadIdx >= 0) {
        val arr = orderQuestionThreads.toMutableList()
        arr[threadIdx] = arr[threadIdx].copy(unreadCount = 0)
        orderQuestionThreads = arr
    }
    // Collect the unread ids before the map below marks them read; afterwards none would match.
    val questionIds = orderQuestionsIncoming
        .filter { it.orderId == orderId && !it.read }
        .map { it.id }
    if (orderQuestionsIncoming.any { it.orderId == orderId && !it.read }) {
        orderQuestionsIncoming = orderQuestionsIncoming.map {
            if (it.orderId == orderId) it.copy(read = true) else it
        }
    }
    // Local read state changes even when offline; the server is only told while connected.
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) {
        return
    }
    val json = jsonOf(
        "type" to "mark_order_questions_read",
        "order_id" to orderId
    )
    // The ids go out only when there were unread questions for the order.
    if (questionIds.isNotEmpty()) json.put("ids", jsonArrayOf(questionIds))
    val s = encode(json) ?: return
    sendText(s)
}
