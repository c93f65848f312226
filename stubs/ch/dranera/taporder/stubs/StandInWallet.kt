// Stand-in backend (not the real backend): the wallet area (Wertkarten) of the stand-in in stubs/.
// Cards live in memory, seeded from seed.json's `wallet_cards`; the session frames wallet_lookup,
// wallet_history, wallet_create, wallet_topup (limits from the event settings; a repeated client_ref
// answers WALLET_DUPLICATE) and wallet_resend are answered from the request and the stored cards, and
// every booking pushes `wallet_changed` to every session. Other areas book on these cards through
// [card] and [book] (a redemption, a card top-up).
package ch.dranera.taporder.stubs

import ch.dranera.taporder.BuildConfig
import java.time.OffsetDateTime
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

class StandInWallet(private val backend: StandInBackend) : StandInArea {
    /** One booking on a card; [amount] is signed (a top-up adds, a redemption takes off). */
    data class WalletTx(
        val id: Int, val kind: String, val amount: Double, val balanceAfter: Double, val paymentMethod: String?,
        val channel: String?, val orderId: Int?, val byName: String?, val note: String?, val createdAt: String,
        var cancelledAt: String? = null,
    )

    /** One wallet card (Wertkarte) of the event. */
    data class WalletCard(
        val code: String, val eventId: Int, val holderName: String?, val email: String?, var balance: Double,
        var status: String, val createdVia: String?, val transactions: MutableList<WalletTx> = ArrayList(),
        var lastUsedAt: String? = null,
    )

    val cards = LinkedHashMap<String, WalletCard>()
    /** Top-ups by client_ref: the card and the booking (a repeated ref answers WALLET_DUPLICATE). */
    val topups = LinkedHashMap<String, Pair<WalletCard, WalletTx>>()
    /** Card links mailed (a new card with an e-mail, `wallet_resend`): code and address. */
    val mails = ArrayList<Pair<String, String>>()
    private val created = HashMap<String, WalletCard>()
    private var nextTxId = 1
    private val settings get() = backend.state.settings

    init {
        for (c in StandInState.objects(backend.state.seed.optJSONArray("wallet_cards") ?: JSONArray())) {
            val card = WalletCard(
                c.getString("code"), backend.state.eventId, c.optString("holder_name").ifEmpty { null },
                c.optString("email").ifEmpty { null }, 0.0, c.optString("status", "active"), c.optString("created_via").ifEmpty { null },
            )
            for (t in StandInState.objects(c.optJSONArray("transactions") ?: JSONArray())) {
                card.balance = cents(card.balance + t.getDouble("amount"))
                card.lastUsedAt = t.getString("created_at")
                card.transactions += WalletTx(
                    nextTxId++, t.getString("kind"), t.getDouble("amount"), card.balance, t.optString("payment_method").ifEmpty { null },
                    t.optString("channel").ifEmpty { null }, t.optInt("order_id").takeIf { it > 0 }, t.optString("by_name").ifEmpty { null },
                    t.optString("note").ifEmpty { null }, t.getString("created_at"),
                )
            }
            cards[card.code] = card
        }
    }

    override val handlers: Map<String, (StandInBackend.Session, StandInAccount, JSONObject) -> Unit> = mapOf(
        "wallet_lookup" to ::lookup,
        "wallet_history" to ::history,
        "wallet_create" to ::create,
        "wallet_topup" to ::topup,
        "wallet_resend" to ::resend,
    )

    /** The card with [code] (spaces and dashes ignored, any case), or null. */
    fun card(code: String?): WalletCard? = cards[code.orEmpty().uppercase().filter { it.isLetterOrDigit() }]

    /** Books [amount] (signed) on [card], keeps the balance after it and pushes `wallet_changed`. */
    fun book(
        card: WalletCard, amount: Double, kind: String, method: String?, orderId: Int? = null,
        by: StandInAccount? = null, note: String? = null,
    ): WalletTx {
        val now = OffsetDateTime.now().toString()
        card.balance = cents(card.balance + amount)
        card.lastUsedAt = now
        val tx = WalletTx(nextTxId++, kind, cents(amount), card.balance, method, by?.role, orderId, by?.displayName, note, now)
        card.transactions += tx
        backend.push(
            JSONObject().put("type", "wallet_changed").put("code", card.code).put("event_id", card.eventId)
                .put("balance", card.balance).put("status", card.status).put("kind", kind).put("amount", tx.amount).put("tx_id", tx.id),
        )
        return tx
    }

    // -- frames ------------------------------------------------------------------------------

    private fun lookup(s: StandInBackend.Session, a: StandInAccount, m: JSONObject) {
        val card = found(s, "wallet_lookup", m) ?: return
        backend.send(
            s, backend.ok("wallet_lookup_result").put("client_ref", m.optString("client_ref")).put("code", card.code)
                .put("card", cardJson(card)).put("can_topup", canTopup(card))
                .put("settings", JSONObject().put("topup_presets", settings.optJSONArray("wallet_topup_presets") ?: JSONArray())
                    .put("topup_min", topupMin).put("topup_max", topupMax).put("balance_max", balanceMax)),
        )
    }

