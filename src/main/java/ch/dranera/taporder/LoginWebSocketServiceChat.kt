/*
 * Builds the WebSocket requests and handles the server replies for direct chat, online users,
 * shift members, app alerts, support tickets, order question threads and chat rooms, all as
 * extensions on LoginWebSocketService. Senders usually check that the service is connected and has
 * a socket, encode a JSON object and pass it to sendText. A non-null result from sendText is
 * handled as a failed send. Handlers usually ignore or report a reply whose "ok" is not exactly
 * true, and replace or merge the service's lists. Several flows record local state before sending
 * (alertAcksInFlight, pendingThreadStateChanges, orderThreadOutbox, pendingRoomSends), then clear
 * it in the result handler, an error handler or a delayed watchdog.
 */
package ch.dranera.taporder

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import ch.dranera.taporder.core.anyList
import ch.dranera.taporder.core.array
import ch.dranera.taporder.core.dicts
import ch.dranera.taporder.core.jsonArrayOf
import ch.dranera.taporder.core.jsonOf
import ch.dranera.taporder.core.string
import ch.dranera.taporder.core.value
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.max
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * queueTextAnswer writes these same key strings into a queued alert answer as literals, so the
 * values here must stay equal to them.
 */
const val ALERT_QUEUE_AT = "_queued_at"
const val ALERT_QUEUE_EVENT = "_queued_event"
const val ALERT_QUEUE_MAX_AGE_MS = 172800000L
const val ALERT_QUEUE_OWNER = "_queued_for"

/**
 * Only sends when connected with a socket. If encode yields null, nothing is sent and no state
 * changes.
 */
internal fun LoginWebSocketService.loadOnlineUsers() {
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) return
    val message = encode(jsonOf("type" to "list_online_users")) ?: return
    sendText(message)
}

/**
 * The text is trimmed, and a blank text sends nothing. Each call gets a fresh random client_ref,
 * so two identical texts still go out as two distinct requests.
 */
internal fun LoginWebSocketService.sendDirectMessage(to: OnlineUser, text: String) {
    val trimmed = text.trim()
    if (trimmed.isEmpty()) return
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) return

    val body = jsonOf(
        "type" to "send_direct_message",
        "text" to trimmed,
        "client_ref" to UUID.randomUUID().toString(),
    )
    // Each recipient field is added only when it is non-null. A user with neither id is sent with
    // no recipient key at all.
    to.employeeId?.let { body.put("to_employee_id", it) }
    to.functionEntryId?.let { body.put("to_function_entry_id", it) }
    val message = encode(body) ?: return
    sendText(message)
}

/** Sendet eine Nachricht direkt an einen Account-Key. */
internal fun LoginWebSocketService.sendDirectMessage(toAccount: String, text: String) {
    val trimmed = text.trim()
    if (trimmed.isEmpty()) return
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) return
    val message = encode(jsonOf(
        "type" to "send_direct_message",
        "to_account" to toAccount,
        "text" to trimmed,
        "client_ref" to UUID.randomUUID().toString(),
    )) ?: return
    sendText(message)
    // Reloading the thread also goes through loadChatMessages, which sets activeChatPartner to
    // toAccount. Sending to an account therefore makes it the open chat for live appends in
    // handleDirectMessage.
    scope.launch {
        loadChatMessages(toAccount)
    }
}

/** Sendet 86 (ausverkauft) bzw. Widerruf (verfügbar) für ein Artikel‑Template. */
internal fun LoginWebSocketService.setItemSoldOut(eventId: Int, itemId: Int, soldOut: Boolean) {
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) return
    // Both ids must be positive. Zero or negative ids send nothing and do not trigger the menu
    // refresh.
    if (eventId <= 0 || itemId <= 0) return
    val message = encode(jsonOf(
        "type" to "set_item_sold_out",
        "event_id" to eventId,
        "item_id" to itemId,
        "sold_out" to soldOut,
    )) ?: return
    sendText(message)
    // Refetch the menu after the toggle.
    scope.launch { refreshMenuInBackground(eventId) }
}

internal fun LoginWebSocketService.loadShiftMembers(eventId: Int) {
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) return
    val message = encode(jsonOf(
        "type" to "list_shift_members",
        "event_id" to eventId,
    )) ?: return
    sendText(message)
}

internal fun LoginWebSocketService.loadChatPartners() {
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) return
    val message = encode(jsonOf("type" to "list_chat_partners")) ?: return
    sendText(message)
}

/**
 * activeChatPartner is set before the connection check, so the chosen partner is remembered even
 * when offline. handleDirectMessage compares it with the sender's account, and handleChatMessages
 * may overwrite it with the partner the server echoes.
 */
internal fun LoginWebSocketService.loadChatMessages(partnerAccount: String) {
    activeChatPartner = partnerAccount
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) return
    val message = encode(jsonOf(
        "type" to "list_chat_messages",
        "partner_account" to partnerAccount,
    )) ?: return
    sendText(message)
}

internal fun LoginWebSocketService.handleOnlineUsers(json: JSONObject) {
    // Only a Boolean true passes. A missing "ok", false, or a non-Boolean value leaves onlineUsers
    // unchanged.
    if (json.value("ok") != true) return
    val raw = json.array("users").dicts()
    // The own employee id comes from activeUser and falls back to scannedUser only when activeUser
    // has none.
    val meEmp =
        activeUser?.employeeId ?: scannedUser?.employeeId
    val users = raw.mapNotNull { item ->
        val employeeId = (item.value("employee_id") as? Number)?.toInt()
        val functionEntryId = (item.value("function_entry_id") as? Number)?.toInt()
        // Starke Eigen-Ausschluss-Regel: selbes Mitarbeiter-Konto überspringen.
        if (employeeId != null && meEmp != null && employeeId == meEmp) return@mapNotNull null
        val accountKey = item.string("account_key")?.trim().orEmpty()
            .ifEmpty { employeeId?.let { "emp:$it" } ?: functionEntryId?.let { "fn:$it" } ?: UUID.randomUUID().toString() }
        OnlineUser(
            id = accountKey,
            employeeId = employeeId,
            functionEntryId = functionEntryId,
            name = item.string("user_name") ?: "Mitarbeiter",
            role = item.string("role") ?: "",
        )
    }
    // The whole list is replaced, so users missing from the newest reply disappear.
    onlineUsers = users
}

internal fun LoginWebSocketService.handleDirectMessage(json: JSONObject) {
    // A missing or unparseable sent_at falls back to the current time. That value is used both for
    // the notice and for the appended chat line.
    val sentAt = json.string("sent_at")?.let { parseIsoString(it) } ?: Date()
    val fromAccount = json.string("from_account").orEmpty()
    val incoming = IncomingDirectMessage(
        fromEmployeeId = (json.value("from_employee_id") as? Number)?.toInt(),
        fromFunctionEntryId = (json.value("from_function_entry_id") as? Number)?.toInt(),
        fromAccount = fromAccount.ifEmpty { null },
        fromName = json.string("from_name") ?: "Mitarbeiter",
        fromRole = json.string("from_role") ?: "",
        text = json.string("text") ?: "",
        sentAt = sentAt,
    )
    // The notice is set for every incoming message, whether or not its chat is open.
    incomingMessage = incoming
    // Live-Append, wenn der passende Chat gerade offen ist.
    if (activeChatPartner != null && activeChatPartner == fromAccount) {
        // Without a server message_id, the current epoch time in seconds is used as the id.
        // Example: 1700000000123 ms becomes 1700000000.
        val msgId = (json.value("message_id") as? Number)?.toInt()
            ?: (System.currentTimeMillis() / 1000L).toInt()
        // The list is rebuilt by appending, so the new message goes last. It is marked as not
        // mine, addressed to the own account key, or to "" when that is unknown.
        chatMessages = chatMessages + ChatMessageModel(
            id = msgId,
            fromAccount = fromAccount,
            toAccount = ownAccountKey.orEmpty(),
            fromName = incoming.fromName,
            text = incoming.text,
            createdAt = sentAt,
            mine = false,
        )
    }
    // Aktualisiere die Chat-Partner-Liste.
    loadChatPartners()
}

