/*
 * Parses per-type deposit summary rows from JSON and folds them into totals. parse maps one
 * object, rejects rows whose type id is not positive, and names unnamed rows "Geschirr". parseList
 * applies parse over a raw list, and totals sums the open, issued and returned figures across the
 * rows it is given.
 */
package ch.dranera.taporder

import org.json.JSONObject

data class DepositSummaryEntry(
    val typeId: Int,
    val name: String,
    val amount: Double,
    val issuedQty: Int,
    val issuedAmount: Double,
    val returnedQty: Int,
    val returnedAmount: Double,
    val openQty: Int,
    val openAmount: Double
) {
    /**
     * Exposes typeId under the name id.
     */
    val id: Int get() = typeId

    companion object {
        fun parse(dict: JSONObject): DepositSummaryEntry? {
            val typeId = DepositJSON.intVal(dict.opt("deposit_type_id"))
            if (typeId <= 0) return null
            return DepositSummaryEntry(
                typeId = typeId,
                name = DepositJSON.trimmedOrNil(dict.opt("name")) ?: "Geschirr",
                amount = DepositJSON.doubleVal(dict.opt("amount")),
                issuedQty = DepositJSON.intVal(dict.opt("issued_qty")),
                issuedAmount = DepositJSON.doubleVal(dict.opt("issued_amount")),
                returnedQty = DepositJSON.intVal(dict.opt("returned_qty")),
                returnedAmount = DepositJSON.doubleVal(dict.opt("returned_amount")),
                openQty = DepositJSON.intVal(dict.opt("open_qty")),
                openAmount = DepositJSON.doubleVal(dict.opt("open_amount"))
            )
        }

        fun parseList(raw: Any?): List<DepositSummaryEntry> =
            depositDictListOrNull(raw)?.mapNotNull { parse(it) } ?: emptyList()

        /**
         * Only the open quantity and amount, plus the issued and returned quantities, are summed;
         * the issued and returned amounts are not. Example: open quantities 2 and 3 give openQty
         * 5. An empty list gives all zeros.
         */
        fun totals(entries: List<DepositSummaryEntry>): DepositSummaryTotals =
            DepositSummaryTotals(
                openQty = entries.sumOf { it.openQty },
                openAmount = entries.sumOf { it.openAmount },
                issuedQty = entries.sumOf { it.issuedQty },
                returnedQty = entries.sumOf { it.returnedQty }
            )
    }
}
