/*
 * Extension functions on LoginWebSocketService that turn server replies about support tickets and
 * order questions into service state, and that send order questions over the socket. Result
 * handlers first check the "ok" flag, then assign whole new lists rather than editing the existing
 * ones. sendOrderQuestion stores a payload in pendingOrderQuestionSends under a client ref, marks
 * it Sending and calls transmitOrderQuestion, whose delayed coroutine marks it Failed if it is
 * still Sending after the timeout. Thread pushes and results go through upsertOrderThread, which
 * records message ids in knownThreadMessageIds so that only unseen incoming messages are handed to
 * announceOrderThreadMessage. When the server list carries no threads, rebuildLegacyOrderThreads
 * builds them from the incoming and outgoing question lists.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.array
import ch.dranera.taporder.core.dicts
import ch.dranera.taporder.core.jsonOf
import ch.dranera.taporder.core.string
import ch.dranera.taporder.core.value
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

fun LoginWebSocketService.handleSupportMessages(json: JSONObject) {
    // A missing, false or non-boolean "ok" counts as failure; the previous messages stay in place
    // and only the load state changes.
    if (json.value("ok") != true) {
        supportMessagesLoadState = SupportLoadState.Failed(json.string("error") ?: "Nachrichten konnten nicht geladen werden.")
        return
    }
    // A missing id becomes 0, and empty author strings become null, so an absent author and an
    // empty one look the same to readers.
    supportMessages = json.array("messages").dicts().map { message ->
        SupportMessageModel(
            id = (message.value("id") as? Number)?.toInt() ?: 0,
            sender = message.string("sender") ?: "user",
            authorAccount = message.string("author_account")?.takeIf { it.isNotEmpty() },
            authorName = message.string("author_name")?.takeIf { it.isNotEmpty() },
            message = message.string("message") ?: "",
            createdAt = parseIsoDate(message.value("created_at"))
        )
    }
    // The state becomes Loaded only after the new list has been assigned.
    supportMessagesLoadState = SupportLoadState.Loaded
    return
}

fun LoginWebSocketService.handleSupportTicketCreated(json: JSONObject) {
    if (json.value("ok") != true) {
        supportActionError = json.string("error") ?: "Anfrage konnte nicht erstellt werden."
        return
    }
    // A missing ticket_id yields 0, but the ticket is still prepended and made active.
    val id = (json.value("ticket_id") as? Number)?.toInt() ?: 0

    // The new ticket goes in front so the list stays newest first; both timestamps come from the
    // local clock, not from the server.
    supportTickets = listOf(
        SupportTicketModel(
            id = id,
            subject = json.string("subject") ?: "",
            status = "open",
            createdAt = Date(),
            updatedAt = Date()
        )
    ) + supportTickets
    supportActiveTicketId = id
    return
}

fun LoginWebSocketService.handleSupportMessageSent(json: JSONObject) {
    // A failed send is ignored here, and a reply without a ticket id triggers no reload.
    if (json.value("ok") != true) {return}
    val id = (json.value("ticket_id") as? Number)?.toInt() ?: return

    // Only the ticket currently marked active is reloaded.
    if (id == supportActiveTicketId) {
        loadSupportMessages(id)
    }
    return
}

fun LoginWebSocketService.handleSupportMessageNew(json: JSONObject) {
    // A missing or non-positive ticket id drops the event entirely.
    val ticketId = (json.value("ticket_id") as? Number)?.toInt() ?: 0

    if (ticketId <= 0) {return}

    // Nachricht zum offenen Ticket: direkt anhaengen, sofern sie noch nicht im Verlauf ist.
    if (ticketId == openSupportTicketId) {
        // A message id of 0 skips the duplicate check, so such messages are always appended.
        val messageId = (json.value("message_id") as? Number)?.toInt() ?: 0

        if (messageId != 0 && supportMessages.any { it.id == messageId }) {
            return
        }

        // createdAt is the local arrival time, not the server's time.
        supportMessages = supportMessages + SupportMessageModel(
            id = messageId,
            sender = json.string("sender") ?: "user",
            authorAccount = json.string("author_account")?.takeIf { it.isNotEmpty() },
            authorName = json.string("author_name")?.takeIf { it.isNotEmpty() },
            message = json.string("message") ?: "",
            createdAt = Date()
        )
        return
    }

    // Nachrichten vom eigenen Konto nicht als eingehend melden.
    json.string("author_account")?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?.let { author ->
            val own = ownAccountKey
            // When ownAccountKey is null, no message is filtered out; otherwise the trimmed author
            // must match it exactly.
            if (own != null && author == own) {
                // This returns from handleSupportMessageNew itself, not just from the let block.
                return
            }
        }

    // Only messages for other tickets reach this point; the author falls back to "Support", and
    // the ticket list is reloaded afterwards.
    incomingSupportMessage = IncomingSupportMessage(
        ticketId = ticketId,
        authorName = json.string("author_name")?.takeIf { it.isNotEmpty() } ?: "Support",
        text = json.string("message") ?: "",
        sentAt = Date()
    )
    loadSupportTickets()
    return
}

fun LoginWebSocketService.handleCloseSupportTicketResult(json: JSONObject) {
    if (json.value("ok") != true) {
        supportActionError = json.string("error") ?: "Anfrage konnte nicht geschlossen werden."
        return
    }
    val id = (json.value("ticket_id") as? Number)?.toInt() ?: 0

    // An unknown id leaves the list unchanged and reports no error.
    val idx = supportTickets.indexOfFirst { it.id == id }
    if (idx >= 0) {
        val old = supportTickets[idx]
        // Fields are passed by position; createdAt is kept, updatedAt becomes now, and visibility
        // and ownership are carried over.
        val updated = SupportTicketModel(old.id, old.subject, "closed", old.createdAt, Date(), old.visibility, old.isOwn)
        supportTickets = supportTickets.toMutableList().also { list -> list[idx] = updated }
    }
    return
}

fun LoginWebSocketService.sendOrderQuestion(
    orderId: Int,
    orderItemId: Int?,
    itemLabel: String?,
    text: String,
    legacyAccount: String? = null,
    legacyText: String? = null
): String? {
    // Whitespace-only text trims to empty and returns null below, before any state is created.
    val trimmed = depositPrefix(text.trim(), 1000)
    if (orderId <= 0 || trimmed.isEmpty()) {return null}

    // When offline, null is returned and no state is recorded, so the caller has no ref to retry.
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) { return null }

    // The ref keys both orderQuestionSendStates and pendingOrderQuestionSends, and it is sent as
    // client_ref so replies can be matched.
    val clientRef = UUID.randomUUID().toString().uppercase(Locale.ROOT)
    val order = orders.firstOrNull { it.id == orderId }

    // A guest order gets a ref in the Failed state, but nothing is sent and no pending entry
    // exists, so retryOrderQuestion returns false for it.
    if (order?.isGuest == true) {
        orderQuestionSendStates = orderQuestionSendStates +
            (clientRef to OrderQuestionSendState.Failed(OrderQuestionLabel.errorText("QUESTION_GUEST_ORDER")))
        return clientRef
    }
    val payload = jsonOf(
        "type" to "send_order_question",
        "order_id" to orderId,
        "text" to trimmed,
        "client_ref" to clientRef
    )
    // The item id is sent only when positive, and the label only when it is non-empty after
    // trimming.
    if (orderItemId != null && orderItemId > 0) {payload.put("order_item_id", orderItemId)}
    val itemShort = itemLabel?.trim()
    if (itemShort != null && itemShort.isNotEmpty()) {payload.put("item_label", depositPrefix(itemShort, 255))}
    // The pending entry must exist before transmitOrderQuestion runs, because that function looks
    // it up by ref; its sentAt also drives the timeout and the legacy fallback.
    pendingOrderQuestionSends[clientRef] = PendingOrderQuestionSend(payload, legacyAccount, legacyText, Date())
    orderQuestionSendStates = orderQuestionSendStates + (clientRef to OrderQuestionSendState.Sending)
    transmitOrderQuestion(clientRef)
    return clientRef
}

fun LoginWebSocketService.retryOrderQuestion(clientRef: String): Boolean {
    val pending = pendingOrderQuestionSends[clientRef] ?: return false

    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) {
        return false
    }
    // Resetting sentAt disarms the earlier timer. For example, with a first send at 0 s and a
    // retry at 10 s, the first timer fires at 15 s, sees 5 s elapsed (under 14 s) and stops; the
    // second timer fires at 25 s and sees 15 s.
    pending.sentAt = Date()
    orderQuestionSendStates = orderQuestionSendStates + (clientRef to OrderQuestionSendState.Sending)
    transmitOrderQuestion(clientRef)
    return true
}

fun LoginWebSocketService.transmitOrderQuestion(ref: String) {
    val pending = pendingOrderQuestionSends[ref]

    // A null encode result is treated like a missing entry or socket and ends in a Failed OFFLINE
    // state.
    val text = pending?.payload?.let { encode(it) }
    if (pending == null || socketTask == null || text == null) {
        orderQuestionSendStates = orderQuestionSendStates +
            (ref to OrderQuestionSendState.Failed(OrderQuestionLabel.errorText("OFFLINE")))
        return
    }

    val error = sendText(text)
    if (error != null) {
        // The state is overwritten only while it is still Sending, so a state set meanwhile by a
        // reply is kept.
        if (orderQuestionSendStates[ref] == OrderQuestionSendState.Sending) {
            orderQuestionSendStates = orderQuestionSendStates +
                (ref to OrderQuestionSendState.Failed(OrderQuestionLabel.errorText("OFFLINE")))
        }
        return
    }
    // Keine Bestaetigung innerhalb des Timeouts -> Fehlerzustand setzen.
    scope.launch {
        // After 15 s the timer gives up if the entry is gone, if the state is no longer Sending,
        // or if fewer than 14 s have passed since the latest sentAt.
        delay(15_000)
        val latest = pendingOrderQuestionSends[ref] ?: return@launch

        if (orderQuestionSendStates[ref] != OrderQuestionSendState.Sending) {return@launch}

        val elapsed = Date().time - latest.sentAt.time
        if (elapsed < 14_000) {return@launch}
        orderQuestionSendStates = orderQuestionSendStates +
            (ref to OrderQuestionSendState.Failed(
                "Keine Rückmeldung vom Server – bitte erneut senden."
            ))
    }
    return
}

fun LoginWebSocketService.loadOrderQuestions() {
    // When offline, the call is skipped silently, with no error state.
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) { return }

    val text = encode(jsonOf("type" to "list_order_questions"))

    if (text != null) {
        // The sendText result is not checked here.
        sendText(text)
    }
    return
}

// This file holds part of the order-chat helpers for LoginWebSocketService. It covers
// upserting and announcing order threads, rebuilding legacy threads, and handling
// push and result messages for the order questions.

// ─── Chronological order-chat threads ────────────────────────────────────────────
fun LoginWebSocketService.dismissOrderThreadNotice() { incomingOrderThreadNotice = null }

/**
 * Öffnet den Rückfrage-Verlauf einer Bestellung (pendingQuestionThreadOrderId, der Bildschirm nimmt
 * das Signal auf). Ohne bekannten Verlauf beginnt ein leerer; die erste Nachricht legt ihn beim
 * Server an.
 */