// Chat and alert helpers that extend LoginWebSocketService.
// They parse incoming shift, chat and alert payloads and update the service's state.

fun LoginWebSocketService.handleShiftMembers(json: JSONObject) {
    // Exact true is required. On success the reply does two things: it updates the current user's
    // shift info from the entry that matches the user, and it replaces shiftMembers with everyone
    // else.
    if (json.value("ok") != true) return
    val list = json.array("members").dicts()
    // The raw list is logged only in debug builds.
    if (LoginWebSocketService.isDebugBuild) android.util.Log.d("LoginWebSocketService", "[ShiftDebug] shift_members raw: $list")

    // Each identity field falls back from activeUser to scannedUser on its own. The employee id
    // and function id may therefore come from different sources.
    val scannedEmployeeId = activeUser?.employeeId ?: scannedUser?.employeeId
    val scannedFunctionId = activeUser?.functionEntryId ?: scannedUser?.functionEntryId
    val scannedName = (activeUser?.name ?: scannedUser?.name)?.trim()
    // The self entry matches on employee id, or on function entry id. When both own ids are null,
    // it matches on the trimmed user_name. Example: no ids and name "Anna" matches an entry whose
    // user_name is " Anna ".
    val selfInList = list.firstOrNull { m ->
        val aid = if (m.value("employee_id") is Number) (m.value("employee_id") as Number).toInt() else null
        val fid = if (m.value("function_entry_id") is Number) (m.value("function_entry_id") as Number).toInt() else null
        val uname = m.string("user_name")?.trim() ?: ""
        (scannedEmployeeId != null && aid == scannedEmployeeId) ||
            (scannedFunctionId != null && fid == scannedFunctionId) ||
            (scannedEmployeeId == null && scannedFunctionId == null && !scannedName.isNullOrEmpty() && uname == scannedName)
    }
    // The first matching entry's shift info is applied to the current user. When no entry matches,
    // or extractShiftInfo yields null, nothing is applied.
    selfInList?.let { extractShiftInfo(it) }?.let { applyShiftInfoToCurrentUser(it) }

    // Entries without account_key are dropped. Self is excluded by account key or ids, but not by
    // name, unlike the match above.
    shiftMembers = list.mapNotNull { m ->
        val key = m.string("account_key") ?: return@mapNotNull null
        val eid = if (m.value("employee_id") is Number) (m.value("employee_id") as Number).toInt() else null
        val fid = if (m.value("function_entry_id") is Number) (m.value("function_entry_id") as Number).toInt() else null
        val isSelf = (ownAccountKey?.let { key == it } == true)
            || (scannedEmployeeId != null && eid == scannedEmployeeId)
            || (scannedFunctionId != null && fid == scannedFunctionId)
        if (isSelf) return@mapNotNull null
        ShiftMember(
            id = key,
            employeeId = eid,
            functionEntryId = fid,
            name = m.string("user_name") ?: "Mitarbeitende",
            role = m.string("role") ?: "",
            isOnline = m.value("is_online") as? Boolean ?: false
        )
    }
}

/**
 * Partners without partner_account are skipped. unread defaults to 0 when missing or not numeric,
 * and a blank name stays a trimmed string rather than null.
 */
fun LoginWebSocketService.handleChatPartners(json: JSONObject) {
    if (json.value("ok") != true) return
    val list = json.array("partners").dicts()
    chatPartners = list.mapNotNull { p ->
        val accountKey = p.string("partner_account") ?: return@mapNotNull null
        ChatPartnerModel(
            id = accountKey,
            name = p.string("partner_name")?.trim(),
            lastText = p.string("last_text") ?: "",
            lastMessageAt = parseIsoDate(p.value("last_message_at")),
            unread = if (p.value("unread") is Number) (p.value("unread") as Number).toInt() else 0
        )
    }
}

/**
 * The whole chatMessages list is replaced with this page. A message without a numeric id gets 0,
 * and mine defaults to false.
 */
fun LoginWebSocketService.handleChatMessages(json: JSONObject) {
    if (json.value("ok") != true) return
    val partner = json.string("partner_account") ?: ""
    val arr = json.array("messages").dicts()
    chatMessages = arr.map { m ->
        ChatMessageModel(
            id = if (m.value("id") is Number) (m.value("id") as Number).toInt() else 0,
            fromAccount = m.string("from_account") ?: "",
            toAccount = m.string("to_account") ?: "",
            fromName = m.string("from_name") ?: "",
            text = m.string("text") ?: "",
            createdAt = parseIsoDate(m.value("created_at")),
            mine = m.value("mine") as? Boolean ?: false
        )
    }
    // An empty or missing partner_account leaves activeChatPartner as it was.
    if (partner.isNotEmpty()) activeChatPartner = partner
}

fun LoginWebSocketService.dismissIncomingMessage() {
    incomingMessage = null
}

fun LoginWebSocketService.dismissIncomingSupportMessage() {
    incomingSupportMessage = null
}

/**
 * Alerts are shown at most once. A non-positive or missing id, an alert already pending, or one
 * whose answer was already flushed or is still queued offline is ignored.
 */
fun LoginWebSocketService.handleAppAlert(json: JSONObject) {
    val alertId = (json.value("alert_id") as? Number)?.toInt() ?: 0
    if (alertId <= 0) return
    if (pendingAlerts.any { it.id == alertId }) {
        return
    }
    if (flushedAlertAnswers.containsKey(alertId) || hasQueuedAlertAnswer(alertId)) {
        return
    }
    // created_at falls back to the current time when it is missing or unparseable.
    val createdAt = json.string("created_at")?.let { parseIsoString(it) } ?: Date()
    // Inputs are normalised here. An empty title becomes "Meldung". Answer options keep only
    // non-blank strings, trimmed, each cut to 30 characters, at most 6. Any answer_mode other than
    // "text" (case-insensitive) becomes "options", for example "TEXT" gives "text" and "choice"
    // gives "options". The placeholder is cut to 100 characters, and a non-positive or missing max
    // length becomes 500.
    val alert = AppAlert(
        id = alertId,
        title = json.string("title").orEmpty().ifEmpty { "Meldung" },
        text = json.string("text") ?: "",
        fromName = json.string("from_name") ?: "Leitung",
        createdAt = createdAt,
        validForSeconds = json.value("valid_for_seconds")?.let { BonJSON.optInt(it) },
        requiresAnswer = BonJSON.boolVal(json.value("requires_answer")),
        answerOptions = json.array("answer_options").anyList()
            .mapNotNull { (it as? String)?.trim() }
            .filter { it.isNotEmpty() }
            .map { it.take(30) }
            .take(6),
        answerMode = BonJSON.trimmedOrNil(json.value("answer_mode"))
            ?.lowercase(Locale.ROOT)
            ?.let { if (it == "text") "text" else "options" }
            ?: "options",
        answerPlaceholder = BonJSON.trimmedOrNil(json.value("answer_placeholder"))
            ?.take(100),
        answerMaxLength = json.value("answer_max_length")?.let { BonJSON.optInt(it) }?.takeIf { it > 0 } ?: 500
    )
    // New alerts are appended, keeping arrival order.
    pendingAlerts = pendingAlerts + alert
}

