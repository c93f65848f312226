package ch.dranera.taporder

import ch.dranera.taporder.core.value
import java.util.Date
import org.json.JSONObject

// Handlers that apply order question and order thread results and pushes to the service state.
fun LoginWebSocketService.handleSendOrderQuestionResult(json: JSONObject) {
    val clientRef = BonJSON.trimmedOrNil(json.value("client_ref")) ?: return
    // Results for refs no longer pending are ignored, such as after the fallback or a reset.
    if (!pendingOrderQuestionSends.containsKey(clientRef)) return
    // Only a boolean true counts; a truthy string or number does not.
    val ok = json.value("ok") == true
    // An ok reply whose question fails to parse goes down the failure path below.
    val question = if (ok) OrderQuestionModel.parse(json.value("question")) else null
    if (question != null) {
        pendingOrderQuestionSends.remove(clientRef)
        orderQuestionsOutgoing = upsertQuestion(question, orderQuestionsOutgoing).first
        orderQuestionSendStates = orderQuestionSendStates +
            (clientRef to OrderQuestionSendState.Sent(question.id))
        val thread = OrderQuestionThread.parse(json.value("thread"))
        if (thread != null) {
            // A thread in the reply switches to server threads, so later updates skip the legacy
            // rebuild.
            orderThreadsFromServer = true
            upsertOrderThread(thread)
        } else if (orderThreadsFromServer) {
            loadOrderQuestions()
        } else {
            rebuildLegacyOrderThreads()
        }
        return
    }
    val code = BonJSON.trimmedOrNil(json.value("code"))
    val message = BonJSON.trimmedOrNil(json.value("message"))
        ?: BonJSON.trimmedOrNil(json.value("error"))
        ?: OrderQuestionLabel.errorText(code)
    // A failure without a code keeps the pending entry, so a later result for this clientRef still
    // passes the check above.
    if (code != null) pendingOrderQuestionSends.remove(clientRef)
    orderQuestionSendStates = orderQuestionSendStates +
        (clientRef to OrderQuestionSendState.Failed(message))
}

fun LoginWebSocketService.handleOrderQuestionPush(json: JSONObject) {
    val q = OrderQuestionModel.parse(json.value("question")) ?: return
    orderQuestionsIncoming = upsertQuestion(q, orderQuestionsIncoming).first
    if (orderThreadsFromServer) {
        // In server mode, only message ids not seen yet trigger a reload.
        if (q.id !in knownThreadMessageIds) loadOrderQuestions()
        return
    }
    // Read before the rebuild, which may change knownThreadMessageIds.
    val hadMessage = q.id in knownThreadMessageIds
    rebuildLegacyOrderThreads()
    if (!hadMessage && !q.isAnswered) {
        announceOrderThreadMessage(
            OrderQuestionMessage(
                id = q.id,
                text = q.text,
                fromName = q.fromName,
                fromRole = q.fromRole,
                isAgent = false,
                createdAt = q.createdAt
            ),
            q.orderId
        )
    }
}

fun LoginWebSocketService.handleOrderQuestionAnswered(json: JSONObject) {
    val q = OrderQuestionModel.parse(json.value("question")) ?: return
    // Taken before the upsert so the move to answered can be detected below.
    val previous = orderQuestionsOutgoing.firstOrNull { it.id == q.id }
    orderQuestionsOutgoing = upsertQuestion(q, orderQuestionsOutgoing).first
    // Only updates a question already in the incoming list; answers never add one there.
    if (orderQuestionsIncoming.any { it.id == q.id }) {
        orderQuestionsIncoming = upsertQuestion(q, orderQuestionsIncoming).first
    }
    if (orderThreadsFromServer) {
        loadOrderQuestions()
        return
    }
    rebuildLegacyOrderThreads()
    val wasAnswered = previous?.isAnswered == true
    if (q.isAnswered && !wasAnswered) {
        announceOrderThreadMessage(
            OrderQuestionMessage(
                id = -q.id,
                text = q.answer ?: "Beantwortet",
                fromName = q.answeredByName ?: q.toName,
                fromRole = null,
                isAgent = false,
                createdAt = q.answeredAt
            ),
            q.orderId
        )
    }
}

fun LoginWebSocketService.handleAnswerOrderQuestionResult(json: JSONObject) {
    val ok = json.value("ok") == true
    val question = if (ok) OrderQuestionModel.parse(json.value("question")) else null
    if (question != null) {
        orderQuestionsAnswering = orderQuestionsAnswering - question.id
        orderQuestionsIncoming = upsertQuestion(question, orderQuestionsIncoming).first
        if (incomingOrderQuestion?.id == question.id) incomingOrderQuestion = null
        orderQuestionAnswerError = null
        val thread = OrderQuestionThread.parse(json.value("thread"))
        if (thread != null) {
            orderThreadsFromServer = true
            upsertOrderThread(thread)
        } else if (orderThreadsFromServer) {
            loadOrderQuestions()
        } else {
            rebuildLegacyOrderThreads()
        }
    } else {
        val id = BonJSON.intVal(json.value("id"))
        // Without a usable id, it is unknown which answer failed, so all are cleared.
        if (id > 0) orderQuestionsAnswering = orderQuestionsAnswering - id
        else orderQuestionsAnswering = emptySet()
        val code = BonJSON.trimmedOrNil(json.value("code"))
        orderQuestionAnswerError = BonJSON.trimmedOrNil(json.value("message"))
            ?: BonJSON.trimmedOrNil(json.value("error"))
            ?: OrderQuestionLabel.errorText(code)
        loadOrderQuestions()
    }
}

