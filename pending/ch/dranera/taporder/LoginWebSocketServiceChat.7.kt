package ch.dranera.taporder

import ch.dranera.taporder.core.array
import ch.dranera.taporder.core.dicts
import ch.dranera.taporder.core.value
import java.util.Date
import org.json.JSONObject

// ---------- Chat-Räume (Gruppen- / Leitungs-Chats) ----------

/**
 * Antwort auf load_room_messages: eine Seite Nachrichten. Ohne before_id
 * ersetzt sie die bekannte Liste, mit before_id wird sie angefügt.
 */
fun LoginWebSocketService.handleRoomMessages(json: JSONObject) {
    val roomId = chatInt(json.value("room_id"))
    if (json.value("ok") == true && roomId != null && roomId > 0) {
        val messages = json.array("messages").dicts().mapNotNull { parseRoomMessage(it) }
        val beforeId = chatInt(json.value("before_id")) ?: 0
        mergeRoomMessages(roomId, messages, beforeId <= 0)
        roomHasMore = roomHasMore + (roomId to (chatBool(json.value("has_more")) ?: false))
        return
    }
    if (json.value("ok") == false) {
        loadChatRooms()
    }
}

/** Neue Raum-Nachricht (Push-Event). Bereits bekannte Nachrichten werden ignoriert. */
fun LoginWebSocketService.handleRoomMessage(json: JSONObject) {
    val roomId = chatInt(json.value("room_id")) ?: return
    val messageId = chatInt(json.value("message_id")) ?: return
    if (roomId <= 0 || messageId <= 0 || !chatRoomsEnabled) return
    if (knownRoomMessageIds[roomId]?.contains(messageId) == true) return
    if (roomMessages[roomId]?.any { it.id == messageId } == true) return
    rememberRoomMessageId(roomId, messageId)

    val fromName = ((json.value("from_name") as? String) ?: "").trim()
    val text = (json.value("text") as? String) ?: ""
    val createdAt = parseIsoDate(json.value("created_at"))
    val fromAccount = (json.value("from_account") as? String) ?: ""
    val fromRole = (json.value("from_role") as? String) ?: ""
    val isFromMe = fromAccount.isNotEmpty() && fromAccount == ownAccountKey
    val message = RoomMessageModel(messageId, fromAccount, fromName, fromRole, text, createdAt, isFromMe, false)

    if (activeChatRoomId != roomId) {
        // Raum nicht offen: Hinweis anzeigen und Ungelesen-Zähler erhöhen.
        val roomName = (json.value("room_name") as? String)?.trim()?.takeIf { it.isNotEmpty() }
            ?: chatRooms.firstOrNull { it.id == roomId }?.name
            ?: "Chat"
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
        if (roomMessages[roomId] != null) {
            mergeRoomMessages(roomId, listOf(message), false)
        }
    } else {
        mergeRoomMessages(roomId, listOf(message), false)
        markRoomRead(roomId, messageId)
    }
    loadChatRooms()
}

// ---------- Raum: Nachricht senden (v2) — send_room_message ----------

/** Ergebnis von send_room_message; bei Erfolg wird die eigene Nachricht eingefügt. */
fun LoginWebSocketService.handleSendRoomMessageResult(json: JSONObject) {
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
    val text = (json.value("text") as? String) ?: pendingRoomSends[clientRef]
    if (clientRef.isNotEmpty()) {
        pendingRoomSends.remove(clientRef)
    }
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
    rememberRoomMessageId(roomId, messageId)
    markRoomRead(roomId, messageId)
    loadChatRooms()
}

/** Markiert eine gelöschte Nachricht in der lokalen Liste als gelöscht. */
fun LoginWebSocketService.handleRoomMessageDeleted(json: JSONObject) {
    val roomId = chatInt(json.value("room_id")) ?: return
    val messageId = chatInt(json.value("message_id")) ?: return
    if (roomId <= 0 || messageId <= 0) return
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
    if (target != "send_room_message") return
    val serverText = ((json.value("error") as? String) ?: (json.value("message") as? String))?.trim()
    roomSendError = roomErrorText(json.value("code") as? String, serverText)
}

// Übersetzt Fehlercodes in Texte; sonst Servertext oder allgemeiner Hinweis.
private fun roomErrorText(code: String?, serverText: String?): String {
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
