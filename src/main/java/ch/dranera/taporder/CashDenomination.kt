/*
 * Describes cash as denominations in cents, each with a count. parseList sums counts per allowed
 * denomination from a raw array of cents/count entries, and fromCounts drops unknown or
 * non-positive entries, caps each count at 999 and sorts the largest denomination first.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.dicts
import ch.dranera.taporder.core.fmt2
import ch.dranera.taporder.core.value
import kotlin.math.roundToInt

data class CashDenomination(val cents: Int, val count: Int) {
    companion object {
        val allowedCents = setOf(5, 10, 20, 50, 100, 200, 500, 1_000, 2_000, 5_000, 10_000, 20_000)

        /**
         * Rounds to the nearest cent, so 2.5 gives 250.
         */
        fun centsOf(chf: Double): Int = (chf * 100.0).roundToInt()

        fun fromCounts(counts: Map<Int, Int>): List<CashDenomination> =
            counts.filter { (cents, count) -> cents in allowedCents && count > 0 }
                .map { (cents, count) -> CashDenomination(cents, minOf(999, count)) }
                .sortedByDescending { it.cents }

        fun parseList(raw: Any?): List<CashDenomination> {
            val array = arrayOrNull(raw) ?: return emptyList()
            val counts = HashMap<Int, Int>()
            for (item in array.dicts()) {
                val cents = BonJSON.intVal(item.value("cents"))
                val count = BonJSON.intVal(item.value("count"))
                if (cents in allowedCents && count > 0) {
                    counts[cents] = (counts[cents] ?: 0) + count
                }
            }
            return fromCounts(counts).take(12)
        }

        /**
         * Whole francs print without decimals, so 500 gives 5; other values go through fmt2.
         */
        fun valueLabel(cents: Int): String =
            if (cents % 100 == 0) (cents / 100).toString() else fmt2(cents / 100.0)
    }
}
