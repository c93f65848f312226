// Stand-in backend (not the real backend): the chat area of the stand-in in stubs/. It keeps in
// memory the direct messages, the chat rooms' messages and read marks, the order threads (questions
// about an order between the service member who took it and the kitchen) and the support tickets,
// answers every chat frame of the session socket from them and pushes new messages to the sessions
// they concern. Support staff are not an app session: answerTicket() writes their reply (tests, run).
package ch.dranera.taporder.stubs

import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

class StandInChat(private val backend: StandInBackend) : StandInArea {
    class Direct(val id: Int, val from: StandInAccount, val to: StandInAccount, val text: String, val createdAt: String) {
        var read = false
    }

    class RoomMessage(val id: Int, val roomId: Int, val from: StandInAccount, val text: String, val createdAt: String)

    /** A message of an order thread; a question (`send_order_question`) also keeps its answer. */
    class ThreadMessage(val id: Int, val from: StandInAccount, val text: String, val createdAt: String, val itemLabel: String? = null) {
        var isQuestion = false
        var answer: ThreadMessage? = null
    }

    class OrderThread(val orderId: Int, val owner: StandInAccount) {
        val messages = ArrayList<ThreadMessage>()
        val itemLabels = LinkedHashSet<String>()
        /** Last message id each account has read. */
        val readUpTo = HashMap<String, Int>()
        var closedAt: String? = null
        var closedBy: String? = null
    }

    class TicketMessage(val id: Int, val sender: String, val author: StandInAccount?, val authorName: String, val text: String, val createdAt: String)

    class Ticket(val id: Int, val owner: StandInAccount, val subject: String, val visibility: String, val createdAt: String) {
        val messages = ArrayList<TicketMessage>()
        var status = "open"
        var updatedAt = createdAt
    }

    val directs = ArrayList<Direct>()
    val roomMessages = ArrayList<RoomMessage>()
    /** Last room message id read, by account key and room id. */
    val roomRead = HashMap<Pair<String, Int>, Int>()
    val threads = LinkedHashMap<Int, OrderThread>()
    val tickets = ArrayList<Ticket>()
    private var nextId = 1

    private fun now() = OffsetDateTime.now().toString()
    private fun account(key: String?) = backend.state.accounts.firstOrNull { it.key == key }
    private fun label(a: StandInAccount) = backend.state.roleLabel(a.role)
    private fun sessionsOf(keys: Set<String>) = backend.sessions.filter { it.account?.key in keys }

    override val handlers: Map<String, (StandInBackend.Session, StandInAccount, JSONObject) -> Unit> = mapOf(
        "list_chat_partners" to { s, a, _ -> backend.send(s, backend.ok("chat_partners").put("partners", JSONArray(partners(a)))) },
        "list_chat_messages" to ::listChatMessages,
        "send_direct_message" to ::sendDirect,
        "list_chat_rooms" to { s, a, _ ->
            backend.send(s, backend.ok("chat_rooms").put("rooms", JSONArray(backend.rooms(a).map { roomJson(it, a) })))
        },
        "list_room_messages" to ::listRoomMessages,
        "send_room_message" to ::sendRoomMessage,
        "mark_room_read" to { s, a, m ->
            val key = a.key to m.optInt("room_id")
            roomRead[key] = maxOf(roomRead[key] ?: 0, m.optInt("last_read_message_id"))
            backend.send(s, backend.ok("mark_room_read_result").put("room_id", m.optInt("room_id")))
        },
        "list_order_questions" to ::listOrderQuestions,
        "send_order_thread_message" to { s, a, m -> writeThread(s, a, m, "send_order_thread_message_result", m.optString("text")) },
        "send_order_question" to { s, a, m -> writeThread(s, a, m, "send_order_question_result", m.optString("text"), question = true) },
        "answer_order_question" to ::answerQuestion,
        "close_order_thread" to { s, a, m -> setThreadClosed(s, a, m.optInt("order_id"), close = true) },
        "reopen_order_thread" to { s, a, m -> setThreadClosed(s, a, m.optInt("order_id"), close = false) },
        "mark_order_questions_read" to { s, a, m ->
            threads[m.optInt("order_id")]?.let { t -> t.readUpTo[a.key] = t.messages.maxOfOrNull { it.id } ?: 0 }
            backend.send(s, backend.ok("mark_order_questions_read_result").put("order_id", m.optInt("order_id")))
        },
        "list_support_tickets" to { s, a, _ ->
            backend.send(s, backend.ok("support_tickets").put("tickets", JSONArray(tickets.filter { it.owner === a }.reversed().map(::ticketJson))))
        },
        "list_support_messages" to ::listSupportMessages,
        "create_support_ticket" to ::createTicket,
        "send_support_message" to ::sendSupportMessage,
        "close_support_ticket" to { s, a, m ->
            val t = tickets.firstOrNull { it.id == m.optInt("ticket_id") && it.owner === a }
            t?.status = "closed"
            t?.updatedAt = now()
            backend.send(s, JSONObject().put("type", "close_support_ticket_result").put("ok", t != null)
                .put("ticket_id", m.optInt("ticket_id")).put("error", if (t == null) "Anfrage nicht gefunden." else JSONObject.NULL))
        },
    )

