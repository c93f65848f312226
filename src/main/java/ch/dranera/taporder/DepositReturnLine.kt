package ch.dranera.taporder

import ch.dranera.taporder.core.jsonOf
import org.json.JSONObject

/**
 * One line of a deposit-return request.
 */
data class DepositReturnLine(
    val typeId: Int,
    val quantity: Int,
) {
    /**
     * Built anew on each access and not gated by isValid, so invalid lines serialize as-is.
     */
    val payload: JSONObject
        get() = jsonOf("deposit_type_id" to typeId, "quantity" to quantity)

    /** Positive type id, quantity 1–999. */
    val isValid: Boolean
        get() = typeId > 0 && quantity in 1..999

    companion object {
        /** Payloads for a list of lines. */
        fun payload(lines: List<DepositReturnLine>): List<JSONObject> = lines.map { it.payload }
    }
}