/**
 * Reads the stored pending orders on every call and looks for a queued ack_app_alert with the same
 * alert id.
 */
fun LoginWebSocketService.hasQueuedAlertAnswer(alertId: Int): Boolean =
    loadPendingOrders().any {
        it.string("type") == "ack_app_alert" &&
            (it.value("alert_id") as? Number)?.toInt() == alertId
    }

/**
 * Stores a text answer that could not be delivered now in the pending-orders store. It also
 * removes the alert from the screen and from the in-flight set, as if it had been answered.
 */
private fun LoginWebSocketService.queueTextAnswer(
    alertId: Int,
    payload: JSONObject
) {
    // The payload is copied through its JSON string, so the added bookkeeping keys do not change
    // the caller's object. The event id is added only when it is positive.
    val queued = JSONObject(payload.toString()).apply {
        ownAccountKey?.let { put("_queued_for", it) }
        activeUser?.eventId?.takeIf { it > 0 }?.let { put("_queued_event", it) }
        put("_queued_at", System.currentTimeMillis())
    }
    // Any earlier queued answer for the same alert is dropped first, so only the newest answer per
    // alert stays queued.
    val withoutSameAlert = loadPendingOrders().filterNot {
        it.string("type") == "ack_app_alert" &&
            (it.value("alert_id") as? Number)?.toInt() == alertId
    }
    savePendingOrders(withoutSameAlert + queued)
    alertAcksInFlight.remove(alertId)
    pendingAlerts = pendingAlerts.filterNot { it.id == alertId }
}

/**
 * Only the matching alert is copied, and only when its error actually changes. Passing null clears
 * the error.
 */
private fun LoginWebSocketService.setAlertAnswerError(
    alertId: Int,
    message: String?
) {
    pendingAlerts = pendingAlerts.map { alert ->
        if (alert.id == alertId && alert.answerError != message) alert.copy(answerError = message) else alert
    }
}

// Chat and support-ticket handling for the login web socket service: acknowledging alerts,
// answering them, and loading, creating, closing and messaging support tickets.
fun LoginWebSocketService.acknowledgeAlert(alertId: Int, answer: String?, isTextAnswer: Boolean) {
    // Non-positive ids are ignored. The payload always carries type and alert_id, and carries
    // "answer" only when a non-blank answer was given.
    if (alertId <= 0) return
    val payload = jsonOf("type" to "ack_app_alert", "alert_id" to alertId)
    val trimmed = answer?.trim()
    // Text answers are cut to 500 characters and option answers to 100. Example: the option "  Ja
    // " is sent as "Ja", and a blank text answer sends no answer at all.
    val limited = if (isTextAnswer) 500 else 100
    val cleaned = if (!trimmed.isNullOrEmpty()) trimmed.take(limited) else null
    if (cleaned != null) payload.put("answer", cleaned)

    // Only a non-empty text answer is worth keeping for a later retry. An old error on that alert
    // is cleared before the new attempt.
    val keepText = isTextAnswer && cleaned != null
    if (keepText) {
        setAlertAnswerError(alertId, null)
    }

    // Offline, a text answer is queued for later delivery. Any other acknowledgement is not sent:
    // the alert is just removed locally.
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) {
        if (keepText) {
            queueTextAnswer(alertId, payload)
            return
        }
        pendingAlerts = pendingAlerts.filterNot { it.id == alertId }
        alertAcksInFlight.remove(alertId)
        return
    }

    // If the payload cannot be encoded, the alert is dropped, as in the offline non-text case.
    val raw = encode(payload) ?: run {
        pendingAlerts = pendingAlerts.filterNot { it.id == alertId }
        alertAcksInFlight.remove(alertId)
        return
    }

    // The id is marked in flight before sending, so both the watchdog below and
    // handleAckAlertResult can tell whether a result has arrived.
    alertAcksInFlight.add(alertId)

    // A failed send queues a text answer. Any other acknowledgement is dropped without a retry.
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
        // handleAckAlertResult removes the id when a result arrives. If the result comes within 10
        // s, this check fails and the watchdog does nothing.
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
    // intVal supplies the id, and non-positive values end the handling before any state changes.
    val alertId = BonJSON.intVal(json.value("alert_id"))
    if (alertId <= 0) return

    val ok = json.value("ok") == true
    val code = BonJSON.trimmedOrNil(json.value("code"))

    // Whatever the outcome, the ack is no longer in flight. Any flushed queued answer for this
    // alert is taken out of flushedAlertAnswers.
    alertAcksInFlight.remove(alertId)
    val flushed = flushedAlertAnswers.remove(alertId)

    // This branch handles the reply to a previously queued answer. If the alert is no longer
    // shown, only a SAVE_FAILED result matters: the flushed payload is handed back to
    // persistOrder. When the alert is still shown, the normal handling below applies.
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

    // A failed save keeps the alert visible with an error, so the user can send again.
    if (!ok && code == "SAVE_FAILED") {
        setAlertAnswerError(alertId, "Antwort konnte nicht gespeichert werden. Bitte erneut senden.")
        return
    }
    // Success, or any failure other than ANSWER_REQUIRED, removes the alert. Example: ok false
    // with code "EXPIRED" or with no code removes it, and only ANSWER_REQUIRED continues.
    if (ok || code != "ANSWER_REQUIRED") {
        pendingAlerts = pendingAlerts.filterNot { it.id == alertId }
        return
    }

    // For ANSWER_REQUIRED the server says how to answer. A mode other than "text" or "options"
    // leaves the alert unchanged.
    val mode = BonJSON.trimmedOrNil(json.value("answer_mode"))?.lowercase()
    if (mode == "text" || mode == "options") {
        // The options are cleaned like those in handleAppAlert: strings only, trimmed, non-empty,
        // 30 characters each, at most 6.
        val options = json.array("answer_options")
            .anyList()
            .mapNotNull { it as? String }
            .mapNotNull { it.trim().takeIf { value -> value.isNotEmpty() }?.take(30) }
            .take(6)

        val rawMax = json.value("answer_max_length")
        val answerMaxLength = rawMax?.let(BonJSON::optInt)?.takeIf { it > 0 }

        // Only the matching alert is rewritten to require an answer. Options are kept only in
        // options mode, a missing or non-positive max length keeps the old limit, and the error is
        // cleared.
        pendingAlerts = pendingAlerts.map { alert ->
            if (alert.id != alertId) return@map alert
            alert.copy(
                requiresAnswer = true,
                answerOptions = if (mode == "options") options else emptyList(),
                answerMode = mode,
                answerMaxLength = answerMaxLength ?: alert.answerMaxLength,
                answerError = null
            )
        }
    }
}

