package ch.dranera.taporder

import ch.dranera.taporder.core.anyList
import ch.dranera.taporder.core.array
import ch.dranera.taporder.core.dicts
import ch.dranera.taporder.core.string
import ch.dranera.taporder.core.value

import java.util.Date
import java.util.Locale

import org.json.JSONObject

// Chat and alert helpers that extend LoginWebSocketService.
// They parse incoming shift, chat and alert payloads and update the service's state.

fun LoginWebSocketService.handleShiftMembers(json: JSONObject) {
    if (json.value("ok") != true) return
    val list = json.array("members").dicts()
    if (LoginWebSocketService.isDebugBuild()) android.util.Log.d("LoginWebSocketService", "[ShiftDebug] shift_members raw: $list")

    val scannedEmployeeId = activeUser?.employeeId ?: scannedUser?.employeeId
    val scannedFunctionId = activeUser?.functionEntryId ?: scannedUser?.functionEntryId
    val scannedName = (activeUser?.name ?: scannedUser?.name)?.trim()
    // A member counts as the current user by employee or function id. The name is compared only
    // when neither id is known, so two people sharing a name are not confused.
    val selfInList = list.firstOrNull { m ->
        val aid = if (m.value("employee_id") is Number) (m.value("employee_id") as Number).toInt() else null
        val fid = if (m.value("function_entry_id") is Number) (m.value("function_entry_id") as Number).toInt() else null
        val uname = m.string("user_name")?.trim() ?: ""
        (scannedEmployeeId != null && aid == scannedEmployeeId) ||
            (scannedFunctionId != null && fid == scannedFunctionId) ||
            (scannedEmployeeId == null && scannedFunctionId == null && !scannedName.isNullOrEmpty() && uname == scannedName)
    }
    // Shift info is applied only when the current user appears in the list. Otherwise the user's
    // state stays as it was.
    selfInList?.let { extractShiftInfo(it) }?.let { applyShiftInfoToCurrentUser(it) }

    shiftMembers = list.mapNotNull { m ->
        val key = m.string("account_key") ?: return@mapNotNull null
        val eid = if (m.value("employee_id") is Number) (m.value("employee_id") as Number).toInt() else null
        val fid = if (m.value("function_entry_id") is Number) (m.value("function_entry_id") as Number).toInt() else null
        // Any entry matching the own account key or either id is left out, so the current user is
        // never listed among the other members.
        val isSelf = (ownAccountKey?.let { key == it } == true)
            || (scannedEmployeeId != null && eid == scannedEmployeeId)
            || (scannedFunctionId != null && fid == scannedFunctionId)
        if (isSelf) return@mapNotNull null
        ShiftMember(
            accountKey = key,
            employeeId = eid,
            functionEntryId = fid,
            name = m.string("user_name") ?: "Mitarbeitende",
            role = m.string("role") ?: "",
            isOnline = m.value("is_online") as? Boolean ?: false
        )
    }
}

fun LoginWebSocketService.handleChatPartners(json: JSONObject) {
    if (json.value("ok") != true) return
    val list = json.array("partners").dicts()
    chatPartners = list.mapNotNull { p ->
        val accountKey = p.string("partner_account") ?: return@mapNotNull null
        ChatPartnerModel(
            accountKey = accountKey,
            name = p.string("partner_name")?.trim(),
            lastText = p.string("last_text") ?: "",
            lastDate = parseIsoDate(p.value("last_message_at")),
            unread = if (p.value("unread") is Number) (p.value("unread") as Number).toInt() else 0
        )
    }
}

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
            isMine = m.value("mine") as? Boolean ?: false
        )
    }
    // An empty partner leaves the active chat partner unchanged.
    if (partner.isNotEmpty()) activeChatPartner = partner
}

fun LoginWebSocketService.dismissIncomingMessage() {
    incomingMessage = null
}

fun LoginWebSocketService.dismissIncomingSupportMessage() {
    incomingSupportMessage = null
}

fun LoginWebSocketService.handleAppAlert(json: JSONObject) {
    val alertId = (json.value("alert_id") as? Number)?.toInt() ?: 0
    if (alertId <= 0) return
    // An alert is skipped if it is already pending, already answered and flushed, or still has an
    // answer queued. This prevents the same alert from showing twice.
    if (pendingAlerts.any { it.id == alertId }) {
        return
    }
    if (flushedAlertAnswers.containsKey(alertId) || hasQueuedAlertAnswer(alertId)) {
        return
    }
    // If created_at is absent or does not parse, the time of arrival is used.
    val createdAt = json.string("created_at")?.let { parseIsoString(it) } ?: Date()
    // At most 6 answer options are kept, each trimmed, non-empty and at most 30 characters. Any
    // answer_mode other than "text" becomes "options". A missing or non-positive answer_max_length
    // becomes 500.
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
        answerType = BonJSON.trimmedOrNil(json.value("answer_mode"))
            ?.lowercase(Locale.ROOT)
            ?.let { if (it == "text") "text" else "options" }
            ?: "options",
        answerPlaceholder = BonJSON.trimmedOrNil(json.value("answer_placeholder"))
            ?.take(100),
        answerMaxLength = json.value("answer_max_length")?.let { BonJSON.optInt(it) }?.takeIf { it > 0 } ?: 500
    )
    pendingAlerts = pendingAlerts + alert
}

fun LoginWebSocketService.hasQueuedAlertAnswer(alertId: Int): Boolean =
    loadPendingOrders().any {
        it.string("type") == "ack_app_alert" &&
            (it.value("alert_id") as? Number)?.toInt() == alertId
    }

private fun LoginWebSocketService.queueTextAnswer(
    alertId: Int,
    payload: JSONObject
) {
    // The payload is copied so the queue markers are not added to the caller's object.
    val queued = JSONObject(payload.toString()).apply {
        ownAccountKey?.let { put("_queued_for", it) }
        activeUser?.eventId?.takeIf { it > 0 }?.let { put("_queued_event", it) }
        put("_queued_at", System.currentTimeMillis())
    }
    // Any earlier queued answer for this alert is replaced, so only one answer per alert stays
    // queued.
    val withoutSameAlert = loadPendingOrders().filterNot {
        it.string("type") == "ack_app_alert" &&
            (it.value("alert_id") as? Number)?.toInt() == alertId
    }
    savePendingOrders(withoutSameAlert + queued)
    // Once queued, the alert is no longer in flight and is removed from the pending list.
    alertAcksInFlight.remove(alertId)
    pendingAlerts = pendingAlerts.filterNot { it.id == alertId }
}

private fun LoginWebSocketService.setAlertAnswerError(
    alertId: Int,
    message: String
) {
    // Alerts are copied only when their error text actually changes.
    pendingAlerts = pendingAlerts.map { alert ->
        if (alert.id == alertId && alert.answerError != message) alert.copy(answerError = message) else alert
    }
}