    // -- direct messages -------------------------------------------------------------------------

    private fun partners(a: StandInAccount): List<JSONObject> =
        directs.filter { it.from === a || it.to === a }.groupBy { if (it.from === a) it.to else it.from }
            .map { (partner, list) ->
                val last = list.last()
                JSONObject().put("partner_account", partner.key).put("partner_name", partner.displayName)
                    .put("last_text", last.text).put("last_message_at", last.createdAt)
                    .put("unread", list.count { it.to === a && !it.read })
            }.sortedByDescending { it.getString("last_message_at") }

    private fun listChatMessages(s: StandInBackend.Session, a: StandInAccount, m: JSONObject) {
        val partner = m.optString("partner_account")
        val list = directs.filter { (it.from === a && it.to.key == partner) || (it.to === a && it.from.key == partner) }
        list.filter { it.to === a }.forEach { it.read = true }
        val messages = list.map {
            JSONObject().put("id", it.id).put("from_account", it.from.key).put("to_account", it.to.key)
                .put("from_name", it.from.displayName).put("text", it.text).put("created_at", it.createdAt).put("mine", it.from === a)
        }
        backend.send(s, backend.ok("chat_messages").put("partner_account", partner).put("messages", JSONArray(messages)))
    }

    private fun sendDirect(s: StandInBackend.Session, a: StandInAccount, m: JSONObject) {
        val to = account(m.optString("to_account").ifEmpty { null })
            ?: backend.state.accounts.firstOrNull { m.has("to_employee_id") && it.employeeId == m.optInt("to_employee_id") }
            ?: backend.state.accounts.firstOrNull { m.has("to_function_entry_id") && it.functionEntryId == m.optInt("to_function_entry_id") }
        val text = m.optString("text").trim()
        if (to == null || to === a) return backend.send(s, backend.error("send_direct_message", "RECIPIENT_NOT_FOUND", "Empfänger nicht gefunden."))
        if (text.isEmpty()) return backend.send(s, backend.error("send_direct_message", "TEXT_EMPTY", "Bitte einen Text eingeben."))
        val d = Direct(nextId++, a, to, text, now())
        directs += d
        val push = JSONObject().put("type", "direct_message").put("from_account", a.key)
            .put("from_employee_id", a.employeeId ?: JSONObject.NULL).put("from_function_entry_id", a.functionEntryId ?: JSONObject.NULL)
            .put("from_name", a.displayName).put("from_role", label(a)).put("text", text).put("sent_at", d.createdAt).put("message_id", d.id)
        sessionsOf(setOf(to.key)).forEach { backend.send(it, push) }
    }

    // -- chat rooms ------------------------------------------------------------------------------

    private fun roomJson(room: JSONObject, a: StandInAccount): JSONObject {
        val id = room.getInt("id")
        val list = roomMessages.filter { it.roomId == id }
        val last = list.lastOrNull()
        val read = roomRead[a.key to id] ?: 0
        return backend.roomJson(room).put("last_text", last?.text ?: "").put("last_from_name", last?.from?.displayName ?: JSONObject.NULL)
            .put("last_message_at", last?.createdAt ?: JSONObject.NULL).put("unread", list.count { it.from !== a && it.id > read })
    }

    private fun roomMessageJson(r: RoomMessage, viewer: StandInAccount) = JSONObject().put("id", r.id).put("message_id", r.id)
        .put("room_id", r.roomId).put("from_account", r.from.key).put("from_name", r.from.displayName).put("from_role", label(r.from))
        .put("text", r.text).put("created_at", r.createdAt).put("mine", r.from === viewer).put("deleted", false)