fun LoginWebSocketService.loadSupportTickets() {
    // Offline, the load state becomes Failed right away instead of Loading, and nothing is sent.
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
    // The active ticket is switched and its list emptied before the request. The view then shows
    // Loading instead of the previous ticket's messages.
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
    // A non-positive id, or no connection, sends nothing and reports no error.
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
    // Offline, the problem is reported through supportActionError. Subject and message are sent
    // exactly as passed, without trimming.
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) {
        supportActionError = "Keine Verbindung zum Server."
        return
    }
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
    // Offline, nothing is sent and no error is set.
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
    // On failure, the server's "error" text is shown when present, otherwise a generic message.
    if (json.value("ok") != true) {
        supportTicketsLoadState = SupportLoadState.Failed(json.string("error") ?: "Tickets konnten nicht geladen werden.")
        return
    }
    // Missing fields get defaults: id 0, status "open", visibility "general", and isOwn true.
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

/**
 * close tells whether the request was a close or a reopen. The order id comes from the top level,
 * or else from thread.order_id.
 */
fun LoginWebSocketService.handleOrderThreadStateResult(json: JSONObject, close: Boolean) {
    var oid = BonJSON.intVal(json.value("order_id"))
    if (oid <= 0) {
        oid = BonJSON.intVal((json.value("thread") as? JSONObject)?.value("order_id"))
    }
    // On success the pending optimistic change is settled. A full thread in the reply replaces the
    // local one and marks threads as server-provided.
    if (json.value("ok") == true) {
        if (oid > 0) pendingThreadStateChanges.remove(oid)
        OrderQuestionThread.parse(json.value("thread"))?.let { thread ->
            orderThreadsFromServer = true
            upsertOrderThread(thread)
            return
        }
        if (oid <= 0) return
        val existing = orderQuestionThreads.firstOrNull { it.orderId == oid }
        // An explicit closed_at wins, even when it parses to null. Otherwise a close keeps an
        // existing close time or uses now, and a reopen clears it. Example: close with no
        // closed_at on a thread closed at 10:00 stays at 10:00.
        val closedAt = if (json.has("closed_at")) {
            WalletJSONDate.parse(json.value("closed_at"))
        } else if (close) {
            existing?.closedAt ?: Date()
        } else {
            null
        }
        // A blank closed_by_name keeps the name already stored on the thread.
        val closedBy = BonJSON.trimmedOrNil(json.value("closed_by_name")) ?: existing?.closedByName
        setOrderThreadClosed(oid, closedAt, closedBy)
        return
    }
    // On failure a known order id is reverted to its previous state. Otherwise only the error text
    // for the code is set. A server message overrides either text, and the questions are reloaded.
    val code = BonJSON.trimmedOrNil(json.value("code"))
    if (oid > 0) {
        revertOrderThreadStateChange(oid, code)
    } else {
        orderQuestionAnswerError = OrderQuestionLabel.errorText(code)
    }
    BonJSON.trimmedOrNil(json.value("message"))?.let { msg -> orderQuestionAnswerError = msg }
    loadOrderQuestions()
}

fun LoginWebSocketService.handleOrderThreadChangedPush(json: JSONObject) {
    // A full thread in the push replaces the local one and settles any pending change for that
    // order.
    OrderQuestionThread.parse(json.value("thread"))?.let { thread ->
        orderThreadsFromServer = true
        pendingThreadStateChanges.remove(thread.orderId)
        upsertOrderThread(thread)
        return
    }
    val oid = BonJSON.intVal(json.value("order_id"))
    if (oid <= 0) return
    pendingThreadStateChanges.remove(oid)
    // A push for a thread not yet known triggers a full reload instead of a partial update.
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
    // Picks the newest change sent less than 10 s ago. Example: changes sent 3 s and 8 s ago pick
    // the 3 s one, while one sent 12 s ago is ignored and false is returned.
    val now = Date()
    val recent = pendingThreadStateChanges.entries
        .filter { now.time - it.value.sentAt.time < 10_000 }
        .maxByOrNull { it.value.sentAt.time }
    val latest = recent ?: return false
    revertOrderThreadStateChange(latest.key, "SERVER_NO_ARCHIVE")
    return true
}

/**
 * Beantwortet eine eingegangene Rückfrage (`answer_order_question`). Die Antwort gilt bis zum
 * Ergebnis als laufend (orderQuestionsAnswering); handleAnswerOrderQuestionResult räumt auf.
 */
fun LoginWebSocketService.answerOrderQuestion(id: Int, text: String) {
    // The text is trimmed and passed through depositPrefix with 1000. An empty result or a
    // non-positive id sends nothing.
    val trimmed = depositPrefix(text.trim(), 1000)
    if (id <= 0 || trimmed.isEmpty()) return
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) {
        orderQuestionAnswerError = OrderQuestionLabel.errorText("OFFLINE")
        return
    }
    val body = encode(jsonOf("type" to "answer_order_question", "id" to id, "answer" to trimmed)) ?: return
    // The id is added to the answering set before sending. A failed send removes it again and
    // shows the offline error.
    orderQuestionsAnswering = orderQuestionsAnswering + id
    orderQuestionAnswerError = null
    sendText(body)?.let {
        orderQuestionsAnswering = orderQuestionsAnswering - id
        orderQuestionAnswerError = OrderQuestionLabel.errorText("OFFLINE")
    }
}

/**
 * Schliesst den Faden einer Bestellung (`close_order_thread`). Er gilt lokal sofort als
 * geschlossen; der vorige Stand wird gemerkt, damit ein Fehler ihn zurücknehmen kann.
 */
fun LoginWebSocketService.closeOrderThread(orderId: Int) {
    if (orderId <= 0) return
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) return
    val body = encode(jsonOf("type" to "close_order_thread", "order_id" to orderId)) ?: return
    val existing = orderQuestionThreads.firstOrNull { it.orderId == orderId }
    // The previous close state and the send time are recorded. revertOrderThreadStateChange can
    // then restore the state, and fallbackOrderThreadStateChangeToLegacy can apply its 10 s
    // window.
    pendingThreadStateChanges[orderId] = PendingThreadStateChange(existing?.closedAt, existing?.closedByName, Date())
    // Optimistic close: an already closed thread keeps its time and name. Otherwise it gets now
    // and the active user's name.
    setOrderThreadClosed(orderId, existing?.closedAt ?: Date(), existing?.closedByName ?: activeUser?.name)
    // A failed send immediately undoes the optimistic close with the OFFLINE error.
    sendText(body)?.let { revertOrderThreadStateChange(orderId, "OFFLINE") }
}

/** Nimmt eine gesendete, vom Server abgelehnte Faden-Änderung zurück und zeigt den Fehler. */
fun LoginWebSocketService.revertOrderThreadStateChange(orderId: Int, code: String?) {
    // Without a recorded change nothing is restored, but the error text is still set.
    val pending = pendingThreadStateChanges.remove(orderId)
    if (pending != null) setOrderThreadClosed(orderId, pending.previous, pending.previousName)
    orderQuestionAnswerError = OrderQuestionLabel.errorText(code)
}

/** Setzt den Abschluss-Stand eines bekannten Fadens; null öffnet ihn wieder. */
fun LoginWebSocketService.setOrderThreadClosed(orderId: Int, closedAt: Date?, closedBy: String?) {
    // Unknown threads are ignored. When the state is already equal, the list is not reassigned.
    val idx = orderQuestionThreads.indexOfFirst { it.orderId == orderId }
    if (idx < 0) return
    val current = orderQuestionThreads[idx]
    if (current.closedAt == closedAt && current.closedByName == closedBy) return
    // A new list is assigned rather than mutating the old one, so observers of
    // orderQuestionThreads see a new value.
    orderQuestionThreads = orderQuestionThreads.toMutableList().also {
        it[idx] = current.copy(closedAt = closedAt, closedByName = closedBy)
    }
}

