package ch.dranera.taporder

import ch.dranera.taporder.core.jsonOf
import ch.dranera.taporder.core.value
import ch.dranera.taporder.core.string
import ch.dranera.taporder.core.array
import ch.dranera.taporder.core.anyList
import ch.dranera.taporder.core.dicts
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID

// Chat and support-ticket handling for the login web socket service: acknowledging alerts,
// answering them, and loading, creating, closing and messaging support tickets.
fun LoginWebSocketService.acknowledgeAlert(alertId: Int, answer: String?, isTextAnswer: Boolean) {
    // Non-positive ids are ignored, so nothing is sent and no local state changes.
    if (alertId <= 0) return
    val payload = jsonOf("type" to "ack_app_alert", "alert_id" to alertId)
    val trimmed = answer?.trim()
    // Answers are trimmed and capped at 500 characters for text and 100 otherwise; a blank answer
    // leaves out the "answer" key entirely.
    val limited = if (isTextAnswer) 500 else 100
    val cleaned = if (!trimmed.isNullOrEmpty()) trimmed.take(limited) else null
    if (cleaned != null) payload.put("answer", cleaned)

    // Only a non-empty text answer is kept for retry; every other ack is allowed to drop the
    // alert.
    val keepText = isTextAnswer && cleaned != null
    if (keepText) {
        setAlertAnswerError(alertId, null)
    }

    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) {
        if (keepText) {
            queueTextAnswer(alertId, payload)
            return
        }
        // Offline acks without a text answer drop the alert locally and are never sent.
        pendingAlerts = pendingAlerts.filterNot { it.id == alertId }
        alertAcksInFlight.remove(alertId)
        return
    }

    val raw = encode(payload) ?: run {
        pendingAlerts = pendingAlerts.filterNot { it.id == alertId }
        alertAcksInFlight.remove(alertId)
        return
    }

    // Marked in flight before sending so the watchdog and the result handler can tell whether a
    // result arrived.
    alertAcksInFlight.add(alertId)

    // A non-null sendText result takes the same path as being offline.
    if (sendText(raw) != null) {
        if (keepText) {
            queueTextAnswer(alertId, payload)
            return
        }
        alertAcksInFlight.remove(alertId)
        pendingAlerts = pendingAlerts.filterNot { it.id == alertId }
        return
    }

    // Watchdog:
    // Without a result after 10 s, a text answer gets an error, any other ack drops the alert.
    scope.launch {
        delay(10_000)
        // The result handler removes the id first, so the watchdog acts only when no result has
        // arrived.
        if (alertAcksInFlight.contains(alertId)) {
            if (keepText) {
                alertAcksInFlight.remove(alertId)
                setAlertAnswerError(
                    alertId,
                    "Keine Rückmeldung vom Server. Bitte erneut senden."
                )
            } else {
                alertAcksInFlight.remove(alertId)
                pendingAlerts = pendingAlerts.filterNot { it.id == alertId }
            }
        }
    }
}

fun LoginWebSocketService.handleAckAlertResult(json: org.json.JSONObject) {
    val alertId = BonJSON.intVal(json.value("alert_id"))
    if (alertId <= 0) return

    val ok = json.value("ok") == true
    val code = BonJSON.trimmedOrNil(json.value("code"))

    // Clearing in-flight here is what stops the watchdog from reporting a timeout afterwards.
    alertAcksInFlight.remove(alertId)
    val flushed = flushedAlertAnswers.remove(alertId)

    // An answer delivered from the queue whose alert is already gone is not shown again; only
    // SAVE_FAILED passes its payload to persistOrder.
    if (flushed != null) {
        val stillPending = pendingAlerts.any { it.id == alertId }
        if (!stillPending) {
            // The alert is no longer pending; only a failed save is handed on.
            if (!ok && code == "SAVE_FAILED") {
                persistOrder(flushed)
            }
            return
        }
    }

    if (!ok && code == "SAVE_FAILED") {
        setAlertAnswerError(alertId, "Antwort konnte nicht gespeichert werden. Bitte erneut senden.")
        return
    }
    // Success and every code except ANSWER_REQUIRED remove the alert.
    if (ok || code != "ANSWER_REQUIRED") {
        pendingAlerts = pendingAlerts.filterNot { it.id == alertId }
        return
    }

    val mode = BonJSON.trimmedOrNil(json.value("answer_mode"))?.lowercase()
    // Any other mode leaves the alert unchanged.
    if (mode == "text" || mode == "options") {
        // Non-string and blank options are dropped, each is cut to 30 characters, and at most 6
        // are kept, so 8 options leave the first 6.
        val options = json.array("answer_options")
            .anyList()
            .mapNotNull { it as? String }
            .mapNotNull { it.trim().takeIf { value -> value.isNotEmpty() }?.take(30) }
            .take(6)

        val rawMax = json.value("answer_max_length")
        // A missing or non-positive limit keeps the alert's previous limit.
        val answerMaxLength = rawMax?.let(BonJSON::optInt)?.takeIf { it > 0 }

        pendingAlerts = pendingAlerts.map { alert ->
            if (alert.id != alertId) return@map alert
            alert.copy(
                answerRequired = true,
                answerOptions = if (mode == "options") options else emptyList(),
                answerMode = mode,
                answerMaxLength = answerMaxLength ?: alert.answerMaxLength,
                answerError = null
            )
        }
    }
}