    private fun listRoomMessages(s: StandInBackend.Session, a: StandInAccount, m: JSONObject) {
        val roomId = m.optInt("room_id")
        if (backend.rooms(a).none { it.getInt("id") == roomId }) {
            return backend.send(s, backend.error("list_room_messages", "ROOM_NOT_FOUND", "Chatraum nicht gefunden."))
        }
        val before = m.optInt("before_id").takeIf { it > 0 } ?: Int.MAX_VALUE
        val limit = m.optInt("limit", 50).coerceIn(1, 200)
        val older = roomMessages.filter { it.roomId == roomId && it.id < before }
        backend.send(s, backend.ok("room_messages").put("room_id", roomId).put("before_id", m.opt("before_id") ?: JSONObject.NULL)
            .put("has_more", older.size > limit).put("messages", JSONArray(older.takeLast(limit).map { roomMessageJson(it, a) })))
    }

    private fun sendRoomMessage(s: StandInBackend.Session, a: StandInAccount, m: JSONObject) {
        val roomId = m.optInt("room_id")
        val ref = m.optString("client_ref")
        val text = m.optString("text").trim()
        val room = backend.rooms(a).firstOrNull { it.getInt("id") == roomId }
        val code = when {
            room == null -> "ROOM_NOT_FOUND"
            text.isEmpty() -> "ROOM_TEXT_EMPTY"
            text.codePointCount(0, text.length) > 2000 -> "ROOM_TEXT_TOO_LONG"
            else -> null
        }
        if (room == null || code != null) {
            return backend.send(s, JSONObject().put("type", "send_room_message_result").put("ok", false).put("room_id", roomId)
                .put("client_ref", ref).put("code", code))
        }
        val r = RoomMessage(nextId++, roomId, a, text, now())
        roomMessages += r
        roomRead[a.key to roomId] = r.id
        backend.send(s, backend.ok("send_room_message_result").put("room_id", roomId).put("message_id", r.id)
            .put("client_ref", ref).put("text", text).put("created_at", r.createdAt))
        val members = backend.state.accounts.filter { it !== a && backend.rooms(it).any { x -> x.getInt("id") == roomId } }.map { it.key }.toSet()
        for (other in sessionsOf(members)) {
            backend.send(other, roomMessageJson(r, other.account!!).put("type", "room_message").put("room_name", room.getString("name")))
        }
    }

    // -- order threads ---------------------------------------------------------------------------

    /** Who a thread concerns: the member who took the order, everyone who wrote in it, and the kitchen. */
    private fun concerns(t: OrderThread, a: StandInAccount) =
        a === t.owner || a.role == "ausgabe" || t.messages.any { it.from === a }

    private fun concerned(t: OrderThread) = backend.state.accounts.filter { concerns(t, it) }.map { it.key }.toSet()

    private fun threadMessageJson(msg: ThreadMessage, viewer: StandInAccount) = JSONObject().put("id", msg.id).put("text", msg.text)
        .put("from_name", msg.from.displayName).put("from_role", label(msg.from)).put("mine", msg.from === viewer)
        .put("created_at", msg.createdAt)

    private fun threadJson(t: OrderThread, viewer: StandInAccount): JSONObject {
        val partner = if (viewer === t.owner) t.messages.lastOrNull { it.from !== viewer }?.from else t.owner
        val last = t.messages.lastOrNull()
        val read = t.readUpTo[viewer.key] ?: 0
        return JSONObject().put("order_id", t.orderId).put("order_number", t.orderId).put("item_labels", JSONArray(t.itemLabels.toList()))
            .put("messages", JSONArray(t.messages.map { threadMessageJson(it, viewer) }))
            .put("partner_name", partner?.displayName ?: JSONObject.NULL).put("partner_role", partner?.let(::label) ?: JSONObject.NULL)
            .put("last_text", last?.text ?: "").put("last_at", last?.createdAt ?: JSONObject.NULL)
            .put("unread", t.messages.count { it.from !== viewer && it.id > read })
            .put("closed_at", t.closedAt ?: JSONObject.NULL).put("closed_by_name", t.closedBy ?: JSONObject.NULL)
    }