/**
 * Returns false for an unknown ref, a final failure, or no connection. Otherwise it resets sentAt
 * and clears the failure before transmitting again.
 */
fun LoginWebSocketService.retryOrderThreadMessage(clientRef: String): Boolean {
    val idx = orderThreadOutbox.indexOfFirst { it.clientRef == clientRef }
    if (idx < 0 || orderThreadOutbox[idx].finalFailure) return false
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) return false
    val m = orderThreadOutbox.toMutableList()
    m[idx] = m[idx].copy(sentAt = Date(), failedMessage = null)
    orderThreadOutbox = m
    transmitOrderThreadMessage(clientRef)
    return true
}

/**
 * Removes the entry whatever its state. An unknown ref leaves the outbox unchanged.
 */
fun LoginWebSocketService.discardOrderThreadMessage(clientRef: String) {
    orderThreadOutbox = orderThreadOutbox
        .filter { it.clientRef != clientRef }
}

/**
 * terminal marks the entry as finally failed, which makes retryOrderThreadMessage refuse it.
 */
fun LoginWebSocketService.failOrderThreadMessage(
    ref: String,
    message: String,
    terminal: Boolean = false
) {
    val idx = orderThreadOutbox.indexOfFirst { it.clientRef == ref }
    if (idx < 0) return
    val m = orderThreadOutbox.toMutableList()
    m[idx] = m[idx].copy(failedMessage = message, finalFailure = terminal)
    orderThreadOutbox = m
}

/**
 * Sends the outbox entry with this client_ref. An unknown ref does nothing.
 */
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
    // Only the socket is checked here, not connectionState. A missing socket marks the message as
    // failed with the offline text.
    if (socketTask == null) {
        failOrderThreadMessage(ref, OrderQuestionLabel.errorText("OFFLINE"))
        return
    }
    // A failed send marks the message as failed only while it still counts as sending.
    if (sendText(json) != null) {
        if (orderThreadOutbox.firstOrNull { it.clientRef == ref }?.isSending == true) {
            failOrderThreadMessage(ref, OrderQuestionLabel.errorText("OFFLINE"))
        }
        return
    }
    // Mark the message as failed if the server has not acknowledged it in time.
    scope.launch {
        // The 14 s threshold ties the watchdog to the latest sentAt. Example: sent at 0 s and
        // retried at 5 s, the first watchdog fires at 15 s and sees 10 s elapsed, so it skips. The
        // retry's own watchdog at 20 s fails it if the message is still sending.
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
    // Local state is updated first, so the thread reads as read even when offline.
    if (orderId <= 0) return
    val threadIdx = orderQuestionThreads.indexOfFirst { it.orderId == orderId }
    if (threadIdx >= 0) {
        val arr = orderQuestionThreads.toMutableList()
        arr[threadIdx] = arr[threadIdx].copy(unread = 0)
        orderQuestionThreads = arr
    }
    // The ids are collected before marking, so they hold only the questions that were unread until
    // now.
    val questionIds = orderQuestionsIncoming
        .filter { it.orderId == orderId && !it.read }
        .map { it.id }
    if (orderQuestionsIncoming.any { it.orderId == orderId && !it.read }) {
        orderQuestionsIncoming = orderQuestionsIncoming.map {
            if (it.orderId == orderId) it.copy(read = true) else it
        }
    }
    // Offline, only the local read state changes, and the server is not told.
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) {
        return
    }
    val json = jsonOf(
        "type" to "mark_order_questions_read",
        "order_id" to orderId
    )
    // The ids list is sent only when at least one question was unread.
    if (questionIds.isNotEmpty()) json.put("ids", jsonArrayOf(questionIds))
    val s = encode(json) ?: return
    sendText(s)
}

// Handlers that apply order question and order thread results and pushes to the service state.
fun LoginWebSocketService.handleSendOrderQuestionResult(json: JSONObject) {
    // Results for client_refs that are no longer pending are ignored, for example one already
    // removed by fallbackOrderQuestionToDirectMessage.
    val clientRef = BonJSON.trimmedOrNil(json.value("client_ref")) ?: return
    if (!pendingOrderQuestionSends.containsKey(clientRef)) return
    val ok = json.value("ok") == true
    val question = if (ok) OrderQuestionModel.parse(json.value("question")) else null
    // Success requires ok and a parseable question. The question is upserted into the outgoing
    // list and its send state becomes Sent with the server id.
    if (question != null) {
        pendingOrderQuestionSends.remove(clientRef)
        orderQuestionsOutgoing = upsertQuestion(question, orderQuestionsOutgoing).first
        orderQuestionSendStates = orderQuestionSendStates +
            (clientRef to OrderQuestionSendState.Sent(question.id))
        val thread = OrderQuestionThread.parse(json.value("thread"))
        // The thread view is refreshed in one of three ways: from the reply's thread, by a reload
        // when threads come from the server, or by rebuilding the legacy threads locally.
        if (thread != null) {
            orderThreadsFromServer = true
            upsertOrderThread(thread)
        } else if (orderThreadsFromServer) {
            loadOrderQuestions()
        } else {
            rebuildLegacyOrderThreads()
        }
        return
    }
    // The error text comes from message, then error, then the text for the code.
    val code = BonJSON.trimmedOrNil(json.value("code"))
    val message = BonJSON.trimmedOrNil(json.value("message"))
        ?: BonJSON.trimmedOrNil(json.value("error"))
        ?: OrderQuestionLabel.errorText(code)
    // The pending entry is removed only when the server gave a code.
    if (code != null) pendingOrderQuestionSends.remove(clientRef)
    orderQuestionSendStates = orderQuestionSendStates +
        (clientRef to OrderQuestionSendState.Failed(message))
}

fun LoginWebSocketService.handleOrderQuestionPush(json: JSONObject) {
    // The question is upserted into the incoming list before any thread handling.
    val q = OrderQuestionModel.parse(json.value("question")) ?: return
    orderQuestionsIncoming = upsertQuestion(q, orderQuestionsIncoming).first
    // With server threads, only a question id not seen in any thread triggers a reload.
    if (orderThreadsFromServer) {
        if (q.id !in knownThreadMessageIds) loadOrderQuestions()
        return
    }
    // Read before rebuildLegacyOrderThreads runs, so the check reflects the known ids as they were
    // before the rebuild.
    val hadMessage = q.id in knownThreadMessageIds
    rebuildLegacyOrderThreads()
    // Only new, unanswered questions are announced.
    if (!hadMessage && !q.isAnswered) {
        announceOrderThreadMessage(
            OrderQuestionMessage(
                id = q.id,
                text = q.text,
                fromName = q.fromName,
                fromRole = q.fromRole,
                mine = false,
                createdAt = q.createdAt
            ),
            q.orderId
        )
    }
}

fun LoginWebSocketService.handleOrderQuestionAnswered(json: JSONObject) {
    // previous is captured before the upsert, so the announcement below fires only when this push
    // turns an unanswered question into an answered one.
    val q = OrderQuestionModel.parse(json.value("question")) ?: return
    val previous = orderQuestionsOutgoing.firstOrNull { it.id == q.id }
    orderQuestionsOutgoing = upsertQuestion(q, orderQuestionsOutgoing).first
    // The incoming list is updated only when it already holds this question.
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
        // The answer is announced under the negated question id, so it stays distinct from the
        // question itself. Example: question 42 gives answer message -42.
        announceOrderThreadMessage(
            OrderQuestionMessage(
                id = -q.id,
                text = q.answer ?: "Beantwortet",
                fromName = q.answeredByName ?: q.toName,
                fromRole = null,
                mine = false,
                createdAt = q.answeredAt
            ),
            q.orderId
        )
    }
}