fun LoginWebSocketService.loadSupportTickets() {
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) {
        supportTicketsLoadState = SupportLoadState.Failed("Keine Verbindung zum Server.")
        return
    }
    supportTicketsLoadState = SupportLoadState.Loading
    val payload = jsonOf("type" to "list_support_tickets")
    val raw = encode(payload) ?: return
    sendText(raw)
}

fun LoginWebSocketService.loadSupportMessages(ticketId: Int) {
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) {
        supportMessagesLoadState = SupportLoadState.Failed("Keine Verbindung zum Server.")
        return
    }
    // The old messages are cleared before the request so another ticket's messages are not shown
    // while this one loads.
    supportActiveTicketId = ticketId
    supportMessages = emptyList()
    supportMessagesLoadState = SupportLoadState.Loading
    val payload = jsonOf(
        "type" to "list_support_messages",
        "ticket_id" to ticketId
    )
    val raw = encode(payload) ?: return
    sendText(raw)
}

fun LoginWebSocketService.closeSupportTicket(ticketId: Int) {
    if (ticketId <= 0) return
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) return
    val payload = jsonOf(
        "type" to "close_support_ticket",
        "client_ref" to UUID.randomUUID().toString(),
        "ticket_id" to ticketId
    )
    val raw = encode(payload) ?: return
    sendText(raw)
}

fun LoginWebSocketService.createSupportTicket(subject: String, message: String, visibility: String = "general") {
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) return
    val payload = jsonOf(
        "type" to "create_support_ticket",
        "visibility" to visibility,
        "subject" to subject,
        "message" to message,
        "client_ref" to UUID.randomUUID().toString()
    )
    val raw = encode(payload) ?: return
    sendText(raw)
}

fun LoginWebSocketService.sendSupportMessage(ticketId: Int, message: String) {
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) return
    val payload = jsonOf(
        "type" to "send_support_message",
        "ticket_id" to ticketId,
        "message" to message,
        "client_ref" to UUID.randomUUID().toString()
    )
    val raw = encode(payload) ?: return
    sendText(raw)
}

fun LoginWebSocketService.handleSupportTickets(json: org.json.JSONObject) {
    if (json.value("ok") != true) {
        supportTicketsLoadState = SupportLoadState.Failed(json.string("error") ?: "Tickets konnten nicht geladen werden.")
        return
    }
    // The whole list is replaced. Missing fields default to id 0, status "open", visibility
    // "general" and isOwn true.
    supportTickets = json.array("tickets").dicts().map { entry ->
        SupportTicketModel(
            id = (entry.value("id") as? Number)?.toInt() ?: 0,
            subject = entry.string("subject") ?: "",
            status = entry.string("status") ?: "open",
            createdAt = parseIsoDate(entry.value("created_at")),
            updatedAt = parseIsoDate(entry.value("updated_at")),
            visibility = entry.string("visibility") ?: "general",
            isOwn = entry.value("is_own") as? Boolean ?: true
        )
    }
    supportTicketsLoadState = SupportLoadState.Loaded
}
