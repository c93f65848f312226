package ch.dranera.taporder

import ch.dranera.taporder.core.value
import org.json.JSONObject
import kotlin.math.max

/** Ergebnis der Bon-Verrechnung einer Bestellung. */
data class BonQuote(
    /** Positionssumme (was die Bestellung kostet). */
    val total: Double,
    /** Gesamtbetrag der angewendeten Bons. */
    val bonAmount: Double,
    /** Noch zu zahlender Rest (0, wenn die Bons alles decken). */
    val restAmount: Double,
    val bons: List<BonQuoteEntry>,
) {

    /** True, wenn keine externe Zahlung noetig ist. */
    val isFullyCovered: Boolean get() = restAmount <= 0.005

    /** Summierte Bon-Deckung je [BonQuoteEntry.CoveredItem.index] (positions-gebunden). */
    val coveredAmountByIndex: Map<Int, Double> get() =
        bons.flatMap { it.coveredItems }
            .filter { it.index != null }
            .groupingBy { it.index!! }
            .fold(0.0) { acc, item -> acc + item.amount }

    /** Summierte Bon-Deckung je [BonQuoteEntry.CoveredItem.orderItemId] (identitaets-gebunden). */
    val coveredAmountByOrderItemId: Map<Int, Double> get() =
        bons.flatMap { it.coveredItems }
            .mapNotNull { it.orderItemId?.let { id -> id to it.amount } }
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, amounts) -> amounts.sum() }

    companion object {
        fun parse(json: JSONObject): BonQuote {
            // Entries that fail to parse are dropped, but the index passed on is the raw array
            // position. Indices can therefore have gaps.
            val bons = (dictListOrNull(json.value("bons")) ?: emptyList()).mapIndexedNotNull { index, it ->
                BonQuoteEntry.parse(it, index)
            }
            // A missing or unreadable total or bon_amount reads as 0.
            val total = BonJSON.doubleVal(json.value("total"))
            val bonAmount = BonJSON.doubleVal(json.value("bon_amount"))
            return BonQuote(
                total = total,
                bonAmount = bonAmount,
                restAmount = max(0.0, BonJSON.optDouble(json.value("rest_amount")) ?: max(0.0, total - bonAmount)),
                bons = bons,
            )
        }
    }
}