fun LoginWebSocketService.handleAnswerOrderQuestionResult(json: JSONObject) {
    val ok = json.value("ok") == true
    // Success needs ok and a parseable question. It clears the answering mark, updates the
    // incoming list, and hides the incoming notice if it shows this question.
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
        // On failure, a known id clears just that answer's mark. Without an id, every answer mark
        // is cleared. In either case the questions are reloaded.
        val id = BonJSON.intVal(json.value("id"))
        if (id > 0) orderQuestionsAnswering = orderQuestionsAnswering - id
        else orderQuestionsAnswering = emptySet()
        val code = BonJSON.trimmedOrNil(json.value("code"))
        orderQuestionAnswerError = BonJSON.trimmedOrNil(json.value("message"))
            ?: BonJSON.trimmedOrNil(json.value("error"))
            ?: OrderQuestionLabel.errorText(code)
        loadOrderQuestions()
    }
}

/**
 * target names the request that failed. Each case clears that request's in-progress state and
 * shows the message.
 */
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
            // A known ref that is still sending fails alone. Without one, every send still in
            // Sending is failed.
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
            // Without a client_ref, every outbox entry that is still sending fails. A present code
            // makes the failure terminal.
            val refs = if (clientRef != null) {
                listOf(clientRef)
            } else {
                orderThreadOutbox.filter { it.isSending }.map { it.clientRef }
            }
            refs.forEach { failOrderThreadMessage(it, message, code != null) }
        }
        "close_order_thread", "reopen_order_thread" -> {
            val orderId = BonJSON.intVal(json.value("order_id"))
            // A known pending order is reverted alone. Otherwise every pending thread change is
            // reverted with the same code.
            if (orderId > 0 && pendingThreadStateChanges.containsKey(orderId)) {
                revertOrderThreadStateChange(orderId, code)
            } else {
                pendingThreadStateChanges.keys.toList().forEach { revertOrderThreadStateChange(it, code) }
            }
            orderQuestionAnswerError = message
        }
    }
}

fun LoginWebSocketService.fallbackOrderQuestionToDirectMessage(): Boolean {
    val now = Date().time
    // Takes the newest send that is still Sending and less than 10 s old, and removes it from the
    // pending sends. Returns false when none qualifies.
    val entry = pendingOrderQuestionSends.entries.filter { (clientRef, pending) ->
        orderQuestionSendStates[clientRef] == OrderQuestionSendState.Sending &&
            now - pending.sentAt.time < 10_000L
    }.maxByOrNull { it.value.sentAt.time } ?: return false
    val clientRef = entry.key
    val pending = entry.value
    pendingOrderQuestionSends.remove(clientRef)
    val account = pending.legacyAccount
    // With a legacy account, the text goes out as a direct message, which also opens that chat
    // through loadChatMessages. Without one, the send fails with the app-update text.
    if (!account.isNullOrEmpty()) {
        // legacyText is preferred. Otherwise the text is taken from the original payload, or ""
        // when that has none.
        val text = pending.legacyText ?: pending.payload.optString("text", "")
        sendDirectMessage(account, text)
        orderQuestionSendStates = orderQuestionSendStates +
            (clientRef to OrderQuestionSendState.SentAsMessage)
    } else {
        orderQuestionSendStates = orderQuestionSendStates + (clientRef to
            OrderQuestionSendState.Failed(OrderQuestionLabel.errorText("APP_UPDATE_REQUIRED")))
    }
    return true
}

/**
 * Clears every order question and thread state back to empty. orderThreadsFromServer goes back to
 * false, so later handling uses the legacy rebuild until a server thread arrives.
 */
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
    orderThreadsFromServer = false
    knownThreadMessageIds = mutableSetOf()
    pendingThreadStateChanges.clear()
}

internal fun LoginWebSocketService.loadChatRooms() {
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) return
    encode(jsonOf("type" to "list_chat_rooms"))?.let { sendText(it) }
}

/**
 * Only the first page (beforeId null) makes the room active. Pages of 50 are requested, and
 * before_id is sent only when positive. Example: beforeId 0 fetches the newest page without
 * changing the active room.
 */
internal fun LoginWebSocketService.loadRoomMessages(roomId: Int, beforeId: Int? = null) {
    if (roomId <= 0) return
    if (beforeId == null) activeChatRoomId = roomId
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) return
    val payload = jsonOf("type" to "list_room_messages", "room_id" to roomId, "limit" to 50)
    if (beforeId != null && beforeId > 0) payload.put("before_id", beforeId)
    encode(payload)?.let { sendText(it) }
}

/**
 * The text is trimmed. A room id of 0 or less, or a blank text, sends nothing.
 */
internal fun LoginWebSocketService.sendRoomMessage(roomId: Int, text: String) {
    val body = text.trim()
    if (roomId <= 0 || body.isEmpty()) return
    // Length is counted in code points, so a character outside the basic plane counts once.
    // Example: 2001 code points are rejected with the length error.
    if (body.codePointCount(0, body.length) > 2000) {
        roomSendError = "Die Nachricht ist zu lang (höchstens 2000 Zeichen)."
        return
    }
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) {
        roomSendError = "Keine Verbindung - die Nachricht wurde nicht gesendet."
        return
    }
    // The text is stored under an uppercase client_ref, so handleSendRoomMessageResult can recover
    // it when the reply has no text.
    val ref = UUID.randomUUID().toString().uppercase(Locale.ROOT)
    pendingRoomSends[ref] = body
    val json = encode(
        jsonOf("type" to "send_room_message", "room_id" to roomId, "text" to body, "client_ref" to ref),
    )
    // A failed send removes the stored text and shows a send error.
    if (json != null && sendText(json) != null) {
        pendingRoomSends.remove(ref)
        roomSendError = "Die Nachricht konnte nicht gesendet werden."
    }
}

/** Wahr, wenn die App im Vordergrund ist - nur dann darf eine Nachricht als
 *  "gelesen" bestaetigt werden. */
internal fun LoginWebSocketService.isAppActiveForRoomRead(): Boolean =
    try {
        // Any exception while reading the process lifecycle counts as not in the foreground.
        ProcessLifecycleOwner.get().lifecycle.currentState
            .isAtLeast(Lifecycle.State.RESUMED)
    } catch (e: Exception) {
        false
    }

/** Server-seitig bestaetigen, dass in diesem Raum bis [lastReadMessageId] gelesen
 *  wurde - nur, waehrend die App im Vordergrund ist. */
internal fun LoginWebSocketService.markRoomRead(roomId: Int, lastReadMessageId: Int) {
    // Non-positive ids, or a background app, change nothing locally and send nothing.
    if (roomId <= 0 || lastReadMessageId <= 0) return
    if (!isAppActiveForRoomRead()) return
    val idx = chatRooms.indexOfFirst { it.id == roomId }
    // The local unread count is reset only when it is not already 0, so an unchanged room list is
    // not reassigned.
    if (idx >= 0 && chatRooms[idx].unread != 0) {
        val updated = chatRooms.toMutableList()
        updated[idx] = updated[idx].copy(unread = 0)
        chatRooms = updated
    }
    // Offline, only the local unread count is cleared.
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) return
    encode(
        jsonOf(
            "type" to "mark_room_read",
            "room_id" to roomId,
            "last_read_message_id" to lastReadMessageId,
        ),
    )?.let { sendText(it) }
}

