/*
 * Carries a cash payment's given amount, change and piece list, and converts them to and from
 * JSON: from builds it from the pad's count map, payload writes it and parse reads it back.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.jsonArrayOf
import ch.dranera.taporder.core.jsonOf
import ch.dranera.taporder.core.value
import kotlin.math.max
import org.json.JSONObject

/**
 * Stückelungs-Aufschlüsselung einer Barzahlung.
 */
data class CashPaymentDetails(
    val given: Double,
    val change: Double,
    val denominations: List<CashDenomination> = emptyList()
) {
    /**
     * Clamps given and change at zero and passes them through round2 again; each denomination
     * becomes a cents/count object.
     */
    fun payload(): JSONObject {
        return jsonOf(
            "given" to round2(max(0.0, given)),
            "change" to round2(max(0.0, change)),
            "denominations" to jsonArrayOf(denominations.map { jsonOf("cents" to it.cents, "count" to it.count) })
        )
    }

    /** Stückelungen absteigend nach Wert, mit „ · “ verbunden. */
    val denominationsText: String
        get() = denominations.sortedByDescending { it.cents }.joinToString(" · ") { "${it.count} × ${CashDenomination.valueLabel(it.cents)}" }

    companion object {
        fun from(given: Double, change: Double, counts: Map<Int, Int>): CashPaymentDetails = CashPaymentDetails(round2(max(0.0, given)), round2(max(0.0, change)), CashDenomination.fromCounts(counts))
        /**
         * Returns null when objectOrNull yields nothing; the amounts read are clamped at zero but,
         * unlike from, not passed through round2.
         */
        fun parse(raw: Any?): CashPaymentDetails? {
            val obj = objectOrNull(raw) ?: return null
            return CashPaymentDetails(
                max(0.0, BonJSON.doubleVal(obj.value("given"))),
                max(0.0, BonJSON.doubleVal(obj.value("change"))),
                CashDenomination.parseList(obj.value("denominations"))
            )
        }
    }
}
