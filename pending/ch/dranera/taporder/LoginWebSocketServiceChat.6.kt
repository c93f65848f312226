package ch.dranera.taporder

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import ch.dranera.taporder.core.array
import ch.dranera.taporder.core.dicts
import ch.dranera.taporder.core.jsonOf
import ch.dranera.taporder.core.value
import org.json.JSONObject
import java.util.Locale
import java.util.UUID
import kotlin.math.max

internal fun LoginWebSocketService.loadChatRooms() {
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) return
    encode(jsonOf("type" to "list_chat_rooms"))?.let { sendText(it) }
}

internal fun LoginWebSocketService.loadRoomMessages(roomId: Int, beforeId: Int? = null) {
    if (roomId <= 0) return
    // Only the first page marks the room as active, so paging older messages never changes it.
    // This happens before the connection check, so it also applies while offline.
    if (beforeId == null) activeChatRoomId = roomId
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) return
    val payload = jsonOf("type" to "list_room_messages", "room_id" to roomId, "limit" to 50)
    // A beforeId of zero or below is ignored, and the request then returns the newest page.
    if (beforeId != null && beforeId > 0) payload.put("before_id", beforeId)
    encode(payload)?.let { sendText(it) }
}

internal fun LoginWebSocketService.sendRoomMessage(roomId: Int, text: String) {
    val body = text.trim()
    if (roomId <= 0 || body.isEmpty()) return
    // Counts code points rather than UTF-16 units, so an emoji such as "😀" (length 2) counts as
    // one of the 2000.
    if (body.codePointCount(0, body.length) > 2000) {
        roomSendError = "Die Nachricht ist zu lang (höchstens 2000 Zeichen)."
        return
    }
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) {
        roomSendError = "Keine Verbindung - die Nachricht wurde nicht gesendet."
        return
    }
    // Locale.ROOT keeps the reference independent of the device locale.
    val ref = UUID.randomUUID().toString().uppercase(Locale.ROOT)
    // The body is stored under the same client_ref that goes into the payload.
    pendingRoomSends[ref] = body
    val json = encode(
        jsonOf("type" to "send_room_message", "room_id" to roomId, "text" to body, "client_ref" to ref),
    )
    // A non-null result from sendText is treated as a failure. The pending entry is dropped again
    // and an error is shown.
    if (json != null && sendText(json) != null) {
        pendingRoomSends.remove(ref)
        roomSendError = "Die Nachricht konnte nicht gesendet werden."
    }
}

/** Wahr, wenn die App im Vordergrund ist - nur dann darf eine Nachricht als
 *  "gelesen" bestaetigt werden. */
internal fun LoginWebSocketService.isAppActiveForRoomRead(): Boolean =
    try {
        // Any exception here counts as background, so no read is confirmed.
        ProcessLifecycleOwner.get().lifecycle.currentState
            .isAtLeast(Lifecycle.State.RESUMED)
    } catch (e: Exception) {
        false
    }

/** Server-seitig bestaetigen, dass in diesem Raum bis [lastReadMessageId] gelesen
 *  wurde - nur, waehrend die App im Vordergrund ist. */
internal fun LoginWebSocketService.markRoomRead(roomId: Int, lastReadMessageId: Int) {
    if (roomId <= 0 || lastReadMessageId <= 0) return
    if (!isAppActiveForRoomRead()) return
    // The local unread badge is cleared before the connection check. The server is only told when
    // connected.
    val idx = chatRooms.indexOfFirst { it.id == roomId }
    if (idx >= 0 && chatRooms[idx].unread != 0) {
        val updated = chatRooms.toMutableList()
        updated[idx] = updated[idx].copy(unread = 0)
        chatRooms = updated
    }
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
    val roomId = activeChatRoomId ?: return
    // Messages are kept sorted by id, so this is the highest positive id.
    val lastId = roomMessages[roomId]?.lastOrNull { it.id > 0 }?.id ?: return
    markRoomRead(roomId, lastId)
}

/** Die eingehende Raumnachricht ausblenden. */
internal fun LoginWebSocketService.dismissIncomingRoomMessage() {
    incomingRoomMessage = null
}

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

private fun chatInt(raw: Any?): Int? {
    // JSONObject.NULL counts as absent. A number is truncated (3.9 gives 3), and a string is
    // trimmed (" 12 " gives 12).
    if (raw == null || raw == JSONObject.NULL) return null
    return when (raw) {
        is Number -> raw.toInt()
        is String -> raw.trim().toIntOrNull()
        else -> null
    }
}

private fun chatBool(raw: Any?): Boolean? = LoginWebSocketService.numberBool(raw)

private fun LoginWebSocketService.parseRoomMessage(d: JSONObject): RoomMessageModel? {
    // "id" wins over "message_id". Ids of zero or below drop the message.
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
    val byId = linkedMapOf<Int, RoomMessageModel>()
    if (!replace) {
        for (m in roomMessages[roomId].orEmpty()) byId[m.id] = m
    } else {
        // Example: known 5, 6, 9 and incoming 4, 5, 7 give a max of 7. Only 9 is kept, so the
        // result is 4, 5, 7, 9. With empty incoming the max is 0 and every known message stays.
        val freshMaxId = incoming.maxOfOrNull { it.id } ?: 0
        for (m in roomMessages[roomId].orEmpty()) {
            if (m.id > freshMaxId) byId[m.id] = m
        }
    }
    // An incoming message replaces a known one with the same id.
    for (m in incoming) byId[m.id] = m
    val merged = byId.values.sortedBy { it.id }
    roomMessages = roomMessages + (roomId to merged)
    val known = knownRoomMessageIds.getOrPut(roomId) { mutableSetOf() }
    for (m in incoming) known.add(m.id)
}

private fun LoginWebSocketService.rememberRoomMessageId(roomId: Int, messageId: Int) {
    knownRoomMessageIds.getOrPut(roomId) { mutableSetOf() }.add(messageId)
}

fun LoginWebSocketService.handleChatRooms(json: JSONObject) {
    // Only a Boolean true passes. 1 or "true" are rejected.
    if (json.value("ok") != true) return
    chatRooms = json.array("rooms").dicts().mapNotNull { d ->
        val id = chatInt(d.value("room_id")) ?: chatInt(d.value("id"))
        if (id == null || id <= 0) return@mapNotNull null
        // Leerer Absendername der Vorschau wird zu null.
        val previewSender = (d.value("last_from_name") as? String)?.trim()?.takeIf { it.isNotEmpty() }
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
    val danglingIds = roomMessages.keys.filter { it !in liveIds && it != activeChatRoomId }
    if (danglingIds.isNotEmpty()) {
        roomMessages = roomMessages - danglingIds
        roomHasMore = roomHasMore - danglingIds
        for (rid in danglingIds) knownRoomMessageIds.remove(rid)
    }
}
