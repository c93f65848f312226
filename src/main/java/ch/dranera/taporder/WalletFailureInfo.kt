package ch.dranera.taporder

import org.json.JSONObject

/**
 * Détail d'un échec côté wallet : le code, le message, le solde courant et le
 * montant concerné.
 */
data class WalletFailureInfo(
    val code: String,
    val message: String,
    val balance: Double?,
    val amount: Double?,
    val eventName: String?,
) {
    companion object {
        /**
         * Code and message are kept as passed in; balance, amount and event name are read from the
         * JSON through walletRaw and may be null.
         */
        fun parse(json: JSONObject, code: String, message: String): WalletFailureInfo =
            WalletFailureInfo(
                code = code,
                message = message,
                balance = BonJSON.optDouble(walletRaw(json, "balance")),
                amount = BonJSON.optDouble(walletRaw(json, "amount")),
                eventName = BonJSON.trimmedOrNil(walletRaw(json, "event_name")),
            )
    }
}