/** Markiert den aktiven Raum bis zur letzten bekannten Nachricht als gelesen. */
internal fun LoginWebSocketService.markActiveRoomReadIfNeeded() {
    // Uses the last loaded message with a positive id. Without an active room or such a message,
    // nothing happens.
    val roomId = activeChatRoomId ?: return
    val lastId = roomMessages[roomId]?.lastOrNull { it.id > 0 }?.id ?: return
    markRoomRead(roomId, lastId)
}

/** Die eingehende Raumnachricht ausblenden. */
internal fun LoginWebSocketService.dismissIncomingRoomMessage() {
    incomingRoomMessage = null
}

/**
 * Everything is cleared, and chatRoomsEnabled is switched back to true.
 */
internal fun LoginWebSocketService.resetChatRoomState() {
    chatRooms = emptyList()
    roomMessages = emptyMap()
    roomHasMore = emptyMap()
    activeChatRoomId = null
    incomingRoomMessage = null
    pendingChatRoomId = null
    roomSendError = null
    knownRoomMessageIds.clear()
    pendingRoomSends.clear()
    // Standard: der Chat gilt als verfuegbar.
    chatRoomsEnabled = true
}

/**
 * Accepts numbers (truncated) and trimmed numeric strings. Example: 3.9 gives 3, " 12 " gives 12,
 * and "1.5" or JSON null give null.
 */
private fun chatInt(raw: Any?): Int? {
    if (raw == null || raw == JSONObject.NULL) return null
    return when (raw) {
        is Number -> raw.toInt()
        is String -> raw.trim().toIntOrNull()
        else -> null
    }
}

/**
 * Interpreting the raw value is left entirely to LoginWebSocketService.numberBool.
 */
private fun chatBool(raw: Any?): Boolean? = LoginWebSocketService.numberBool(raw)

private fun LoginWebSocketService.parseRoomMessage(d: JSONObject): RoomMessageModel? {
    // The id is taken from "id", then from "message_id". A missing or non-positive id drops the
    // message.
    val id = chatInt(d.value("id")) ?: chatInt(d.value("message_id")) ?: return null
    if (id <= 0) return null
    return RoomMessageModel(
        id = id,
        fromAccount = (d.value("from_account") as? String) ?: "",
        fromName = (d.value("from_name") as? String) ?: "",
        fromRole = (d.value("from_role") as? String) ?: "",
        text = (d.value("text") as? String) ?: "",
        createdAt = parseIsoDate(d.value("created_at")),
        mine = chatBool(d.value("mine")) ?: false,
        deleted = chatBool(d.value("deleted")) ?: false,
    )
}

/** Merge nur in den jeweiligen Raum. replace = beginnt den Verlauf frisch mit
 *  [incoming], behaelt aber bereits bekannte Nachrichten, die neuer sind als die
 *  neueste Nachricht aus [incoming]. */
private fun LoginWebSocketService.mergeRoomMessages(
    roomId: Int,
    incoming: List<RoomMessageModel>,
    replace: Boolean,
) {
    // In replace mode, only stored messages newer than the newest incoming one survive. Example:
    // stored 1–10 with incoming 5–8 gives 5,6,7,8,9,10. With an empty incoming page, freshMaxId is
    // 0 and every stored message is kept.
    val byId = linkedMapOf<Int, RoomMessageModel>()
    if (!replace) {
        for (m in roomMessages[roomId].orEmpty()) byId[m.id] = m
    } else {
        val freshMaxId = incoming.maxOfOrNull { it.id } ?: 0
        for (m in roomMessages[roomId].orEmpty()) {
            if (m.id > freshMaxId) byId[m.id] = m
        }
    }
    // Incoming messages overwrite stored ones with the same id. The result is then sorted by
    // ascending id.
    for (m in incoming) byId[m.id] = m
    val merged = byId.values.sortedBy { it.id }
    roomMessages = roomMessages + (roomId to merged)
    // Only incoming ids are added to the known set. The set is never pruned here.
    val known = knownRoomMessageIds.getOrPut(roomId) { mutableSetOf() }
    for (m in incoming) known.add(m.id)
}

private fun LoginWebSocketService.rememberRoomMessageId(roomId: Int, messageId: Int) {
    knownRoomMessageIds.getOrPut(roomId) { mutableSetOf() }.add(messageId)
}

fun LoginWebSocketService.handleChatRooms(json: JSONObject) {
    if (json.value("ok") != true) return
    chatRooms = json.array("rooms").dicts().mapNotNull { d ->
        val id = chatInt(d.value("room_id")) ?: chatInt(d.value("id"))
        if (id == null || id <= 0) return@mapNotNull null
        // Leerer Absendername der Vorschau wird zu null.
        val previewSender = (d.value("last_from_name") as? String)?.trim()?.takeIf { it.isNotEmpty() }
        // Missing fields get defaults: name "Chat", type "group" (lowercased), writable true, and
        // unread clamped to at least 0.
        ChatRoomModel(
            id = id,
            name = (d.value("name") as? String) ?: "Chat",
            roomType = ((d.value("room_type") as? String)?.lowercase()) ?: "group",
            canWrite = chatBool(d.value("can_write")) ?: true,
            memberCount = chatInt(d.value("member_count")) ?: 0,
            membersSummary = (d.value("members_summary") as? String) ?: "",
            lastText = (d.value("last_text") as? String) ?: "",
            lastFromName = previewSender,
            lastMessageAt = parseIsoDate(d.value("last_message_at")),
            unread = max(0, chatInt(d.value("unread")) ?: 0),
        )
    }
    // Nachrichten von Raeumen verwerfen, die nicht mehr in der Liste sind -
    // ausser dem aktiven Raum.
    val liveIds = chatRooms.map { it.id }.toSet()
    // Histories of rooms gone from the list are dropped, except the active room's. Their has-more
    // flags and known ids go with them.
    val danglingIds = roomMessages.keys.filter { it !in liveIds && it != activeChatRoomId }
    if (danglingIds.isNotEmpty()) {
        roomMessages = roomMessages - danglingIds
        roomHasMore = roomHasMore - danglingIds
        for (rid in danglingIds) knownRoomMessageIds.remove(rid)
    }
}

// ---------- Chat-Räume (Gruppen- / Leitungs-Chats) ----------

/**
 * Antwort auf load_room_messages: eine Seite Nachrichten. Ohne before_id
 * ersetzt sie die bekannte Liste, mit before_id wird sie angefügt.
 */
fun LoginWebSocketService.handleRoomMessages(json: JSONObject) {
    val roomId = chatInt(json.value("room_id"))
    if (json.value("ok") == true && roomId != null && roomId > 0) {
        val messages = json.array("messages").dicts().mapNotNull { parseRoomMessage(it) }
        // The echoed before_id decides the merge. A missing or zero value means a first page,
        // which replaces the history; a positive value merges an older page into it.
        val beforeId = chatInt(json.value("before_id")) ?: 0
        mergeRoomMessages(roomId, messages, beforeId <= 0)
        // has_more is stored per room and defaults to false.
        roomHasMore = roomHasMore + (roomId to (chatBool(json.value("has_more")) ?: false))
        return
    }
    // Only an explicit false reloads the room list. A reply without ok, or without a valid room,
    // is ignored.
    if (json.value("ok") == false) {
        loadChatRooms()
    }
}