fun LoginWebSocketService.handleOrderQuestionRequestError(json: JSONObject, target: String) {
    val code = BonJSON.trimmedOrNil(json.value("code"))
    val message = BonJSON.trimmedOrNil(json.value("message"))
        ?: BonJSON.trimmedOrNil(json.value("error"))
        ?: OrderQuestionLabel.errorText(code)
    when (target) {
        "answer_order_question" -> {
            orderQuestionsAnswering = emptySet()
            orderQuestionAnswerError = message
        }
        "send_order_question" -> {
            val clientRef = BonJSON.trimmedOrNil(json.value("client_ref"))
            // Fails only this ref if it is still Sending; otherwise every send in Sending is
            // failed.
            if (clientRef != null && orderQuestionSendStates[clientRef] == OrderQuestionSendState.Sending) {
                orderQuestionSendStates = orderQuestionSendStates +
                    (clientRef to OrderQuestionSendState.Failed(message))
            } else {
                orderQuestionSendStates = orderQuestionSendStates.mapValues { (_, st) ->
                    if (st == OrderQuestionSendState.Sending) {
                        OrderQuestionSendState.Failed(message)
                    } else {
                        st
                    }
                }
            }
        }
        "send_order_thread_message" -> {
            val clientRef = BonJSON.trimmedOrNil(json.value("client_ref"))
            val refs = if (clientRef != null) {
                listOf(clientRef)
            } else {
                orderThreadOutbox.filter { it.isSending }.map { it.clientRef }
            }
            // The last argument says whether the server sent a code.
            refs.forEach { failOrderThreadMessage(it, message, code != null) }
        }
        "close_order_thread", "reopen_order_thread" -> {
            val orderId = BonJSON.intVal(json.value("order_id"))
            if (orderId > 0 && pendingThreadStateChanges.containsKey(orderId)) {
                revertOrderThreadStateChange(orderId, code)
            } else {
                // Keys are copied first, so reverting can change the map without disturbing the
                // loop.
                pendingThreadStateChanges.keys.toList().forEach { revertOrderThreadStateChange(it, code) }
            }
            orderQuestionAnswerError = message
        }
    }
}

fun LoginWebSocketService.fallbackOrderQuestionToDirectMessage(): Boolean {
    val now = Date().time
    // Picks the newest send still in Sending and under 10 s old. Sent at 1_000 ms, it qualifies at
    // 10_999 ms but not at 11_000 ms.
    val entry = pendingOrderQuestionSends.entries.filter { (clientRef, pending) ->
        orderQuestionSendStates[clientRef] == OrderQuestionSendState.Sending &&
            now - pending.sentAt.time < 10_000L
    }.maxByOrNull { it.value.sentAt.time } ?: return false
    val clientRef = entry.key
    val pending = entry.value
    // Dropped from pending first, so a late server result for this clientRef is ignored by
    // handleSendOrderQuestionResult.
    pendingOrderQuestionSends.remove(clientRef)
    val account = pending.legacyAccount
    if (!account.isNullOrEmpty()) {
        // Prefers legacyText, then the payload's "text", then an empty string.
        val text = pending.legacyText ?: pending.payload.optString("text", "")
        sendDirectMessage(account, text)
        orderQuestionSendStates = orderQuestionSendStates +
            (clientRef to OrderQuestionSendState.SentAsMessage)
    } else {
        orderQuestionSendStates = orderQuestionSendStates + (clientRef to
            OrderQuestionSendState.Failed(OrderQuestionLabel.errorText("APP_UPDATE_REQUIRED")))
    }
    // True means one pending send was handled, either sent as a direct message or marked failed.
    return true
}

fun LoginWebSocketService.resetOrderQuestionState() {
    orderQuestionsIncoming = emptyList()
    orderQuestionsOutgoing = emptyList()
    incomingOrderQuestion = null
    answeredOrderQuestion = null
    pendingQuestionsTab = false
    orderQuestionSendStates = emptyMap()
    orderQuestionsAnswering = emptySet()
    orderQuestionAnswerError = null
    pendingOrderQuestionSends.clear()
    orderQuestionThreads = emptyList()
    pendingQuestionThreadOrderId = null
    incomingOrderThreadNotice = null
    orderThreadOutbox = emptyList()
    activeOrderThreadId = null
    // Back to legacy mode until a reply carries a thread again.
    orderThreadsFromServer = false
    knownThreadMessageIds = mutableSetOf()
    pendingThreadStateChanges.clear()
}