fun LoginWebSocketService.openOrderThread(orderId: Int) {
    // A missing thread gets an empty placeholder whose orderNumber is the order id, with the
    // partner name taken from the loaded order when one is found.
    if (orderId <= 0) return
    if (orderQuestionThreads.none { it.orderId == orderId }) {
        val order = orders.firstOrNull { it.id == orderId }
        orderQuestionThreads = orderQuestionThreads + OrderQuestionThread(
            orderId = orderId,
            orderNumber = orderId,
            itemLabels = emptyList(),
            partnerName = order?.employeeName,
            partnerRole = null,
            lastText = "",
            lastAt = null,
            unread = 0,
            messages = emptyList(),
        )
    }
    // This is set after the placeholder exists, so the screen can find the thread.
    pendingQuestionThreadOrderId = orderId
}

/** Merges a thread into the list and returns its newest incoming message not seen before, if any. */
fun LoginWebSocketService.upsertOrderThread(t: OrderQuestionThread): OrderQuestionMessage? {
    // The fresh message is picked before the ids are recorded; it is the last message in list
    // order that is not mine and not yet known.
    val freshMessage = t.messages.lastOrNull { !it.mine && it.id !in knownThreadMessageIds }
    knownThreadMessageIds.addAll(t.messages.map { it.id })
    val list = orderQuestionThreads.toMutableList()
    val idx = list.indexOfFirst { it.orderId == t.orderId }
    // After merging, the list is re-sorted and capped at 50, so a thread that sorts oldest can
    // drop out right after being upserted.
    if (idx >= 0) list[idx] = list[idx].merged(t) else list.add(t)
    var sorted = OrderQuestionThread.sortedNewestFirst(list)
    if (sorted.size > 50) sorted = sorted.take(50)
    // If the open thread has unread messages, it is marked read and null is returned, so no notice
    // appears.
    if (activeOrderThreadId == t.orderId && sorted.firstOrNull { it.orderId == t.orderId }?.unread ?: 0 > 0) {
        orderQuestionThreads = sorted
        markOrderThreadRead(t.orderId)
        return null
    }
    orderQuestionThreads = sorted
    return freshMessage
}

