/*
 * Collapses a list of per-type deposit summary entries into one aggregate through the companion
 * factory, summing each field on its own.
 */
package ch.dranera.taporder

/**
 * Aggregate of outstanding (open) deposit units across all item types.
 */
data class DepositOpenTotals(
    val openQty: Int,
    val openAmount: Double,
    val issuedQty: Int,
    val returnedQty: Int,
) {
    companion object {
        /**
         * An empty list yields all-zero totals, since sumOf starts from zero.
         */
        fun of(entries: List<DepositSummaryEntry>): DepositOpenTotals = DepositOpenTotals(
            openQty = entries.sumOf { it.openQty },
            openAmount = entries.sumOf { it.openAmount },
            issuedQty = entries.sumOf { it.issuedQty },
            returnedQty = entries.sumOf { it.returnedQty },
        )
    }
}
