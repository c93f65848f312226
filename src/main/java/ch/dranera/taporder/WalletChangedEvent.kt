/*
 * Turns a wallet change notification into a WalletChangedEvent, returning null unless it carries a
 * string code accepted by normalizeCode. Numeric fields come from the BonJSON helpers, and status
 * defaults to active as in WalletCardModel.parse.
 */
package ch.dranera.taporder

import java.util.Date

import org.json.JSONObject

data class WalletChangedEvent(
    val eventId: Int,
    val code: String,
    val balance: Double,
    val status: String,
    val kind: String,
    val amount: Double,
    val txId: Int,
    val receivedAt: Date
) {
    companion object {
        fun parse(json: JSONObject): WalletChangedEvent? {
            val codeRaw = walletRaw(json, "code") as? String ?: return null
            val code = WalletPayload.normalizeCode(codeRaw) ?: return null
            val eventId = BonJSON.intVal(walletRaw(json, "event_id"))
            val balance = BonJSON.doubleVal(walletRaw(json, "balance"))
            val status = BonJSON.trimmedOrNil(walletRaw(json, "status"))?.lowercase() ?: "active"
            // Unlike status, a missing kind becomes an empty string rather than a named default.
            val kind = (BonJSON.trimmedOrNil(walletRaw(json, "kind")) ?: "").lowercase()
            val amount = BonJSON.doubleVal(walletRaw(json, "amount"))
            val txId = BonJSON.intVal(walletRaw(json, "tx_id"))
            // receivedAt records the local clock at parse time; it is not read from the JSON.
            return WalletChangedEvent(
                eventId = eventId,
                code = code,
                balance = balance,
                status = status,
                kind = kind,
                amount = amount,
                txId = txId,
                receivedAt = Date()
            )
        }
    }
}
