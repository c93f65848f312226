/*
 * Holds one order found by a card lookup, with payment, deposit and card-refund figures, and
 * builds it from a JSON object. fromJson reads each field through CardLookupParsing, clamps money
 * amounts at zero and derives the open deposit and the refundable flag when the server omits them.
 * The card number and brand passed in from the lookup fill in only when the order has none. The
 * refund checks treat amounts of 0.004 or less as zero, so sub-cent remainders do not count.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.value
import org.json.JSONObject
import java.util.Date
import kotlin.math.max

data class CardLookupOrder(
    val id: Int,
    val tableId: String?,
    val price: Double,
    val status: String,
    val paidAt: Date?,
    val createdAt: Date?,
    val paymentMethod: String?,
    val itemCount: Int,
    val cardLast4: String?,
    val cardBrand: String?,
    val depositAmount: Double = 0.0,
    val depositReturned: Double = 0.0,
    val depositOpen: Double = 0.0,
    val cardRefundableAmount: Double = 0.0,
    val cardRefundable: Boolean = false,
    val depositLines: List<CardLookupDepositLine> = emptyList(),
) {
    /**
     * Either a payment timestamp or the "paid" status marks the order as paid, so a missing
     * timestamp alone does not make it unpaid.
     */
    fun isPaid(): Boolean = paidAt != null || status == "paid"

    /** Nur erstattbar, wenn offenes Pfand und ein per Karte erstattbarer Betrag vorhanden sind. */
    fun isDepositRefundable(): Boolean =
        depositOpen > 0.004 && cardRefundable && cardRefundableAmount > 0.004

    /** Offenes Pfand, begrenzt auf den per Karte erstattbaren Betrag. */
    val depositRefundCap: Double
        get() = max(0.0, minOf(depositOpen, cardRefundableAmount))

    companion object {
        fun fromJson(
            json: JSONObject,
            last4: String?,
            brand: String?,
        ): CardLookupOrder? {
            val orderId = CardLookupParsing.intVal(json.value("order_id"))
            // Orders without a positive id yield null.
            if (orderId <= 0) return null
            val depositAmount = max(0.0, CardLookupParsing.doubleVal(json.value("deposit_amount")))
            val depositReturned = max(0.0, CardLookupParsing.doubleVal(json.value("deposit_returned")))
            val cardRefundableAmount = max(0.0, CardLookupParsing.doubleVal(json.value("card_refundable_amount")))
            return CardLookupOrder(
                id = orderId,
                tableId = CardLookupParsing.trimmedOrNil(json.value("table_id")),
                price = CardLookupParsing.doubleVal(json.value("price")),
                status = (json.value("status") as? String)?.takeIf { it.isNotEmpty() } ?: "open",
                paidAt = CardLookupParsing.parseDate(json.value("paid_at")),
                createdAt = CardLookupParsing.parseDate(json.value("created_at")),
                paymentMethod = CardLookupParsing.trimmedOrNil(json.value("payment_method")),
                itemCount = CardLookupParsing.intVal(json.value("item_count")),
                cardLast4 = CardLookupParsing.trimmedOrNil(json.value("card_last4")) ?: last4,
                cardBrand = CardLookupParsing.trimmedOrNil(json.value("card_brand")) ?: brand,
                depositAmount = depositAmount,
                depositReturned = depositReturned,
                depositOpen = if (json.has("deposit_open")) {
                    // An explicit server value takes precedence, even when it differs from amount
                    // minus returned.
                    max(0.0, CardLookupParsing.doubleVal(json.value("deposit_open")))
                } else {
                    // Derived when the key is absent, e.g. amount 10.0 with 4.0 returned gives
                    // 6.0, and over-returns clamp to 0.
                    max(0.0, depositAmount - depositReturned)
                },
                cardRefundableAmount = cardRefundableAmount,
                cardRefundable = if (json.has("card_refundable")) {
                    DepositJSON.boolVal(json.value("card_refundable"))
                } else {
                    // Without an explicit flag, any refundable amount above 0.004 makes the card
                    // refundable.
                    cardRefundableAmount > 0.004
                },
                depositLines = CardLookupDepositLine.parseList(json.value("deposit_lines")),
            )
        }
    }
}
