package ch.dranera.taporder

import ch.dranera.taporder.core.value
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

// This file holds part of the order-chat helpers for LoginWebSocketService. It covers
// upserting and announcing order threads, rebuilding legacy threads, and handling
// push and result messages for the order questions.

// ─── Chronological order-chat threads ────────────────────────────────────────────
fun LoginWebSocketService.dismissOrderThreadNotice() { incomingOrderThreadNotice = null }

/** Merges a thread into the list and returns its newest incoming message not seen before, if any. */
fun LoginWebSocketService.upsertOrderThread(t: OrderQuestionThread): OrderQuestionMessage? {
    // Computed before the ids below are recorded, or the message would already count as known and
    // no new message would ever be returned.
    val freshMessage = t.messages.lastOrNull { !it.mine && it.id !in knownThreadMessageIds }
    knownThreadMessageIds.addAll(t.messages.map { it.id })
    val list = orderQuestionThreads.toMutableList()
    val idx = list.indexOfFirst { it.orderId == t.orderId }
    if (idx >= 0) list[idx] = list[idx].merged(t) else list.add(t)
    var sorted = OrderQuestionThread.sortedNewestFirst(list)
    // Capping happens after sorting, so an upserted thread older than the newest 50 is dropped
    // again.
    if (sorted.size > 50) sorted = sorted.take(50)
    // With this thread open and unread, it is marked read and null is returned, so no notice is
    // raised for a message the user is already viewing.
    if (activeOrderThreadId == t.orderId && sorted.firstOrNull { it.orderId == t.orderId }?.unread ?: 0 > 0) {
        orderQuestionThreads = sorted
        markOrderThreadRead(t.orderId)
        return null
    }
    orderQuestionThreads = sorted
    return freshMessage
}

fun LoginWebSocketService.announceOrderThreadMessage(m: OrderQuestionMessage, orderId: Int) {
    if (m.mine || activeOrderThreadId == orderId) return
    val thread = orderQuestionThreads.firstOrNull { it.orderId == orderId } ?: return
    incomingOrderThreadNotice = OrderQuestionThreadNotice(m.id, orderId, thread.title, m.fromLabel, m.text)
}

/** Builds threads from the legacy question lists when the server sends no threads. */
fun LoginWebSocketService.rebuildLegacyOrderThreads() {
    if (orderThreadsFromServer) return
    val old = OrderQuestionThread.fromLegacy(orderQuestionsIncoming, orderQuestionsOutgoing)
    knownThreadMessageIds.addAll(old.flatMap { it.messages.map { m -> m.id } })
    orderQuestionThreads = old
}

fun LoginWebSocketService.handleOrderThreadMessagePush(json: JSONObject) {
    val parsedThread = OrderQuestionThread.parse(json.value("thread"))
    if (parsedThread == null) { loadOrderQuestions(); return }
    orderThreadsFromServer = true
    val pushed = OrderQuestionMessage.parse(json.value("message"))
    // The pushed message is added only when the thread lacks its id. The list is then re-sorted so
    // that upsertOrderThread sees it as the last message.
    val thread = if (pushed != null && parsedThread.messages.none { it.id == pushed.id }) {
        parsedThread.copy(messages = OrderQuestionMessage.chronological(parsedThread.messages + pushed))
    } else parsedThread
    val fresh = upsertOrderThread(thread)
    if (fresh != null) announceOrderThreadMessage(fresh, thread.orderId)
}

fun LoginWebSocketService.handleSendOrderThreadMessageResult(json: JSONObject) {
    val ref = BonJSON.trimmedOrNil(json.value("client_ref")) ?: return
    val outbox = orderThreadOutbox.firstOrNull { it.clientRef == ref } ?: return
    if (json.value("ok") == true) {
        orderThreadsFromServer = true
        orderThreadOutbox = orderThreadOutbox.filter { it.clientRef != ref }
        val thread = OrderQuestionThread.parse(json.value("thread"))
        if (thread != null) upsertOrderThread(thread) else loadOrderQuestions()
        if (outbox.closeAfterSend) closeOrderThread(outbox.orderId)
    } else {
        val code = BonJSON.trimmedOrNil(json.value("code"))
        // The error text comes from "message", then "error", then the code. The flag is true only
        // when a code was sent.
        failOrderThreadMessage(ref, BonJSON.trimmedOrNil(json.value("message")) ?: BonJSON.trimmedOrNil(json.value("error"))
            ?: OrderQuestionLabel.errorText(code), code != null)
    }
}

fun LoginWebSocketService.fallbackOrderThreadMessageToLegacy(): Boolean {
    val now = Date()
    val outbox = orderThreadOutbox.filter { it.isSending && now.time - it.sentAt.time < 10_000 }
        .maxByOrNull { it.sentAt.time } ?: return false
    val questionSend = pendingOrderQuestionSends.values.filter { now.time - it.sentAt.time < 10_000 }
        .maxOfOrNull { it.sentAt.time }
    // A legacy question sent more recently than the outbox entry wins. The outbox is then left
    // untouched.
    if (questionSend != null && questionSend > outbox.sentAt.time) return false
    orderThreadOutbox = orderThreadOutbox.filter { it.clientRef != outbox.clientRef }
    val replyTarget = orderQuestionsIncoming.firstOrNull { it.orderId == outbox.orderId && !it.isAnswered }
    if (replyTarget != null) answerOrderQuestion(replyTarget.id, outbox.text)
    else if (sendOrderQuestion(outbox.orderId, null, null, outbox.text) == null) {
        // A failed legacy send puts the entry back with an update-required error, under the same
        // clientRef.
        orderThreadOutbox = orderThreadOutbox + OrderThreadOutboxEntry(outbox.clientRef, outbox.orderId, outbox.text,
            outbox.sentAt, OrderQuestionLabel.errorText("APP_UPDATE_REQUIRED"), true)
    }
    return true
}

fun upsertQuestion(q: OrderQuestionModel, list: List<OrderQuestionModel>): Pair<List<OrderQuestionModel>, Boolean> {
    val idx = list.indexOfFirst { it.id == q.id }
    // An existing id is replaced in place without re-sorting and reported as not new.
    if (idx >= 0) { val out = list.toMutableList(); out[idx] = q; return out to false }
    var out = OrderQuestionModel.sortedNewestFirst(listOf(q) + list)
    if (out.size > 100) out = out.take(100).toMutableList()
    return out to true
}

fun LoginWebSocketService.handleOrderQuestionsList(json: JSONObject) {
    if (json.value("ok") != true) return
    orderQuestionsIncoming = OrderQuestionModel.sortedNewestFirst(OrderQuestionModel.parseList(json.value("incoming")))
    orderQuestionsOutgoing = OrderQuestionModel.sortedNewestFirst(OrderQuestionModel.parseList(json.value("outgoing")))
    // Whether "threads" is an array decides the mode. Without it, threads are rebuilt from the
    // legacy lists.
    if (json.value("threads") is JSONArray) {
        orderThreadsFromServer = true
        val threads = OrderQuestionThread.parseList(json.value("threads")).take(50)
        knownThreadMessageIds.addAll(threads.flatMap { it.messages.map { m -> m.id } })
        orderQuestionThreads = threads
        val active = activeOrderThreadId
        if (active != null &&
            threads.firstOrNull { it.orderId == active }?.unread ?: 0 > 0) markOrderThreadRead(active)
    } else {
        orderThreadsFromServer = false
        rebuildLegacyOrderThreads()
    }
}