    private fun history(s: StandInBackend.Session, a: StandInAccount, m: JSONObject) {
        val card = found(s, "wallet_history", m) ?: return
        val items = card.transactions.asReversed().take(m.optInt("limit", 50).coerceIn(1, 100)).map { t ->
            JSONObject().put("id", t.id).put("kind", t.kind).put("amount", t.amount).put("balance_after", t.balanceAfter)
                .put("payment_method", t.paymentMethod ?: JSONObject.NULL).put("channel", t.channel ?: JSONObject.NULL)
                .put("order_id", t.orderId ?: JSONObject.NULL).put("by_name", t.byName ?: JSONObject.NULL)
                .put("note", t.note ?: JSONObject.NULL).put("created_at", t.createdAt).put("cancelled_at", t.cancelledAt ?: JSONObject.NULL)
        }
        backend.send(s, backend.ok("wallet_history_result").put("client_ref", m.optString("client_ref")).put("code", card.code).put("items", JSONArray(items)))
    }

    private fun create(s: StandInBackend.Session, a: StandInAccount, m: JSONObject) {
        val ref = m.optString("client_ref")
        val card = created[ref] ?: run {
            (refusal(issuing = true) ?: holderRefusal(m))?.let { return fail(s, "wallet_create", ref, it) }
            issue(a, m)
        }
        created[ref] = card
        backend.send(s, backend.ok("wallet_create_result").put("client_ref", ref).put("code", card.code).put("card", cardJson(card)))
    }

    private fun topup(s: StandInBackend.Session, a: StandInAccount, m: JSONObject) {
        val ref = m.optString("client_ref").trim()
        if (ref.isEmpty()) return fail(s, "wallet_topup", null, "BAD_REQUEST" to "Aufladung ohne client_ref.")
        topups[ref]?.let { (card, tx) ->
            return backend.send(
                s, topupResult(ref, card, tx, false).put("ok", false).put("code", "WALLET_DUPLICATE").put("duplicate", true)
                    .put("message", "Diese Aufladung ist bereits gebucht (Buchung ${tx.id})."),
            )
        }
        val amount = m.optDouble("amount", 0.0)
        val method = m.optString("payment_method")
        val newCard = m.optJSONObject("new").takeIf { m.optString("code").isEmpty() }
        val card = if (newCard == null) card(m.optString("code")) else null
        val refusal = refusal(issuing = newCard != null)
            ?: when {
                newCard == null && card == null -> "WALLET_NOT_FOUND" to "Keine Wertkarte mit diesem Code."
                card != null && card.status != "active" -> (if (card.status == "expired") "WALLET_EXPIRED" else "WALLET_BLOCKED") to
                    "Die Karte ist ${if (card.status == "expired") "abgelaufen" else "gesperrt"}."
                method !in paymentMethods -> "PAYMENT_METHOD_REQUIRED" to "Zahlart \"$method\" ist für diesen Anlass nicht freigeschaltet."
                amount < 0.005 || cents(amount) != amount -> "WALLET_INVALID_AMOUNT" to "Ungültiger Betrag: $amount."
                amount < topupMin - 0.001 || amount > topupMax + 0.001 ->
                    "WALLET_LIMIT" to "Aufladungen sind von ${chf(topupMin)} bis ${chf(topupMax)} CHF möglich."
                (card?.balance ?: 0.0) + amount > balanceMax + 0.001 ->
                    "WALLET_LIMIT" to "Das Höchstguthaben von ${chf(balanceMax)} CHF wäre überschritten (Saldo ${chf(card?.balance ?: 0.0)} CHF)."
                else -> newCard?.let(::holderRefusal)
            }
        // A definite refusal is the top-up's own result: the app drops it instead of sending it again.
        if (refusal != null) {
            return backend.send(s, JSONObject().put("type", "wallet_topup_result").put("ok", false).put("client_ref", ref)
                .put("code", refusal.first).put("message", refusal.second))
        }
        val target = card ?: issue(a, newCard!!)
        val tx = book(target, amount, "topup", method, by = a)
        topups[ref] = target to tx
        backend.send(s, topupResult(ref, target, tx, mailQueued = newCard != null && target.email != null))
    }

    private fun resend(s: StandInBackend.Session, a: StandInAccount, m: JSONObject) {
        val card = found(s, "wallet_resend", m) ?: return
        val email = card.email ?: return fail(s, "wallet_resend", m.optString("client_ref"), "WALLET_NO_EMAIL" to "Für diese Karte ist keine E-Mail-Adresse hinterlegt.")
        mails += card.code to email
        backend.send(s, backend.ok("wallet_resend_result").put("client_ref", m.optString("client_ref")).put("code", card.code).put("email_masked", maskEmail(email)))
    }

    // -- rules -------------------------------------------------------------------------------

    private val topupMin get() = settings.optDouble("wallet_topup_min", 5.0)
    private val topupMax get() = settings.optDouble("wallet_topup_max", 500.0)
    private val balanceMax get() = settings.optDouble("wallet_balance_max", 1000.0)
    private val paymentMethods: List<String>
        get() = settings.optJSONArray("payment_methods")?.let { p -> List(p.length()) { p.getString(it) } }.orEmpty()

