// Stand-in backend (not the real backend, not Stripe): the card area of the stand-in in stubs/ and
// the Stripe account behind it. Serves the app's card endpoints (/stripe/connection_token.php,
// card_context.php, create_payment_intent.php, card_ref.php, card_lookup.php, deposit_refund.php)
// and keeps what Stripe's servers would hold: connection tokens, payment and setup intents, the
// charges (amount, card last4) and refunds. The reader stand-in (StandInReader.kt) retrieves,
// collects and confirms the intents here. A presented card is declined unless a test presents an
// approving one ([presentedCard]).
package ch.dranera.taporder.stubs

import java.net.URLDecoder
import java.time.OffsetDateTime
import java.util.UUID
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class StandInCard(private val backend: StandInBackend) : StandInArea {
    /** A card a guest holds to the reader; its issuer declines it unless [approves]. */
    data class Card(val last4: String, val brand: String = "visa", val approves: Boolean = false, val wallet: String? = null)

    /** A payment intent (amount in cents) or a setup intent, as Stripe keeps it. */
    class Intent(
        val id: String, val secret: String, val setup: Boolean, val amount: Long, val clientRef: String?,
        val purpose: String?, val accountKey: String,
    ) {
        /** requires_payment_method, requires_confirmation, succeeded or canceled. */
        var status = "requires_payment_method"
        var card: Card? = null
        var orderId: Int? = null
        /** A wallet top-up's booking (card_ref.php with ref_type wallet_topup); orphaned when the top-up was refused after payment. */
        var walletTxId: Int? = null
        var orphaned = false
        var refunded = 0L
        var paidAt: OffsetDateTime? = null
        val created = System.currentTimeMillis() / 1000
    }

    /** The card the next guest presents: declined, unless a test presents an approving one. */
    @Volatile var presentedCard = Card("0002")
    /** The location the device's Tap to Pay reader is connected at; null while none is connected. */
    @Volatile var readerLocation: String? = null
    val connectionTokens = HashSet<String>()
    val intents = ArrayList<Intent>()
    /** Card refunds: refund id, intent id, amount in cents. */
    val refunds = ArrayList<Triple<String, String, Long>>()
    /** Deposit returns refunded to a card (as deposit_refund.php records them). */
    val depositReturns = ArrayList<JSONObject>()
    private val refundResults = HashMap<String, JSONObject>()
    private val state get() = backend.state
    private val orders get() = backend.area<StandInOrders>()

    /** The payments the reader confirmed. */
    val charges: List<Intent> get() = intents.filter { !it.setup && it.status == "succeeded" }

    /** Stripe's Terminal location of the event, from the seed's `stripe` entry. */
    val locationId: String get() = state.seed.optJSONObject("stripe")?.optString("location_id").orEmpty()
    private val contextId get() = "evt-${state.eventId}:$locationId"
    private val cardEnabled get() = methods("payment_methods").contains("card") && locationId.isNotEmpty()

    override val routes: Map<String, (RecordedRequest) -> MockResponse> = mapOf(
        "/stripe/connection_token.php" to { r -> authed(r) { _, _ -> connectionToken() } },
        "/stripe/card_context.php" to { r -> authed(r) { _, _ -> cardContext() } },
        "/stripe/create_payment_intent.php" to { r -> authed(r, ::createPaymentIntent) },
        "/stripe/card_ref.php" to { r -> authed(r, ::cardRef) },
        "/stripe/card_lookup.php" to { r -> authed(r, ::cardLookup) },
        "/stripe/deposit_refund.php" to { r -> authed(r, ::depositRefund) },
    )

    private fun strings(a: JSONArray?): List<String> = if (a == null) emptyList() else List(a.length()) { a.optString(it) }
    private fun methods(key: String) = strings(state.settings.optJSONArray(key)).map { it.lowercase() }

    private fun authed(r: RecordedRequest, handle: (StandInAccount, Map<String, String>) -> MockResponse): MockResponse {
        val form = r.body.readUtf8().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val account = backend.accountForToken(form["token"]) ?: return fail(401, "unauthorized", "Nicht angemeldet.")
        return handle(account, form)
    }

    private fun fail(code: Int, error: String, message: String) =
        backend.json(code, JSONObject().put("ok", false).put("error", error).put("message", message))

    private fun connectionToken(): MockResponse {
        if (!cardEnabled) return fail(409, "card_not_ready", "Kartenzahlung ist für diesen Anlass nicht eingerichtet.")
        val secret = "pst_test_" + UUID.randomUUID().toString().replace("-", "")
        connectionTokens += secret
        return backend.json(200, JSONObject().put("ok", true).put("secret", secret).put("context_id", contextId))
    }

    private fun cardContext(): MockResponse = backend.json(200, JSONObject().put("ok", true).put("location_id", locationId)
        .put("ready", cardEnabled).put("terms_accepted", cardEnabled)
        .put("test_mode", state.seed.optJSONObject("stripe")?.optBoolean("test_mode") ?: false).put("context_id", contextId)
        .put("message", if (cardEnabled) JSONObject.NULL else "Kartenzahlung ist für diesen Anlass nicht eingerichtet."))

    private fun newIntent(a: StandInAccount, setup: Boolean, cents: Long, ref: String?, purpose: String?): Intent {
        val id = (if (setup) "seti_" else "pi_") + UUID.randomUUID().toString().replace("-", "").take(16)
        return Intent(id, id + "_secret_" + UUID.randomUUID().toString().take(8), setup, cents, ref, purpose, a.key).also { intents += it }
    }

    private fun createPaymentIntent(a: StandInAccount, f: Map<String, String>): MockResponse {
        if (!cardEnabled) return fail(409, "card_not_ready", "Kartenzahlung ist für diesen Anlass nicht eingerichtet.")
        val cents = f["amount"]?.toLongOrNull()?.takeIf { it > 0 } ?: return fail(400, "invalid_amount", "Ungültiger Betrag.")
        val intent = newIntent(a, false, cents, f["client_ref"]?.ifEmpty { null }, f["purpose"]?.ifEmpty { null })
        return backend.json(200, JSONObject().put("ok", true).put("client_secret", intent.secret).put("payment_intent_id", intent.id))
    }

    private fun cardRef(a: StandInAccount, f: Map<String, String>): MockResponse {
        val intent = intents.firstOrNull { !it.setup && it.id == f["payment_intent_id"] } ?: return fail(404, "not_found", "Zahlung unbekannt.")
        if (intent.status != "succeeded") return fail(200, "not_card", "Keine abgeschlossene Kartenzahlung.")
        val refType = f["ref_type"].orEmpty()
        if (refType.startsWith("wallet_topup")) {
            if (intent.purpose != "wallet_topup" || intent.clientRef != "wallet_topup:" + f["client_ref"]) {
                return fail(409, "ref_mismatch", "Zahlung gehört nicht zu dieser Aufladung.")
            }
            intent.walletTxId = f["ref_id"]?.toIntOrNull()
            intent.orphaned = refType == "wallet_topup_orphan"
            return backend.json(200, JSONObject().put("ok", true).put("last4", intent.card?.last4).put("brand", intent.card?.brand))
        }
        val order = orders.order(f["order_id"]?.toIntOrNull() ?: 0) ?: return fail(404, "order_not_found", "Bestellung nicht gefunden.")
        if (intent.orderId != null && intent.orderId != order.id) return fail(409, "already_linked", "Zahlung gehört zu einer anderen Bestellung.")
        intent.orderId = order.id
        return backend.json(200, JSONObject().put("ok", true).put("last4", intent.card?.last4).put("brand", intent.card?.brand))
    }

    // -- card lookup ---------------------------------------------------------------------------

    private fun cardLookup(a: StandInAccount, f: Map<String, String>): MockResponse {
        val id = f["setup_intent_id"] ?: f["payment_intent_id"]
        val intent = intents.firstOrNull { it.id == id && it.accountKey == a.key && it.purpose == "card_lookup" }
        return when (f["action"]) {
            "start" -> {
                if (!cardEnabled) return fail(409, "card_not_ready", "Kartenzahlung ist für diesen Anlass nicht eingerichtet.")
                val setup = f["supports_setup"] == "1" && f["force_payment"] != "1"
                // A payment intent only reads the card: it is never confirmed and cancelled after the match.
                val started = newIntent(a, setup, if (setup) 0 else 100, null, "card_lookup")
                backend.json(200, JSONObject().put("ok", true).put("client_secret", started.secret)
                    .put("kind", if (setup) "setup" else "payment").put(if (setup) "setup_intent_id" else "payment_intent_id", started.id)
                    .put("allow_redisplay", "limited"))
            }
            "match" -> {
                val card = intent?.card ?: return fail(200, "no_card", "Es wurde keine Karte gelesen.")
                val paid = charges.filter { it.orderId != null && it.card?.last4 == card.last4 && it.card?.brand == card.brand }
                val found = paid.mapNotNull { c -> orders.order(c.orderId!!)?.takeIf { it.eventId == state.eventId }?.let { lookupOrder(it, c) } }
                if (intent.status != "succeeded") intent.status = "canceled"
                backend.json(200, JSONObject().put("ok", true).put("last4", card.last4).put("brand", card.brand)
                    .put("wallet", card.wallet ?: JSONObject.NULL).put("orders", JSONArray(found)))
            }
            "cancel" -> {
                intent?.takeIf { it.status != "succeeded" }?.status = "canceled"
                backend.json(200, JSONObject().put("ok", intent != null))
            }
            else -> fail(400, "invalid_action", "Unbekannte Aktion.")
        }
    }

    /** Per deposit type of [order]: unit amount, name, units issued and units returned to the card. */
    private fun depositLines(order: StandInOrder): List<JSONObject> = order.items.filter { it.depositTypeId != null && it.depositQty > 0 }
        .groupBy { it.depositTypeId!! }.map { (typeId, items) ->
            val issued = items.sumOf { it.quantity * it.depositQty }
            val returned = depositReturns.filter { it.getInt("order_id") == order.id }
                .sumOf { r -> StandInState.objects(r.getJSONArray("lines")).filter { it.getInt("deposit_type_id") == typeId }.sumOf { it.getInt("quantity") } }
            JSONObject().put("deposit_type_id", typeId).put("name", items.first().depositName).put("unit_amount", items.first().depositUnit / items.first().depositQty)
                .put("quantity", issued).put("returned_qty", returned).put("open_qty", maxOf(0, issued - returned))
        }

    private fun lookupOrder(o: StandInOrder, charge: Intent): JSONObject {
        val refundable = (charge.amount - charge.refunded) / 100.0
        return JSONObject().put("order_id", o.id).put("table_id", o.tableId).put("price", o.price).put("status", o.status)
            .put("paid_at", o.paidAt?.toString() ?: JSONObject.NULL).put("created_at", o.createdAt.toString())
            .put("payment_method", o.paymentMethod ?: JSONObject.NULL).put("item_count", o.items.sumOf { it.quantity })
            .put("card_last4", charge.card?.last4).put("card_brand", charge.card?.brand)
            .put("deposit_amount", o.depositAmount).put("deposit_returned", o.depositReturned)
            .put("deposit_open", maxOf(0.0, o.depositAmount - o.depositReturned))
            .put("card_refundable_amount", refundable).put("card_refundable", refundable > 0.004)
            .put("deposit_lines", JSONArray(depositLines(o)))
    }

    // -- deposit refund ------------------------------------------------------------------------

    private fun depositRefund(a: StandInAccount, f: Map<String, String>): MockResponse {
        val ref = f["client_ref"].orEmpty()
        refundResults[ref]?.let { return backend.json(200, it) }
        if (!state.settings.optBoolean("deposit_enabled")) return fail(403, "deposit_disabled", "Depot ist nicht aktiv.")
        if ("card" !in methods("deposit_refund_methods")) return fail(403, "method_not_allowed", "Rückerstattung auf Karte ist nicht erlaubt.")
        val roles = strings(state.settings.optJSONArray("deposit_card_refund_roles"))
        if (roles.isNotEmpty() && a.role !in roles) return fail(403, "forbidden_role", "Diese Rolle darf nicht auf Karte zurückerstatten.")
        val order = orders.order(f["order_id"]?.toIntOrNull() ?: 0) ?: return fail(404, "order_not_found", "Bestellung nicht gefunden.")
        val charge = charges.lastOrNull { it.orderId == order.id }
            ?: return fail(422, "no_payment_reference", "Zu dieser Bestellung ist keine Kartenzahlung hinterlegt.")
        val lines = try { StandInState.objects(JSONArray(f["lines"].orEmpty())) } catch (_: Exception) { emptyList() }
            .filter { it.optInt("quantity") > 0 }
        if (lines.isEmpty() || ref.isEmpty()) return fail(400, "invalid_request", "Ungültige Anfrage.")
        val open = depositLines(order).associateBy { it.getInt("deposit_type_id") }
        var cents = 0L
        for (line in lines) {
            val typeLine = open[line.optInt("deposit_type_id")]
            if (typeLine == null || line.getInt("quantity") > typeLine.getInt("open_qty")) {
                return fail(409, "deposit_exceeds_open", "Mehr Depot als offen.")
            }
            cents += Math.round(line.getInt("quantity") * typeLine.getDouble("unit_amount") * 100)
        }
        if (cents > charge.amount - charge.refunded) return fail(409, "refund_exceeds_payment", "Mehr als die Kartenzahlung.")
        val refundId = "re_" + UUID.randomUUID().toString().replace("-", "").take(16)
        charge.refunded += cents
        refunds += Triple(refundId, charge.id, cents)
        val returnId = depositReturns.size + 1
        depositReturns += JSONObject().put("id", returnId).put("order_id", order.id).put("method", "card").put("amount", cents / 100.0)
            .put("lines", JSONArray(lines.map { JSONObject().put("deposit_type_id", it.getInt("deposit_type_id")).put("quantity", it.getInt("quantity")) }))
            .put("refund_id", refundId).put("by_name", f["by_name"] ?: a.displayName).put("account_key", f["account_key"] ?: a.key)
        order.depositReturned = Math.round((order.depositReturned + cents / 100.0) * 100) / 100.0
        orders.pushChange(order)
        val result = JSONObject().put("ok", true).put("refund_ids", JSONArray(listOf(refundId))).put("deposit_return_ids", JSONArray(listOf(returnId)))
            .put("status", "succeeded").put("amount", cents / 100.0)
        refundResults[ref] = result
        return backend.json(200, result)
    }

    // -- Stripe's side of the reader (called by StandInReader under the backend's lock) ----------

    fun intentBySecret(secret: String): Intent? = intents.firstOrNull { it.secret == secret }

    /** The reader connects at [location]: it must be the event's location. */
    fun connectReader(location: String?): Boolean {
        if (location.isNullOrEmpty() || location != locationId) return false
        readerLocation = location
        return true
    }

    /** The presented card is read into [intent]. */
    fun collect(intent: Intent): Card {
        // The card is read into the intent whatever its status, so a canceled intent goes back to
        // requires_confirmation, unlike Stripe, where a canceled PaymentIntent can no longer take
        // a payment method.
        val card = presentedCard
        intent.card = card
        intent.status = "requires_confirmation"
        return card
    }

    /** Charges the card read into [intent] (or verifies it, for a setup intent); false when the issuer declines. */
    fun confirm(intent: Intent): Boolean {
        // Once a card has been read, the intent is confirmed whatever its status: a canceled or
        // already succeeded intent turns succeeded again and gets a new paidAt. Stripe, unlike
        // this stub, refuses to confirm a PaymentIntent that is canceled or has already succeeded.
        val card = intent.card ?: return false
        if (!card.approves) {
            intent.status = "requires_payment_method"
            return false
        }
        intent.status = "succeeded"
        intent.paidAt = OffsetDateTime.now()
        return true
    }
}