    private fun questionJson(t: OrderThread, q: ThreadMessage, viewer: StandInAccount): JSONObject {
        val to = if (q.from === t.owner) null else t.owner
        return JSONObject().put("id", q.id).put("order_id", t.orderId).put("order_number", t.orderId)
            .put("item_label", q.itemLabel ?: JSONObject.NULL).put("text", q.text).put("from_name", q.from.displayName)
            .put("from_role", label(q.from)).put("to_name", to?.displayName ?: JSONObject.NULL).put("created_at", q.createdAt)
            .put("answer", q.answer?.text ?: JSONObject.NULL).put("answered_at", q.answer?.createdAt ?: JSONObject.NULL)
            .put("answered_by_name", q.answer?.from?.displayName ?: JSONObject.NULL)
            .put("read", q.from === viewer || q.id <= (t.readUpTo[viewer.key] ?: 0))
    }

    private fun listOrderQuestions(s: StandInBackend.Session, a: StandInAccount, m: JSONObject) {
        val mine = threads.values.filter { concerns(it, a) }.sortedByDescending { t -> t.messages.maxOfOrNull { it.id } ?: 0 }
        val questions = mine.flatMap { t -> t.messages.filter { it.isQuestion }.map { t to it } }
        backend.send(s, backend.ok("order_questions")
            .put("incoming", JSONArray(questions.filter { it.second.from !== a }.map { (t, q) -> questionJson(t, q, a) }))
            .put("outgoing", JSONArray(questions.filter { it.second.from === a }.map { (t, q) -> questionJson(t, q, a) }))
            .put("threads", JSONArray(mine.map { threadJson(it, a) })))
    }

    /** A message (or question) about an order; the first one starts the order's thread. */
    private fun writeThread(s: StandInBackend.Session, a: StandInAccount, m: JSONObject, replyType: String, raw: String, question: Boolean = false) {
        val orderId = m.optInt("order_id")
        val text = raw.trim()
        val existing = threads[orderId]
        val owner = existing?.owner ?: account(backend.area<StandInOrders>().order(orderId)?.accountKey) ?: a.takeIf { it.role != "ausgabe" }
        val code = when {
            orderId <= 0 -> "THREAD_NOT_FOUND"
            owner == null -> "QUESTION_NO_RECIPIENT"
            existing != null && !concerns(existing, a) -> "QUESTION_FORBIDDEN"
            text.isEmpty() -> "QUESTION_TEXT_EMPTY"
            text.length > 1000 -> "QUESTION_TEXT_TOO_LONG"
            else -> null
        }
        if (owner == null || code != null) {
            return backend.send(s, JSONObject().put("type", replyType).put("ok", false).put("client_ref", m.optString("client_ref"))
                .put("order_id", orderId).put("code", code))
        }
        val t = existing ?: OrderThread(orderId, owner).also { threads[orderId] = it }
        val label = m.optString("item_label").trim().ifEmpty { null }
        label?.let { t.itemLabels += it }
        val msg = ThreadMessage(nextId++, a, text, now(), label).also { it.isQuestion = question }
        t.messages += msg
        t.readUpTo[a.key] = msg.id
        val reply = backend.ok(replyType).put("client_ref", m.optString("client_ref")).put("thread", threadJson(t, a))
        backend.send(s, if (question) reply.put("question", questionJson(t, msg, a)) else reply)
        for (other in sessionsOf(concerned(t) - a.key)) {
            val viewer = other.account!!
            backend.send(other, if (question) JSONObject().put("type", "order_question").put("question", questionJson(t, msg, viewer))
            else JSONObject().put("type", "order_thread_message").put("thread", threadJson(t, viewer)).put("message", threadMessageJson(msg, viewer)))
        }
    }

    private fun answerQuestion(s: StandInBackend.Session, a: StandInAccount, m: JSONObject) {
        val id = m.optInt("id")
        val t = threads.values.firstOrNull { t -> t.messages.any { it.id == id && it.isQuestion } }
        val q = t?.messages?.first { it.id == id }
        val text = m.optString("answer").trim()
        val code = when {
            t == null || q == null -> "QUESTION_NOT_FOUND"
            !concerns(t, a) || q.from === a -> "QUESTION_FORBIDDEN"
            text.isEmpty() -> "QUESTION_TEXT_EMPTY"
            else -> null
        }
        if (t == null || q == null || code != null) {
            return backend.send(s, JSONObject().put("type", "answer_order_question_result").put("ok", false).put("id", id).put("code", code))
        }
        val answer = ThreadMessage(nextId++, a, text, now())
        q.answer = answer
        t.messages += answer
        t.readUpTo[a.key] = answer.id
        backend.send(s, backend.ok("answer_order_question_result").put("id", id).put("question", questionJson(t, q, a)).put("thread", threadJson(t, a)))
        for (other in sessionsOf(concerned(t) - a.key)) {
            backend.send(other, JSONObject().put("type", "order_question_answered").put("question", questionJson(t, q, other.account!!)))
        }
    }

