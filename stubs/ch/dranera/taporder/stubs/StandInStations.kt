// Stand-in backend (not the real backend): the stations area (bar, kasse, stand) of the stand-in in
// stubs/. Pickup numbers (the cash desk's slips): check_pickup_number holds a free number of the
// event's range for the device token that asks, release_pickup_number frees it, and an order whose
// table is `nr:N` takes it for good (one order per number and event, until that order is
// cancelled); submit_order refuses a number held by another token or taken. Wallet payments:
// wallet_quote answers what a wallet card (StandInWallet) covers of an amount, and a mark_paid with
// wallet_redemptions redeems the amount on the card or refuses it (WALLET_INSUFFICIENT, ...).
// StandInOrders consults [admitPickup] and [redeem].
package ch.dranera.taporder.stubs

import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject

class StandInStations(private val backend: StandInBackend) : StandInArea {
    private val state get() = backend.state
    private val orders get() = backend.area<StandInOrders>()
    private val wallet get() = backend.area<StandInWallet>()
    /** Pickup numbers held by a device: number to the token that checked it. */
    val held = HashMap<Int, String>()

    override val handlers: Map<String, (StandInBackend.Session, StandInAccount, JSONObject) -> Unit> = mapOf(
        "check_pickup_number" to ::checkPickupNumber,
        "release_pickup_number" to { _, _, m -> if (held[m.optInt("number")] == m.optString("token")) held.remove(m.optInt("number")) },
        "wallet_quote" to ::walletQuote,
    )

    // -- pickup numbers ------------------------------------------------------------------------

    private fun checkPickupNumber(s: StandInBackend.Session, a: StandInAccount, m: JSONObject) {
        val number = m.optInt("number")
        val token = m.optString("token")
        val refusal = pickupRefusal(number, token)
        if (refusal == null && token.isNotEmpty()) held[number] = token
        val reply = backend.ok("pickup_number_result").put("number", number).put("available", refusal == null)
        refusal?.keys()?.forEach { reply.put(it, refusal.get(it)) }
        backend.send(s, reply)
    }

    /** Why [number] is not free for [token] (code, error, blocking_order_id), or null. */
    private fun pickupRefusal(number: Int, token: String): JSONObject? {
        val range = state.settings.optJSONObject("pickup_numbers") ?: JSONObject()
        val min = range.optInt("min", 1)
        val max = range.optInt("max", Int.MAX_VALUE)
        if (number < min || number > max) {
            return JSONObject().put("code", "PICKUP_NUMBER_OUT_OF_RANGE").put("error", "Nummer $number liegt nicht im Bereich $min–$max.")
        }
        val order = orders.orders.firstOrNull { it.cancelledAt == null && pickupNumber(it.tableId) == number }
        if (order != null || held[number].let { it != null && it != token }) {
            return JSONObject().put("code", "PICKUP_NUMBER_IN_USE").put("blocking_order_id", order?.id ?: JSONObject.NULL)
                .put("error", "Nummer $number ist bereits vergeben. Bitte einen anderen Zettel nehmen.")
        }
        return null
    }

    /** Whether a submit_order for a pickup number (table `nr:N`) may take it; false after filling [reply] with the refusal. */
    fun admitPickup(m: JSONObject, reply: JSONObject): Boolean {
        val number = pickupNumber(m.optString("table_id")) ?: return true
        val refusal = pickupRefusal(number, m.optString("pickup_token")) ?: return true
        reply.put("ok", false)
        refusal.keys().forEach { reply.put(it, refusal.get(it)) }
        return false
    }

    // -- wallet --------------------------------------------------------------------------------

    private fun walletQuote(s: StandInBackend.Session, a: StandInAccount, m: JSONObject) {
        val ref = m.optString("client_ref")
        val card = wallet.card(m.optString("code"))
        walletRefusal(card)?.let { (code, message) ->
            return backend.send(s, backend.error("wallet_quote", code, message).put("client_ref", ref))
        }
        val items = StandInState.objects(m.optJSONArray("items") ?: JSONArray())
        val total = when {
            m.has("amount") -> m.getDouble("amount")
            items.isNotEmpty() -> items.sumOf { it.optInt("quantity", 1) * it.optDouble("unit_price", 0.0) }
            else -> orders.order(m.optInt("order_id"))?.openAmount ?: 0.0
        }
        val covered = floor(minOf(card!!.balance, total) * 20 + 1e-6) / 20
        backend.send(s, backend.ok("wallet_quote_result").put("client_ref", ref).put("code", card.code).put("total", cents(total))
            .put("bon_amount", 0.0).put("wallet_available", card.balance).put("wallet_amount", cents(covered))
            .put("rest_amount", cents(total - covered)).put("card", wallet.cardJson(card)))
    }

    /**
     * Redeems a mark_paid's `wallet_redemptions` (one card) for [order] and notes the amounts in
     * [reply]; false after filling [reply] with the refusal (nothing is booked then).
     */
    fun redeem(order: StandInOrder, a: StandInAccount, m: JSONObject, reply: JSONObject): Boolean {
        val entry = StandInState.objects(m.optJSONArray("wallet_redemptions") ?: JSONArray()).firstOrNull() ?: return true
        val card = wallet.card(entry.optString("code"))
        val amount = entry.optDouble("amount", 0.0)
        val refusal = walletRefusal(card) ?: when {
            amount < 0.005 || amount > order.openAmount + 0.005 -> "WALLET_INVALID_AMOUNT" to "Ungültiger Betrag für die Wertkarte: $amount."
            card!!.balance < amount - 0.001 -> "WALLET_INSUFFICIENT" to "Das Guthaben der Wertkarte reicht nicht."
            else -> null
        }
        if (refusal != null) {
            reply.put("ok", false).put("code", refusal.first).put("error", refusal.second).put("amount", amount)
            card?.let { reply.put("balance", it.balance) }
            return false
        }
        val tx = wallet.book(card!!, -amount, "redeem", null, order.id, a)
        reply.put("wallet_amount", amount).put("wallet_code_short", "…" + card.code.takeLast(4)).put("wallet_balance", tx.balanceAfter)
        return true
    }

    /** Why the event or [card] refuses a wallet payment, or null. */
    private fun walletRefusal(card: StandInWallet.WalletCard?): Pair<String, String>? = when {
        state.settings.optString("wallet_mode") != "tao" || !state.settings.optBoolean("wallet_redeem_allowed") ->
            "WALLET_DISABLED" to "Mit der Wertkarte kann an diesem Anlass nicht bezahlt werden."
        card == null -> "WALLET_NOT_FOUND" to "Keine Wertkarte mit diesem Code."
        card.eventId != state.eventId -> "WALLET_WRONG_EVENT" to "Diese Karte gehört zu einem anderen Anlass."
        card.status == "expired" -> "WALLET_EXPIRED" to "Die Karte ist abgelaufen."
        card.status != "active" -> "WALLET_BLOCKED" to "Die Karte ist gesperrt."
        else -> null
    }

    private fun cents(x: Double) = Math.round(x * 100) / 100.0

    companion object {
        /** The number of a pickup order's table id (`nr:42`), else null. */
        fun pickupNumber(tableId: String): Int? =
            tableId.trim().lowercase().takeIf { it.startsWith("nr:") }?.removePrefix("nr:")?.toIntOrNull()?.takeIf { it > 0 }
    }
}