fun LoginWebSocketService.announceOrderThreadMessage(m: OrderQuestionMessage, orderId: Int) {
    // No notice is raised for own messages, for the open thread, or for a thread missing from the
    // list.
    if (m.mine || activeOrderThreadId == orderId) return
    val thread = orderQuestionThreads.firstOrNull { it.orderId == orderId } ?: return
    incomingOrderThreadNotice = OrderQuestionThreadNotice(m.id, orderId, thread.title, m.fromLabel, m.text)
}

/** Builds threads from the legacy question lists when the server sends no threads. */
fun LoginWebSocketService.rebuildLegacyOrderThreads() {
    // Legacy message ids are recorded so that later upserts do not announce them as new.
    if (orderThreadsFromServer) return
    val old = OrderQuestionThread.fromLegacy(orderQuestionsIncoming, orderQuestionsOutgoing)
    knownThreadMessageIds.addAll(old.flatMap { it.messages.map { m -> m.id } })
    orderQuestionThreads = old
}

fun LoginWebSocketService.handleOrderThreadMessagePush(json: JSONObject) {
    val parsedThread = OrderQuestionThread.parse(json.value("thread"))
    // A push whose thread cannot be parsed triggers a full reload instead.
    if (parsedThread == null) { loadOrderQuestions(); return }
    orderThreadsFromServer = true
    val pushed = OrderQuestionMessage.parse(json.value("message"))
    // The pushed message is added only if the thread lacks its id, and the combined list is then
    // sorted into chronological order.
    val thread = if (pushed != null && parsedThread.messages.none { it.id == pushed.id }) {
        parsedThread.copy(messages = OrderQuestionMessage.chronological(parsedThread.messages + pushed))
    } else parsedThread
    val fresh = upsertOrderThread(thread)
    if (fresh != null) announceOrderThreadMessage(fresh, thread.orderId)
}