    /** Why the event refuses wallet requests (or, for [issuing], new cards and top-ups); null when it does not. */
    private fun refusal(issuing: Boolean): Pair<String, String>? = when {
        settings.optString("wallet_mode") != "tao" -> "WALLET_DISABLED" to "Die Wertkarte ist für diesen Anlass nicht eingeschaltet."
        issuing && !settings.optBoolean("wallet_topup_allowed") -> "WALLET_FORBIDDEN" to "Wertkarten werden an diesem Anlass nicht ausgegeben oder aufgeladen."
        else -> null
    }

    /** The card the request's `code` names, or null after sending the error. */
    private fun found(s: StandInBackend.Session, type: String, m: JSONObject): WalletCard? {
        val ref = m.optString("client_ref")
        refusal(issuing = false)?.let { fail(s, type, ref, it); return null }
        val code = m.optString("code")
        if (!Regex("[0-9A-HJKMNP-TV-Z]{20}").matches(code)) { fail(s, type, ref, "WALLET_INVALID_CODE" to "Ungültiger Wertkarten-Code."); return null }
        val card = card(code) ?: run { fail(s, type, ref, "WALLET_NOT_FOUND" to "Keine Wertkarte mit dem Code …${code.takeLast(4)}."); return null }
        if (card.eventId != backend.state.eventId) { fail(s, type, ref, "WALLET_WRONG_EVENT" to "Diese Karte gehört zu einem anderen Anlass."); return null }
        return card
    }

    /** Why a new card for the holder [m] names (`name`, `email`) is refused: the event requires what is missing. */
    private fun holderRefusal(m: JSONObject): Pair<String, String>? = when {
        m.optString("name").isBlank() && settings.optBoolean("wallet_require_name") ->
            "WALLET_NAME_REQUIRED" to "Für eine neue Wertkarte ist der Name Pflicht."
        m.optString("email").isBlank() && settings.optBoolean("wallet_require_email") ->
            "WALLET_EMAIL_REQUIRED" to "Für eine neue Wertkarte ist die E-Mail-Adresse Pflicht."
        else -> null
    }

    /** A new card with a fresh code for the holder [m] names; its link is mailed when it has an e-mail. */
    private fun issue(a: StandInAccount, m: JSONObject): WalletCard {
        var code: String
        do { code = (1..20).joinToString("") { CROCKFORD[Random.nextInt(CROCKFORD.length)].toString() } } while (code in cards)
        val email = m.optString("email").trim().ifEmpty { null }
        val card = WalletCard(code, backend.state.eventId, m.optString("name").trim().ifEmpty { null }, email, 0.0, "active", a.role)
        cards[code] = card
        if (email != null) mails += code to email
        return card
    }

    private fun fail(s: StandInBackend.Session, type: String, ref: String?, error: Pair<String, String>) {
        backend.send(s, backend.error(type, error.first, error.second).put("client_ref", ref ?: JSONObject.NULL))
    }

    private fun topupResult(ref: String, card: WalletCard, tx: WalletTx, mailQueued: Boolean) = backend.ok("wallet_topup_result")
        .put("client_ref", ref).put("tx_id", tx.id).put("code", card.code).put("amount", tx.amount).put("balance", tx.balanceAfter)
        .put("duplicate", false).put("mail_queued", mailQueued).put("card", cardJson(card))

    private fun canTopup(card: WalletCard): JSONObject {
        val room = cents(maxOf(0.0, balanceMax - card.balance))
        val issuing = refusal(issuing = true) == null
        return JSONObject().put("ok", issuing && card.status == "active" && room >= topupMin - 0.001).put("min", topupMin)
            .put("max", topupMax).put("room", room).put("blocked", card.status != "active")
    }

    fun cardJson(card: WalletCard) = JSONObject().put("code", card.code).put("code_short", "…" + card.code.takeLast(4))
        .put("holder_name_masked", card.holderName?.split(Regex("\\s+"))?.joinToString(" ") { it.take(1).uppercase() + "***" } ?: JSONObject.NULL)
        .put("holder_email_masked", card.email?.let(::maskEmail) ?: JSONObject.NULL)
        .put("has_name", card.holderName != null).put("has_email", card.email != null)
        .put("public_url", "https://${BuildConfig.API_DOMAIN}/wertkarte/${card.code}")
        .put("balance", card.balance).put("status", card.status).put("event_id", card.eventId)
        .put("created_via", card.createdVia ?: JSONObject.NULL).put("last_used_at", card.lastUsedAt ?: JSONObject.NULL)
        .put("can_topup", canTopup(card))

    private fun maskEmail(email: String) = email.take(1) + "***@" + email.substringAfter('@')

    private fun chf(x: Double) = String.format(java.util.Locale.US, "%.2f", x)

    private fun cents(x: Double) = Math.round(x * 100) / 100.0

    companion object {
        private const val CROCKFORD = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
    }
}
