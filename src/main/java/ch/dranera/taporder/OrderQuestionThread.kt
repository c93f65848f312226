/*
 * Represents one order's question-and-answer chat and builds it in three ways: by parsing a JSON
 * entry, by folding a newer snapshot into an older one, and by grouping legacy per-question models
 * by order. Parsing and legacy grouping both put messages in order through
 * OrderQuestionMessage.chronological and put threads in order through sortedNewestFirst. merged
 * starts from the newer snapshot and falls back to the older one's labels, partner, last text and
 * time where the newer ones are empty or null. Legacy answers are stored under the negated
 * question id, which the sort undoes with abs.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.anyList
import ch.dranera.taporder.core.value
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date
import kotlin.math.max

/** One order's Q&A chat. */
data class OrderQuestionThread(
    val orderId: Int,
    val orderNumber: Int,
    var itemLabels: List<String>,
    var partnerName: String?,
    var partnerRole: String?,
    var lastText: String,
    var lastAt: Date?,
    var unread: Int,
    var messages: List<OrderQuestionMessage>,
    var closedAt: Date? = null,
    var closedByName: String? = null,
) {
    val id: Int get() = orderId
    val isClosed: Boolean get() = closedAt != null

    val title: String
        get() {
            val labels = itemLabels.filter { it.isNotEmpty() }
            // Blank labels are dropped first, so order 12 with labels ["Pizza", ""] gives
            // "Bestellung #12 · Pizza", and with no usable labels gives "Bestellung #12".
            if (labels.isEmpty()) return "Bestellung #$orderNumber"
            return "Bestellung #$orderNumber · ${labels.joinToString(", ")}"
        }

    val partnerLabel: String get() = label(partnerName, partnerRole, "Service")

    val hasUnread: Boolean get() = unread > 0

    val lastForeignMessage: OrderQuestionMessage?
        get() = messages.lastOrNull { !it.mine }

    /** Union the other snapshot's messages in, keeping chronological order and only the last 100. */
    fun merged(newer: OrderQuestionThread): OrderQuestionThread {
        // Messages are keyed by id, and the newer snapshot's loop runs second, so for a duplicate
        // id the newer version replaces the older one.
        val dedup = LinkedHashMap<Int, OrderQuestionMessage>()
        for (msg in messages) dedup[msg.id] = msg
        for (msg in newer.messages) dedup[msg.id] = msg
        var union = OrderQuestionMessage.chronological(dedup.values.toList())
        // The cap is applied after sorting, so takeLast drops the oldest: a union of 130 messages
        // keeps the latest 100.
        if (union.size > 100) {
            union = union.takeLast(100)
        }
        val last = union.lastOrNull()
        // orderId, orderNumber, unread and closedAt come only from the newer snapshot. The older
        // closer name is kept only while the newer snapshot is still closed, so a reopened thread
        // loses it.
        return newer.copy(
            itemLabels = newer.itemLabels.ifEmpty { itemLabels },
            partnerName = newer.partnerName ?: partnerName,
            partnerRole = newer.partnerRole ?: partnerRole,
            lastText = newer.lastText.ifEmpty { last?.text ?: "" },
            lastAt = newer.lastAt ?: last?.createdAt,
            messages = union,
            closedByName = newer.closedByName ?: if (newer.closedAt != null) closedByName else null,
        )
    }

    companion object {
        /**
         * Both parts are trimmed before the checks, so a name of "  " with role "Küche" gives
         * "Küche", and two blank or null parts give the fallback.
         */
        fun label(name: String?, role: String?, fallback: String): String {
            val n = name?.trim() ?: ""
            val r = role?.trim() ?: ""
            return when {
                n.isNotEmpty() && r.isNotEmpty() -> "$n ($r)"
                n.isNotEmpty() -> n
                r.isNotEmpty() -> r
                else -> fallback
            }
        }

        /** Parse a thread from JSON. Returns null for an unusable entry. */
        fun parse(raw: Any?): OrderQuestionThread? {
            val obj = raw as? JSONObject ?: return null
            val orderId = BonJSON.intVal(obj.value("order_id"))
            // A missing or non-positive order id rejects the whole entry, and parseList then drops
            // it.
            if (orderId <= 0) return null
            val orderNumber = BonJSON.intVal(obj.value("order_number"))

            // Messages that OrderQuestionMessage.parse rejects are skipped before sorting, so
            // lastMessage is the latest usable one.
            val messages = OrderQuestionMessage.chronological(
                (obj.value("messages") as? JSONArray).anyList().mapNotNull { OrderQuestionMessage.parse(it) },
            )
            val labels = (obj.value("item_labels") as? JSONArray).anyList()
                .mapNotNull { BonJSON.trimmedOrNil(it) }
            val lastMessage = messages.lastOrNull()

            // An order number of zero or less falls back to the order id. Missing last_text or
            // last_at falls back to the latest message. A negative unread count is clamped to 0.
            return OrderQuestionThread(
                orderId = orderId,
                orderNumber = if (orderNumber > 0) orderNumber else orderId,
                itemLabels = labels,
                partnerName = BonJSON.trimmedOrNil(obj.value("partner_name")),
                partnerRole = BonJSON.trimmedOrNil(obj.value("partner_role")),
                lastText = BonJSON.trimmedOrNil(obj.value("last_text")) ?: lastMessage?.text ?: "",
                lastAt = WalletJSONDate.parse(obj.value("last_at")) ?: lastMessage?.createdAt,
                unread = max(0, BonJSON.intVal(obj.value("unread"))),
                messages = messages,
                closedAt = WalletJSONDate.parse(obj.value("closed_at")),
                closedByName = BonJSON.trimmedOrNil(obj.value("closed_by_name")),
            )
        }

        fun parseList(raw: Any?): List<OrderQuestionThread> {
            val array = raw as? JSONArray ?: return emptyList()
            // A non-array input gives an empty list, and any entry that parse rejects is left out.
            return sortedNewestFirst(array.anyList().mapNotNull { parse(it) })
        }

        /** Newest activity first; without dates, the higher last message id wins. */
        fun sortedNewestFirst(list: List<OrderQuestionThread>): List<OrderQuestionThread> =
            list.sortedWith { a, b ->
                val ad = a.lastAt
                val bd = b.lastAt
                // When both threads have distinct dates, the later one sorts first. A dated thread
                // always comes before an undated one.
                if (ad != null && bd != null && ad != bd) return@sortedWith bd.compareTo(ad)
                if (ad != null && bd == null) return@sortedWith -1
                if (ad == null && bd != null) return@sortedWith 1
                // abs makes a legacy answer (id -7) rank the same as its question (id 7). A thread
                // without messages counts as 0. Equal values return 0, and sortedWith is stable,
                // so such threads keep their input order.
                val am = a.messages.lastOrNull()?.id?.let { kotlin.math.abs(it) } ?: 0
                val bm = b.messages.lastOrNull()?.id?.let { kotlin.math.abs(it) } ?: 0
                bm.compareTo(am)
            }

        /** Build threads from the legacy per-order model payload. */
        fun fromLegacy(
            incoming: List<OrderQuestionModel>,
            outgoing: List<OrderQuestionModel>,
        ): List<OrderQuestionThread> {
            val orders = LinkedHashMap<Int, LegacyThreadGroup>()

            fun add(model: OrderQuestionModel, isIncoming: Boolean) {
                // The group takes the order number from the first model seen for that order, and
                // later models' numbers are ignored.
                val agg = orders.getOrPut(model.orderId) { LegacyThreadGroup(model.orderNumber) }

                model.itemLabel?.takeIf { it.isNotEmpty() }?.let {
                    if (!agg.labels.contains(it)) agg.labels.add(it)
                }

                // Partner name and role are first-non-null-wins. Incoming questions supply the
                // sender, and outgoing ones supply only the recipient's name. Only unread incoming
                // questions raise the unread count.
                if (isIncoming) {
                    agg.partnerName = agg.partnerName ?: model.fromName
                    agg.partnerRole = agg.partnerRole ?: model.fromRole
                    if (!model.read) agg.unread += 1
                } else {
                    agg.partnerName = agg.partnerName ?: model.toName
                }

                // The question, from whoever asked it.
                agg.messages.add(
                    OrderQuestionMessage(
                        id = model.id,
                        text = model.text,
                        fromName = model.fromName,
                        fromRole = model.fromRole,
                        mine = !isIncoming,
                        createdAt = model.createdAt,
                    ),
                )

                // The reply, from whoever answered it.
                val answer = model.answer
                // An answer message is added only when the model is marked answered and the answer
                // text is non-empty.
                if (model.isAnswered && !answer.isNullOrEmpty()) {
                    // Without answeredAt, the answer is stamped one second after the question, so
                    // chronological sorting places it right after the question. An answer to an
                    // incoming question has no fromName.
                    agg.messages.add(
                        OrderQuestionMessage(
                            id = -model.id,
                            text = answer,
                            fromName = if (isIncoming) null else (model.answeredByName ?: model.toName),
                            fromRole = null,
                            // An answer to a question of mine is the other person's message.
                            mine = isIncoming,
                            createdAt = model.answeredAt ?: model.createdAt?.let { Date(it.time + 1000L) },
                        ),
                    )
                }
            }

            // Incoming models run first, so a sender taken from them wins over a recipient name
            // from outgoing ones.
            for (model in incoming) add(model, true)
            for (model in outgoing) add(model, false)

            val threads = orders.map { (orderId, agg) ->
                val messages = OrderQuestionMessage.chronological(agg.messages)
                // closedAt and closedByName are left at their defaults, so every legacy thread
                // counts as open.
                OrderQuestionThread(
                    orderId = orderId,
                    orderNumber = agg.number,
                    itemLabels = agg.labels.toList(),
                    partnerName = agg.partnerName,
                    partnerRole = agg.partnerRole,
                    lastText = messages.lastOrNull()?.text ?: "",
                    lastAt = messages.lastOrNull()?.createdAt,
                    unread = agg.unread,
                    messages = messages,
                )
            }
            return sortedNewestFirst(threads)
        }
    }
}
