/*
 * Models one deposit return entry read from a server list. Parsing is lenient: entries without a
 * positive id are rejected. Missing text falls back to "Geschirr", "cash" or "app", and
 * cancellation is derived from a flag or a timestamp. Derived properties turn the raw method
 * string into a DepositRefundMethod for labels and cancellability. isOwn compares the creating
 * account with a caller's key.
 */
package ch.dranera.taporder

import java.util.Date

import org.json.JSONObject

data class DepositReturnRecord(
    val id: Int,
    val createdAt: Date?,
    val typeId: Int,
    val typeName: String,
    val quantity: Int,
    val unitAmount: Double,
    val amount: Double,
    val method: String,
    val refundRef: String?,
    val orderId: Int?,
    val byName: String?,
    val byAccount: String?,
    val source: String,
    val cancelled: Boolean,
    val cancelledAt: Date?,
    val orderCancelled: Boolean,
) {
    val refundMethod: DepositRefundMethod? get() = DepositRefundMethod.fromRaw(method.lowercase())
    /**
     * An unrecognised method is shown as its raw lowercase string.
     */
    val methodLabel: String get() = refundMethod?.shortTitle ?: method
    /**
     * An unknown method counts as not cancellable, because null is not equal to true.
     */
    val isCancellable: Boolean get() = !cancelled && refundMethod?.isCancellable == true
    fun isOwn(accountKey: String?): Boolean {
        val key = accountKey?.trim().orEmpty()
        val own = byAccount?.trim().orEmpty()
        // A blank key or blank owner never matches, so an empty key cannot claim records that have
        // no account. For example, key " a1 " against "a1" gives true after trimming.
        if (key.isEmpty() || own.isEmpty()) return false
        return key == own
    }

    companion object {
        fun parse(dict: JSONObject): DepositReturnRecord? {
            val id = DepositJSON.intVal(dict.opt("id"))
            // Entries whose id is zero or negative yield null, and parseList skips them.
            if (id <= 0) return null
            val cancelledAt = DepositJSON.parseDate(dict.opt("cancelled_at"))
            // Without an explicit flag, a cancellation timestamp marks the record as cancelled.
            val cancelledFlag = if (dict.has("cancelled")) DepositJSON.boolVal(dict.opt("cancelled")) else cancelledAt != null
            return DepositReturnRecord(
                id = id,
                createdAt = DepositJSON.parseDate(dict.opt("created_at")),
                typeId = DepositJSON.intVal(dict.opt("deposit_type_id")),
                typeName = DepositJSON.trimmedOrNil(dict.opt("name"))
                    ?: DepositJSON.trimmedOrNil(dict.opt("deposit_type_name"))
                    ?: "Geschirr",
                quantity = DepositJSON.intVal(dict.opt("quantity")),
                unitAmount = DepositJSON.doubleVal(dict.opt("unit_amount")),
                amount = DepositJSON.doubleVal(dict.opt("amount")),
                method = (DepositJSON.trimmedOrNil(dict.opt("refund_method")) ?: "cash").lowercase(),
                refundRef = DepositJSON.trimmedOrNil(dict.opt("refund_ref")),
                orderId = DepositJSON.optId(dict.opt("order_id")),
                byName = DepositJSON.trimmedOrNil(dict.opt("by_name")),
                byAccount = DepositJSON.trimmedOrNil(dict.opt("by_account")),
                source = (DepositJSON.trimmedOrNil(dict.opt("source")) ?: "app").lowercase(),
                cancelled = cancelledFlag || cancelledAt != null,
                cancelledAt = cancelledAt,
                orderCancelled = DepositJSON.boolVal(dict.opt("order_cancelled")),
            )
        }

        fun parseList(raw: Any?): List<DepositReturnRecord> {
            // The result is empty when depositDictListOrNull returns null. Entries that fail parse
            // are dropped one by one rather than failing the whole list.
            val list = depositDictListOrNull(raw) ?: return emptyList()
            return list.mapNotNull { parse(it) }
        }
    }
}
