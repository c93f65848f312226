/*
 * Turns one JSON ledger entry into a row with display text; parse reads each field through
 * walletRaw and BonJSON, and parseList maps a list, dropping rejected entries.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.fmt2
import org.json.JSONObject
import java.util.Date

/** One row of a wallet's ledger. */
data class WalletTransactionModel(
    val id: Int,
    val kind: String,
    val amount: Double,
    val balanceAfter: Double?,
    val paymentMethod: String?,
    val channel: String?,
    val orderId: Int?,
    val byName: String?,
    val note: String?,
    val createdAt: Date?,
    val cancelled: Boolean,
) {
    val kindLabel: String
        get() = WalletLabel.kind(kind)

    val signedAmountText: String get() {
        // Zero takes the plus sign; a negative amount such as -3.5 gets the minus character before
        // fmt2 of 3.5, so fmt2 never sees a negative.
        val sign = if (amount >= 0) "+" else "−"
        return "$sign${fmt2(kotlin.math.abs(amount))}"
    }

    companion object {
        fun parse(d: JSONObject): WalletTransactionModel? {
            // Uses tx_id only when walletRaw finds nothing under id.
            val id = BonJSON.intVal(walletRaw(d, "id") ?: walletRaw(d, "tx_id"))
            val kind = (BonJSON.trimmedOrNil(walletRaw(d, "kind")) ?: "").lowercase()
            // An entry without a usable kind is rejected, and parseList then skips it.
            if (kind.isEmpty()) return null
            val amount = BonJSON.doubleVal(walletRaw(d, "amount"))
            // An order id of zero or below is stored as null; the row counts as cancelled when
            // cancelled_at has text or the cancelled flag is true.
            return WalletTransactionModel(
                id = id,
                kind = kind,
                amount = amount,
                balanceAfter = BonJSON.optDouble(walletRaw(d, "balance_after")),
                paymentMethod = BonJSON.trimmedOrNil(walletRaw(d, "payment_method")),
                channel = BonJSON.trimmedOrNil(walletRaw(d, "channel")),
                orderId = BonJSON.optInt(walletRaw(d, "order_id"))?.takeIf { it > 0 },
                byName = BonJSON.trimmedOrNil(walletRaw(d, "by_name")),
                note = BonJSON.trimmedOrNil(walletRaw(d, "note")),
                createdAt = WalletJSONDate.parse(walletRaw(d, "created_at")),
                cancelled = BonJSON.trimmedOrNil(walletRaw(d, "cancelled_at")) != null ||
                    BonJSON.boolVal(walletRaw(d, "cancelled")),
            )
        }

        fun parseList(raw: Any?): List<WalletTransactionModel> =
            walletDictListOrNull(raw)?.mapNotNull { parse(it) } ?: emptyList()
    }
}
