package ch.dranera.taporder

import ch.dranera.taporder.core.array
import ch.dranera.taporder.core.dicts
import ch.dranera.taporder.core.jsonOf
import ch.dranera.taporder.core.string
import ch.dranera.taporder.core.value
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONObject

const val ALERT_QUEUE_AT = "_queued_at"
const val ALERT_QUEUE_EVENT = "_queued_event"
/**
 * 172800000 ms = 48 hours.
 */
const val ALERT_QUEUE_MAX_AGE_MS = 172800000L
const val ALERT_QUEUE_OWNER = "_queued_for"

internal fun LoginWebSocketService.loadOnlineUsers() {
    // Every request here is silently skipped while not connected.
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) return
    val message = encode(jsonOf("type" to "list_online_users")) ?: return
    sendText(message)
}

internal fun LoginWebSocketService.sendDirectMessage(to: OnlineUser, text: String) {
    val trimmed = text.trim()
    // Whitespace-only text is dropped without sending.
    if (trimmed.isEmpty()) return
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) return

    val body = jsonOf(
        "type" to "send_direct_message",
        "text" to trimmed,
        "client_ref" to UUID.randomUUID().toString(),
    )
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
    // Reloads the conversation asynchronously after sending.
    scope.launch {
        loadChatMessages(toAccount)
    }
}

/** Sendet 86 (ausverkauft) bzw. Widerruf (verfügbar) für ein Artikel‑Template. */
internal fun LoginWebSocketService.setItemSoldOut(eventId: Int, itemId: Int, soldOut: Boolean) {
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) return
    // Non-positive ids are rejected before anything is sent.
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

internal fun LoginWebSocketService.loadChatMessages(partnerAccount: String) {
    // Set before the connection check, so the open chat is remembered even when the request cannot
    // be sent.
    activeChatPartner = partnerAccount
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) return
    val message = encode(jsonOf(
        "type" to "list_chat_messages",
        "partner_account" to partnerAccount,
    )) ?: return
    sendText(message)
}

internal fun LoginWebSocketService.handleOnlineUsers(json: JSONObject) {
    // Any reply without ok == true leaves onlineUsers unchanged.
    if (json.value("ok") != true) return
    val raw = json.array("users").dicts()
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
            accountKey = accountKey,
            employeeId = employeeId,
            functionEntryId = functionEntryId,
            name = item.string("user_name") ?: "Mitarbeiter",
            role = item.string("role") ?: "",
        )
    }
    // Replaces the whole list rather than merging.
    onlineUsers = users
}

internal fun LoginWebSocketService.handleDirectMessage(json: JSONObject) {
    // Falls back to receipt time when sent_at is absent or parseIsoString yields null.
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
    incomingMessage = incoming
    // Live-Append, wenn der passende Chat gerade offen ist.
    if (activeChatPartner != null && activeChatPartner == fromAccount) {
        val msgId = (json.value("message_id") as? Number)?.toInt()
            ?: (System.currentTimeMillis() / 1000L).toInt()
        chatMessages = chatMessages + ChatMessageModel(
            id = msgId,
            fromAccount = fromAccount,
            direction = "self",
            fromName = incoming.fromName,
            text = incoming.text,
            sentAt = sentAt,
            isAdmin = false,
        )
    }
    // Aktualisiere die Chat-Partner-Liste.
    loadChatPartners()
}
