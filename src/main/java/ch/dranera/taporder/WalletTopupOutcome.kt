/*
 * Builds a top-up result from a JSON reply, filling gaps from the nested card or the caller's
 * reference.
 */
package ch.dranera.taporder

import org.json.JSONObject

data class WalletTopupOutcome(
    val clientRef: String,
    val txId: Int,
    val code: String,
    val amount: Double,
    val balance: Double,
    val duplicate: Boolean,
    val mailQueued: Boolean,
    val card: WalletCardModel?
) {
    companion object {
        fun parse(json: JSONObject, fallbackRef: String): WalletTopupOutcome {
            val card = WalletCardModel.parse(json.walletRaw("card"))
            // The code comes from the top-level field if it is a string, else from the parsed
            // card, else an empty string.
            val code = json.walletRaw("code") as? String
                ?: card?.code
                ?: ""
            // The client reference falls back to fallbackRef when the trimmed field yields null,
            // and a null normalization keeps the raw code.
            return WalletTopupOutcome(
                clientRef = BonJSON.trimmedOrNil(json.walletRaw("client_ref")) ?: fallbackRef,
                txId = BonJSON.intVal(json.walletRaw("tx_id")),
                code = WalletPayload.normalizeCode(code) ?: code,
                amount = BonJSON.doubleVal(json.walletRaw("amount")),
                balance = BonJSON.doubleVal(json.walletRaw("balance")),
                duplicate = BonJSON.boolVal(json.walletRaw("duplicate")),
                mailQueued = BonJSON.boolVal(json.walletRaw("mail_queued")),
                card = card
            )
        }
    }
}
