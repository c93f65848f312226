/*
 * Builds deposit type models either from JSON or from summary rows, clamping negative amounts to
 * zero.
 */
package ch.dranera.taporder

import org.json.JSONObject

data class DepositTypeModel(
    val id: Int,
    val name: String,
    val amount: Double,
    val showOnOutput: Boolean
) {
    companion object {
        fun parse(dict: JSONObject): DepositTypeModel? {
            val id = DepositJSON.intVal(dict.opt("id"))
            if (id <= 0) return null
            // A negative amount becomes 0.0, so -1.5 turns into 0.0. A missing name falls back to
            // "Geschirr".
            return DepositTypeModel(
                id = id,
                name = DepositJSON.trimmedOrNil(dict.opt("name")) ?: "Geschirr",
                amount = maxOf(0.0, DepositJSON.doubleVal(dict.opt("amount"))),
                showOnOutput = DepositJSON.boolVal(dict.opt("show_on_output"))
            )
        }

        fun parseList(raw: Any?): List<DepositTypeModel> =
            depositDictListOrNull(raw)?.mapNotNull { parse(it) } ?: emptyList()

        /**
         * Summary rows carry no output flag, so showOnOutput is always false here. The id is
         * copied from typeId without the positive check that parse applies.
         */
        fun fromSummary(entry: DepositSummaryEntry): DepositTypeModel =
            DepositTypeModel(
                id = entry.typeId,
                name = entry.name,
                amount = maxOf(0.0, entry.amount),
                showOnOutput = false
            )
    }
}
