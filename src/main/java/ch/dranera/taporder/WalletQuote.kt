/*
 * Builds a read-only wallet quote from a JSON response and derives display values from it. parse
 * reads top-level amounts and a nested "card" object, filling missing fields from other ones.
 * makeDraft hands the code, wallet amount, holder name and balance to WalletRedemptionDraft.make.
 */
package ch.dranera.taporder

import org.json.JSONObject

/**
 * A non-mutating wallet quote.
 */
data class WalletQuote(
    val code: String,
    val total: Double,
    val bonAmount: Double,
    val walletAvailable: Double,
    val walletAmount: Double,
    val restAmount: Double,
    val holderName: String?,
    val balance: Double,
) {
    /**
     * The half-cent tolerance absorbs floating-point leftovers: a rest of 0.004 counts as covered,
     * but 0.01 does not.
     */
    val isFullyCovered: Boolean
        get() = restAmount <= 0.005

    /**
     * Clamped at zero, so a balance of 3.00 with a walletAmount of 5.00 gives 0.0, not -2.00.
     */
    val balanceAfter: Double
        get() = maxOf(0.0, balance - walletAmount)

    val codeShort: String
        get() = WalletPayload.shortCode(code)

    fun makeDraft(): WalletRedemptionDraft =
        WalletRedemptionDraft.make(code, walletAmount, holderName, balance)

    companion object {
        fun parse(json: JSONObject, fallbackCode: String = ""): WalletQuote {
            val card = walletRaw(json, "card") as? JSONObject ?: JSONObject()
            val total = BonJSON.doubleVal(walletRaw(json, "total"))
            val bonAmount = BonJSON.doubleVal(walletRaw(json, "bon_amount"))
            val walletAmount = BonJSON.doubleVal(walletRaw(json, "wallet_amount"))
            // When rest_amount is absent it is derived: total 20, bon 5 and wallet 10 give 5, and
            // an over-covered total gives 0.
            val restAmount = BonJSON.optDouble(walletRaw(json, "rest_amount")) ?: run {
                maxOf(0.0, total - bonAmount - walletAmount)
            }
            val rawCode = (walletRaw(json, "code") as? String) ?: fallbackCode
            // The card balance takes precedence over wallet_available, and walletAvailable below
            // falls back to this balance in turn.
            val balance = BonJSON.optDouble(walletRaw(card, "balance"))
                ?: BonJSON.doubleVal(walletRaw(json, "wallet_available"))
            // If normalization returns null, the raw or fallback code is kept unchanged.
            val code = WalletPayload.normalizeCode(rawCode) ?: rawCode
            return WalletQuote(
                code = code,
                total = total,
                bonAmount = bonAmount,
                walletAvailable = BonJSON.optDouble(walletRaw(json, "wallet_available")) ?: balance,
                walletAmount = maxOf(0.0, walletAmount),
                restAmount = maxOf(0.0, restAmount),
                holderName = BonJSON.trimmedOrNil(walletRaw(card, "holder_name_masked"))
                    ?: WalletLabel.maskName(BonJSON.trimmedOrNil(walletRaw(card, "holder_name"))),
                balance = balance,
            )
        }
    }
}
