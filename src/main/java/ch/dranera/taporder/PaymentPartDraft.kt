/*
 * Models one part of a split payment and converts it to and from JSON. parse accepts a part only
 * when the trimmed, lowercased method is in moneyMethods and the amount is finite and between 0
 * and 100000. A bad tip becomes 0. via, cash and photos are kept only for the method they belong
 * to. payload writes the reverse, clamping money values to at least zero before rounding. The list
 * helpers cap both directions at 20 parts.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.dicts
import ch.dranera.taporder.core.jsonOf
import ch.dranera.taporder.core.value

import org.json.JSONObject

data class PaymentPartDraft(
    val method: String,
    val amount: Double,
    val tip: Double = 0.0,
    val via: String? = null,
    val cash: CashPaymentDetails? = null,
    val photos: Boolean = false,
) {
    /**
     * A negative amount or tip is sent as 0 because maxOf runs before round2.
     */
    fun payload(): JSONObject {
        val o = jsonOf(
            "method" to method,
            "amount" to round2(maxOf(0.0, amount)),
            "tip" to round2(maxOf(0.0, tip)),
        )
        // via is written only for card and only for the two known values, so a cash draft carrying
        // a via omits it.
        if (method == "card" && (via == VIA_TAP_TO_PAY || via == VIA_TERMINAL)) {
            o.put("via", via)
        }
        if (method == "cash") cash?.let { o.put("cash", it.payload()) }
        if (method == "other" && photos) o.put("photos", true)
        return o
    }

    companion object {
        const val VIA_TAP_TO_PAY = "tap_to_pay"
        const val VIA_TERMINAL = "terminal"

        val moneyMethods = setOf(
            "cash",
            "card",
            "twint",
            "other",
        )

        fun isMoney(method: String?): Boolean = (method ?: "") in moneyMethods

        /**
         * Parts after the 20th are dropped without notice.
         */
        fun payload(parts: List<PaymentPartDraft>): List<JSONObject> =
            parts.take(20).map { it.payload() }

        fun parse(d: JSONObject): PaymentPartDraft? {
            val method = BonJSON.trimmedOrNil(d.value("method"))
                ?.lowercase()
                ?.takeIf { it in moneyMethods }
                ?: return null
            val amount = BonJSON.optDouble(d.value("amount"))
                ?.takeIf { it.isFinite() && it >= 0.0 && it <= 100_000.0 }
                ?: return null
            // A negative, NaN or infinite tip becomes 0.0 instead of rejecting the part, unlike an
            // out-of-range amount.
            val tip = BonJSON.doubleVal(d.value("tip"))
                .let { if (it.isFinite() && it > 0.0) it else 0.0 }
            val via = BonJSON.trimmedOrNil(d.value("via"))
                ?.takeIf { it == VIA_TAP_TO_PAY || it == VIA_TERMINAL }
            return PaymentPartDraft(
                method = method,
                amount = round2(amount),
                tip = round2(tip),
                via = via.takeIf { method == "card" },
                cash = if (method == "cash") CashPaymentDetails.parse(d.value("cash")) else null,
                photos = method == "other" && BonJSON.boolVal(d.value("photos")),
            )
        }

        /**
         * Invalid entries are removed before the cap, so up to 20 valid parts survive even when
         * earlier entries fail to parse.
         */
        fun parseList(raw: Any?): List<PaymentPartDraft> =
            raw.arrayOrNull()
                ?.dicts()
                ?.mapNotNull(::parse)
                ?.take(20)
                ?: emptyList()
    }
}
