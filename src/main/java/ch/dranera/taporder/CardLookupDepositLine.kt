/*
 * Turns a JSON object describing one deposit type on an order into an immutable line, accepting
 * alternate key names and filling defaults when fields are absent. parseList maps a raw value to
 * such lines and skips entries that parse rejects.
 */
package ch.dranera.taporder

import org.json.JSONObject

data class CardLookupDepositLine(
    val typeId: Int,
    val name: String,
    val unitAmount: Double,
    val quantity: Int,
    val returnedQty: Int,
    val openQty: Int,
) {
    val id: Int
        get() = typeId

    companion object {
        fun parse(dict: JSONObject): CardLookupDepositLine? {
            val typeId = DepositJSON.intVal(dict.opt("deposit_type_id"))
            // A missing or non-positive type id rejects the whole line, so parseList drops it.
            if (typeId <= 0) return null

            val quantity = DepositJSON.intVal(dict.opt("quantity"))
            val returned = DepositJSON.intVal(dict.opt(if (dict.has("returned_qty")) "returned_qty" else "returned"))
            // An open count sent by the server wins whenever either key exists; otherwise it is
            // derived from quantity and returned.
            val serverOpen = dict.has("open_qty") || dict.has("open")
            val openFromServer = if (serverOpen) {
                DepositJSON.intVal(if (dict.has("open_qty")) dict.opt("open_qty") else dict.opt("open"))
            } else 0
            // Falls back to "Geschirr" when both name keys yield null.
            val name = DepositJSON.trimmedOrNil(dict.opt("name"))
                ?: DepositJSON.trimmedOrNil(dict.opt("deposit_type_name"))
                ?: "Geschirr"
            val unitAmount = DepositJSON.doubleVal(
                dict.opt(if (dict.has("unit_amount")) "unit_amount" else "deposit_unit_amount")
            )

            // openQty is clamped at zero, e.g. quantity 5 with 2 returned gives 3, while quantity
            // 2 with 3 returned gives 0 rather than -1.
            return CardLookupDepositLine(
                typeId = typeId,
                name = name,
                unitAmount = unitAmount,
                quantity = quantity,
                returnedQty = returned,
                openQty = maxOf(0, if (serverOpen) openFromServer else quantity - returned),
            )
        }

        fun parseList(raw: Any?): List<CardLookupDepositLine> {
            val arr = depositDictListOrNull(raw) ?: return emptyList()
            return arr.mapNotNull { parse(it) }
        }
    }
}