fun LoginWebSocketService.handleSendOrderThreadMessageResult(json: JSONObject) {
    // Results without a client_ref, or with a ref not in the outbox, are ignored.
    val ref = BonJSON.trimmedOrNil(json.value("client_ref")) ?: return
    val outbox = orderThreadOutbox.firstOrNull { it.clientRef == ref } ?: return
    if (json.value("ok") == true) {
        orderThreadsFromServer = true
        orderThreadOutbox = orderThreadOutbox.filter { it.clientRef != ref }
        val thread = OrderQuestionThread.parse(json.value("thread"))
        if (thread != null) upsertOrderThread(thread) else loadOrderQuestions()
        // closeAfterSend closes the thread only after a successful send.
        if (outbox.closeAfterSend) closeOrderThread(outbox.orderId)
    } else {
        // The failure text prefers the server's message, then its error, then the text for the
        // code; the last argument tells whether a code was present.
        val code = BonJSON.trimmedOrNil(json.value("code"))
        failOrderThreadMessage(ref, BonJSON.trimmedOrNil(json.value("message")) ?: BonJSON.trimmedOrNil(json.value("error"))
            ?: OrderQuestionLabel.errorText(code), code != null)
    }
}

fun LoginWebSocketService.fallbackOrderThreadMessageToLegacy(): Boolean {
    val now = Date()
    // Only outbox entries still sending and sent less than 10 s ago qualify, and the most recent
    // one is chosen.
    val outbox = orderThreadOutbox.filter { it.isSending && now.time - it.sentAt.time < 10_000 }
        .maxByOrNull { it.sentAt.time } ?: return false
    val questionSend = pendingOrderQuestionSends.values.filter { now.time - it.sentAt.time < 10_000 }
        .maxOfOrNull { it.sentAt.time }
    // The fallback is skipped if an order question was sent more recently than that entry within
    // the same 10 s window.
    if (questionSend != null && questionSend > outbox.sentAt.time) return false
    orderThreadOutbox = orderThreadOutbox.filter { it.clientRef != outbox.clientRef }
    val replyTarget = orderQuestionsIncoming.firstOrNull { it.orderId == outbox.orderId && !it.isAnswered }
    // A reply goes to the first unanswered incoming question for the order; otherwise the text is
    // sent as a new question.
    if (replyTarget != null) answerOrderQuestion(replyTarget.id, outbox.text)
    else if (sendOrderQuestion(outbox.orderId, null, null, outbox.text) == null) {
        // If the new question could not be sent, the entry is put back with the
        // APP_UPDATE_REQUIRED text; true is still returned.
        orderThreadOutbox = orderThreadOutbox + OrderThreadOutboxEntry(outbox.clientRef, outbox.orderId, outbox.text,
            outbox.sentAt, OrderQuestionLabel.errorText("APP_UPDATE_REQUIRED"), true)
    }
    return true
}

