@file:JvmName("LoginWebSocketServiceChatKt")

package ch.dranera.taporder

import ch.dranera.taporder.core.array
import ch.dranera.taporder.core.dicts
import ch.dranera.taporder.core.jsonOf
import ch.dranera.taporder.core.string
import ch.dranera.taporder.core.value
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Date
import java.util.Locale
import java.util.UUID

fun LoginWebSocketService.handleSupportMessages(json: JSONObject) {
    // Only a literal boolean true counts as success, so a missing or non-boolean "ok" is treated
    // as failure.
    if (json.value("ok") != true) {
        supportMessagesLoadState = SupportLoadState.Failed(json.string("error") ?: "Nachrichten konnten nicht geladen werden.")
        return
    }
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
    supportMessagesLoadState = SupportLoadState.Loaded
    return
}

fun LoginWebSocketService.handleSupportTicketCreated(json: JSONObject) {
    if (json.value("ok") != true) {return}
    val id = (json.value("ticket_id") as? Number)?.toInt() ?: 0

    // The new ticket goes to the front of the list and becomes the active one.
    supportTickets = listOf(
        SupportTicketModel(
            id = id,
            subject = json.string("subject") ?: "",
            status = "open",
            createdAt = Date(),
            lastMessageAt = Date()
        )
    ) + supportTickets
    supportActiveTicketId = id
    return
}

fun LoginWebSocketService.handleSupportMessageSent(json: JSONObject) {
    if (json.value("ok") != true) {return}
    // Without a ticket id there is nothing to reload, so this returns instead of defaulting to 0.
    val id = (json.value("ticket_id") as? Number)?.toInt() ?: return

    if (id == supportActiveTicketId) {
        loadSupportMessages(id)
    }
    return
}

fun LoginWebSocketService.handleSupportMessageNew(json: JSONObject) {
    val ticketId = (json.value("ticket_id") as? Number)?.toInt() ?: 0

    // A missing ticket id becomes 0 and is dropped here, along with negative ids.
    if (ticketId <= 0) {return}

    // Nachricht zum offenen Ticket: direkt anhaengen, sofern sie noch nicht im Verlauf ist.
    if (ticketId == openSupportTicketId) {
        val messageId = (json.value("message_id") as? Number)?.toInt() ?: 0

        // An id of 0 means the payload had no usable id. Such messages are always appended,
        // because they cannot be matched against the history.
        if (messageId != 0 && supportMessages.any { it.id == messageId }) {
            return
        }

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
            if (own != null && author == own) {
                return
            }
        }

    incomingSupportMessage = IncomingSupportMessage(
        ticketId = ticketId,
        authorName = json.string("author_name")?.takeIf { it.isNotEmpty() } ?: "Support",
        message = json.string("message") ?: "",
        createdAt = Date()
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

    val idx = supportTickets.indexOfFirst { it.id == id }
    if (idx >= 0) {
        val old = supportTickets[idx]
        // Only the status and last-message time change. All other fields are copied from the old
        // entry.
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
    val trimmed = text.trim().depositPrefix(1000)
    // Trimming comes first, so whitespace-only text sends nothing and returns null.
    if (orderId <= 0 || trimmed.isEmpty()) {return null}

    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) { return null }

    val clientRef = UUID.randomUUID().toString().uppercase(Locale.ROOT)
    val order = orders.firstOrNull { it.id == orderId }

    // Guest orders get a ref in the Failed state, but nothing is stored as pending, so
    // retryOrderQuestion returns false for that ref.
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
    if (orderItemId != null && orderItemId > 0) {payload.put("order_item_id", orderItemId)}
    val itemShort = itemLabel?.trim()
    if (itemShort != null && itemShort.isNotEmpty()) {payload.put("item_label", itemShort.depositPrefix(255))}
    // The pending entry must exist before transmitting, since transmitOrderQuestion and retries
    // look it up by ref. Nothing here removes it.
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
    pending.sentAt = Date()
    orderQuestionSendStates = orderQuestionSendStates + (clientRef to OrderQuestionSendState.Sending)
    transmitOrderQuestion(clientRef)
    return true
}

fun LoginWebSocketService.transmitOrderQuestion(ref: String) {
    val pending = pendingOrderQuestionSends[ref]

    val text = pending?.payload?.let { encode(it) }
    if (pending == null || socketTask == null || text == null) {
        orderQuestionSendStates = orderQuestionSendStates +
            (ref to OrderQuestionSendState.Failed(OrderQuestionLabel.errorText("OFFLINE")))
        return
    }

    val error = sendText(text)
    if (error != null) {
        // The state is changed only while it is still Sending, so a result that arrived in the
        // meantime is kept.
        if (orderQuestionSendStates[ref] == OrderQuestionSendState.Sending) {
            orderQuestionSendStates = orderQuestionSendStates +
                (ref to OrderQuestionSendState.Failed(OrderQuestionLabel.errorText("OFFLINE")))
        }
        return
    }
    // Keine Bestaetigung innerhalb des Timeouts -> Fehlerzustand setzen.
    scope.launch {
        delay(15_000)
        val latest = pendingOrderQuestionSends[ref] ?: return@launch

        // Any state other than Sending means a reply or failure was already recorded, and that
        // state must not be overwritten.
        if (orderQuestionSendStates[ref] != OrderQuestionSendState.Sending) {return@launch}

        val elapsed = Date().time - latest.sentAt.time
        // A retry resets sentAt without cancelling earlier timers, so a stale timer must not fail
        // the newer send. For example, a first send at 0 s and a retry at 10 s: the first timer
        // fires at 15 s, sees 5 s elapsed and stops, and the retry's own timer fails it at 25 s.
        // The 14 s bound leaves slack for the delay firing early.
        if (elapsed < 14_000) {return@launch}
        orderQuestionSendStates = orderQuestionSendStates +
            (ref to OrderQuestionSendState.Failed(
                "Keine Rückmeldung vom Server – bitte erneut senden."
            ))
    }
    return
}

fun LoginWebSocketService.loadOrderQuestions() {
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) { return }

    val text = encode(jsonOf("type" to "list_order_questions"))

    if (text != null) {
        sendText(text)
    }
    return
}
