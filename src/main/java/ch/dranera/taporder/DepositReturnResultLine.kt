/*
 * Turns deposit return JSON into typed result lines, one object at a time or from a raw list.
 * Entries whose type id is not positive are dropped.
 */
package ch.dranera.taporder

import org.json.JSONObject

data class DepositReturnResultLine(
    val typeId: Int,
    val name: String,
    val quantity: Int,
    val unitAmount: Double,
    val amount: Double
) {
    companion object {
        fun parse(dict: JSONObject): DepositReturnResultLine? {
            val typeId = DepositJSON.intVal(dict.opt("deposit_type_id"))
            // A type id of zero or below rejects the entry, so parseList drops it through
            // mapNotNull.
            if (typeId <= 0) return null
            return DepositReturnResultLine(
                typeId = typeId,
                name = DepositJSON.trimmedOrNil(dict.opt("name")) ?: "Geschirr",
                quantity = DepositJSON.intVal(dict.opt("quantity")),
                unitAmount = DepositJSON.doubleVal(dict.opt("unit_amount")),
                amount = DepositJSON.doubleVal(dict.opt("amount"))
            )
        }

        /**
         * When depositDictListOrNull returns null, the result is an empty list, never null.
         */
        fun parseList(raw: Any?): List<DepositReturnResultLine> =
            depositDictListOrNull(raw)?.mapNotNull { parse(it) } ?: emptyList()
    }
}