    private fun setThreadClosed(s: StandInBackend.Session, a: StandInAccount, orderId: Int, close: Boolean) {
        val type = if (close) "close_order_thread_result" else "reopen_order_thread_result"
        val t = threads[orderId]?.takeIf { concerns(it, a) }
            ?: return backend.send(s, JSONObject().put("type", type).put("ok", false).put("order_id", orderId).put("code", "THREAD_NOT_FOUND"))
        t.closedAt = if (close) now() else null
        t.closedBy = if (close) a.displayName else null
        backend.send(s, backend.ok(type).put("order_id", orderId).put("thread", threadJson(t, a))
            .put("closed_at", t.closedAt ?: JSONObject.NULL).put("closed_by_name", t.closedBy ?: JSONObject.NULL))
        for (other in sessionsOf(concerned(t) - a.key)) {
            backend.send(other, JSONObject().put("type", "order_thread_changed").put("thread", threadJson(t, other.account!!)))
        }
    }

    // -- support tickets -------------------------------------------------------------------------

    private fun ticketJson(t: Ticket) = JSONObject().put("id", t.id).put("subject", t.subject).put("status", t.status)
        .put("created_at", t.createdAt).put("updated_at", t.updatedAt).put("visibility", t.visibility).put("is_own", true)

    private fun ticketMessageJson(m: TicketMessage) = JSONObject().put("id", m.id).put("sender", m.sender)
        .put("author_account", m.author?.key ?: JSONObject.NULL).put("author_name", m.authorName).put("message", m.text)
        .put("created_at", m.createdAt)

    private fun listSupportMessages(s: StandInBackend.Session, a: StandInAccount, m: JSONObject) {
        val t = tickets.firstOrNull { it.id == m.optInt("ticket_id") && it.owner === a }
            ?: return backend.send(s, JSONObject().put("type", "support_messages").put("ok", false).put("error", "Anfrage nicht gefunden."))
        backend.send(s, backend.ok("support_messages").put("ticket_id", t.id).put("messages", JSONArray(t.messages.map(::ticketMessageJson))))
    }

    private fun createTicket(s: StandInBackend.Session, a: StandInAccount, m: JSONObject) {
        val subject = m.optString("subject").trim()
        val text = m.optString("message").trim()
        if (subject.isEmpty() || text.isEmpty()) {
            return backend.send(s, JSONObject().put("type", "support_ticket_created").put("ok", false).put("error", "Betreff und Nachricht angeben."))
        }
        val t = Ticket(nextId++, a, subject.take(150), m.optString("visibility", "general"), now())
        t.messages += TicketMessage(nextId++, "user", a, a.displayName, text, t.createdAt)
        tickets += t
        backend.send(s, backend.ok("support_ticket_created").put("ticket_id", t.id).put("subject", t.subject))
    }

    private fun sendSupportMessage(s: StandInBackend.Session, a: StandInAccount, m: JSONObject) {
        val t = tickets.firstOrNull { it.id == m.optInt("ticket_id") && it.owner === a && it.status != "closed" }
        val text = m.optString("message").trim()
        if (t == null || text.isEmpty()) {
            return backend.send(s, JSONObject().put("type", "support_message_sent").put("ok", false).put("ticket_id", m.optInt("ticket_id"))
                .put("error", if (t == null) "Anfrage nicht gefunden oder geschlossen." else "Bitte einen Text eingeben."))
        }
        t.messages += TicketMessage(nextId++, "user", a, a.displayName, text, now())
        t.updatedAt = t.messages.last().createdAt
        backend.send(s, backend.ok("support_message_sent").put("ticket_id", t.id))
    }

    /** Support staff answer ticket [ticketId]: stored and pushed to the sessions of the ticket's owner; returns the message id. */
    fun answerTicket(ticketId: Int, text: String, authorName: String = "Support"): Int {
        val t = tickets.first { it.id == ticketId }
        val msg = TicketMessage(nextId++, "support", null, authorName, text, now())
        t.messages += msg
        t.updatedAt = msg.createdAt
        val push = ticketMessageJson(msg).put("type", "support_message_new").put("ticket_id", t.id).put("message_id", msg.id)
        sessionsOf(setOf(t.owner.key)).forEach { backend.send(it, push) }
        return msg.id
    }
}