/** Neue Raum-Nachricht (Push-Event). Bereits bekannte Nachrichten werden ignoriert. */
fun LoginWebSocketService.handleRoomMessage(json: JSONObject) {
    val roomId = chatInt(json.value("room_id")) ?: return
    val messageId = chatInt(json.value("message_id")) ?: return
    // Pushes are dropped while chat rooms are disabled.
    if (roomId <= 0 || messageId <= 0 || !chatRoomsEnabled) return
    // Duplicates are caught by the known ids and by the loaded list.
    if (knownRoomMessageIds[roomId]?.contains(messageId) == true) return
    if (roomMessages[roomId]?.any { it.id == messageId } == true) return
    // The id is remembered before any further handling, so a repeated push of the same message is
    // dropped.
    rememberRoomMessageId(roomId, messageId)

    val fromName = ((json.value("from_name") as? String) ?: "").trim()
    val text = (json.value("text") as? String) ?: ""
    val createdAt = parseIsoDate(json.value("created_at"))
    val fromAccount = (json.value("from_account") as? String) ?: ""
    val fromRole = (json.value("from_role") as? String) ?: ""
    // It counts as mine only when the own account key is known and equals the sender.
    val isFromMe = fromAccount.isNotEmpty() && fromAccount == ownAccountKey
    val message = RoomMessageModel(messageId, fromAccount, fromName, fromRole, text, createdAt, isFromMe, false)

    if (activeChatRoomId != roomId) {
        // Raum nicht offen: Hinweis anzeigen und Ungelesen-Zähler erhöhen.
        val roomName = (json.value("room_name") as? String)?.trim()?.takeIf { it.isNotEmpty() }
            ?: chatRooms.firstOrNull { it.id == roomId }?.name
            ?: "Chat"
        // Own messages from another device raise no notice and no unread count.
        if (!isFromMe) {
            incomingRoomMessage = IncomingRoomMessage(
                roomId,
                roomName,
                fromName.ifEmpty { "Leitung" },
                text,
                createdAt ?: Date(),
            )
            val index = chatRooms.indexOfFirst { it.id == roomId }
            if (index >= 0) {
                val rooms = chatRooms.toMutableList()
                rooms[index] = rooms[index].copy(unread = rooms[index].unread + 1)
                chatRooms = rooms
            }
        }
        // The message is merged only into a room whose history is already loaded. A room not yet
        // opened does not get a one-message history.
        if (roomMessages[roomId] != null) {
            mergeRoomMessages(roomId, listOf(message), false)
        }
    } else {
        // In the open room, the message is shown and marked read. markRoomRead skips both the
        // local reset and the request while the app is in the background.
        mergeRoomMessages(roomId, listOf(message), false)
        markRoomRead(roomId, messageId)
    }
    // The room list is reloaded for every accepted push, so previews and ordering follow the
    // server.
    loadChatRooms()
}

// ---------- Raum: Nachricht senden (v2) — send_room_message ----------

/** Ergebnis von send_room_message; bei Erfolg wird die eigene Nachricht eingefügt. */
fun LoginWebSocketService.handleSendRoomMessageResult(json: JSONObject) {
    // A failed send forgets the stored text and shows an error. A missing or forbidden room also
    // reloads the room list.
    if (json.value("ok") != true) {
        (json.value("client_ref") as? String)?.let { pendingRoomSends.remove(it) }
        val serverText = ((json.value("error") as? String) ?: (json.value("message") as? String))?.trim()
        val code = json.value("code") as? String
        roomSendError = roomErrorText(code, serverText)
        if (code == "ROOM_NOT_FOUND" || code == "ROOM_FORBIDDEN") {
            loadChatRooms()
        }
        return
    }
    val roomId = chatInt(json.value("room_id")) ?: return
    val messageId = chatInt(json.value("message_id")) ?: return
    if (roomId <= 0 || messageId <= 0) return

    val clientRef = (json.value("client_ref") as? String) ?: ""
    // The text comes from the reply, or else from the text stored when sending.
    val text = (json.value("text") as? String) ?: pendingRoomSends[clientRef]
    if (clientRef.isNotEmpty()) {
        pendingRoomSends.remove(clientRef)
    }
    // The message is inserted only if a push has not already added it.
    val alreadyKnown = roomMessages[roomId]?.any { it.id == messageId } == true
    if (!alreadyKnown) {
        if (text != null) {
            mergeRoomMessages(
                roomId,
                listOf(
                    RoomMessageModel(
                        messageId,
                        ownAccountKey ?: "",
                        activeUser?.name ?: "",
                        activeUser?.displayRole ?: "",
                        text,
                        parseIsoDate(json.value("created_at")),
                        true,
                        false,
                    )
                ),
                false,
            )
        } else if (activeChatRoomId == roomId) {
            // Text unbekannt: offenen Raum neu laden.
            loadRoomMessages(roomId, null)
        }
    }
    // After any success the id is remembered, the room is marked read, and the list is reloaded.
    rememberRoomMessageId(roomId, messageId)
    markRoomRead(roomId, messageId)
    loadChatRooms()
}

/** Markiert eine gelöschte Nachricht in der lokalen Liste als gelöscht. */
fun LoginWebSocketService.handleRoomMessageDeleted(json: JSONObject) {
    val roomId = chatInt(json.value("room_id")) ?: return
    val messageId = chatInt(json.value("message_id")) ?: return
    if (roomId <= 0 || messageId <= 0) return
    // Deleted messages stay in the list with deleted set. Messages not loaded are not touched, but
    // the room list is still reloaded.
    val list = roomMessages[roomId]
    if (list != null) {
        val index = list.indexOfFirst { it.id == messageId }
        if (index >= 0) {
            val updated = list.toMutableList()
            updated[index] = updated[index].copy(deleted = true)
            roomMessages = roomMessages + (roomId to updated)
        }
    }
    loadChatRooms()
}

/** Fehler einer Chat-Raum-Anfrage; nur send_room_message wird angezeigt. */
fun LoginWebSocketService.handleChatRoomRequestError(json: JSONObject, target: String) {
    // Errors for other chat-room requests are ignored.
    if (target != "send_room_message") return
    val serverText = ((json.value("error") as? String) ?: (json.value("message") as? String))?.trim()
    roomSendError = roomErrorText(json.value("code") as? String, serverText)
}

// Übersetzt Fehlercodes in Texte; sonst Servertext oder allgemeiner Hinweis.
private fun roomErrorText(code: String?, serverText: String?): String {
    // Known codes map to fixed texts. Otherwise the server text is used, or a generic send
    // failure. Example: code "X" with server text "" gives the generic text.
    when (code ?: "") {
        "ROOM_FORBIDDEN" -> return "Du bist nicht (mehr) Mitglied dieses Chats."
        "ROOM_TEXT_TOO_LONG" -> return "Die Nachricht ist zu lang (höchstens 2000 Zeichen)."
        "ROOM_NOT_FOUND" -> return "Dieser Chat ist nicht mehr verfügbar (archiviert oder gelöscht)."
        "APP_UPDATE_REQUIRED" -> return "Bitte die App aktualisieren, um in Chats zu schreiben."
        "ROOM_READONLY" -> return "Nur die Leitung schreibt in diesem Raum."
        "ROOM_TEXT_EMPTY" -> return "Bitte einen Text eingeben."
    }
    if (!serverText.isNullOrEmpty()) {
        return serverText
    }
    return "Die Nachricht konnte nicht gesendet werden."
}