fun upsertQuestion(q: OrderQuestionModel, list: List<OrderQuestionModel>): Pair<List<OrderQuestionModel>, Boolean> {
    val idx = list.indexOfFirst { it.id == q.id }
    // An existing id is replaced in place, keeping its position, and false is returned.
    if (idx >= 0) { val out = list.toMutableList(); out[idx] = q; return out to false }
    var out = OrderQuestionModel.sortedNewestFirst(listOf(q) + list)
    // A new question is sorted in and the list is capped at 100, so an old new entry can be
    // dropped even though true is returned.
    if (out.size > 100) out = out.take(100).toMutableList()
    return out to true
}

fun LoginWebSocketService.handleOrderQuestionsList(json: JSONObject) {
    // A failed list reply changes nothing; on success both legacy lists are replaced.
    if (json.value("ok") != true) return
    orderQuestionsIncoming = OrderQuestionModel.sortedNewestFirst(OrderQuestionModel.parseList(json.value("incoming")))
    orderQuestionsOutgoing = OrderQuestionModel.sortedNewestFirst(OrderQuestionModel.parseList(json.value("outgoing")))
    // Whether a threads array is present decides between server threads and the legacy rebuild.
    if (json.value("threads") is JSONArray) {
        orderThreadsFromServer = true
        // Server threads get the same 50-thread cap as upsertOrderThread.
        val threads = OrderQuestionThread.parseList(json.value("threads")).take(50)
        knownThreadMessageIds.addAll(threads.flatMap { it.messages.map { m -> m.id } })
        orderQuestionThreads = threads
        val active = activeOrderThreadId
        // As in upsertOrderThread, an open thread with unread messages is marked read right away.
        if (active != null &&
            threads.firstOrNull { it.orderId == active }?.unread ?: 0 > 0) markOrderThreadRead(active)
    } else {
        // The flag must be false first, because rebuildLegacyOrderThreads returns early when it is
        // true.
        orderThreadsFromServer = false
        rebuildLegacyOrderThreads()
    }
}
