/*
 * Holds one wallet redemption, builds its JSON payload entry and restores drafts from stored JSON.
 * make normalizes the code, rounds the amount down to 0.05 and generates an uppercase UUID as
 * clientRef, which also serves as id.
 */
package ch.dranera.taporder

import org.json.JSONObject
import java.util.UUID
import kotlin.math.floor

/**
 * One locally redeemed wallet discount; the payload carries at most one entry.
 */
data class WalletRedemptionDraft(
    val code: String,
    var amount: Double,
    val clientRef: String,
    var holderName: String? = null,
    var balance: Double? = null,
) {
    val id: String
        get() = clientRef

    val codeShort: String
        get() = WalletPayload.shortCode(code)

    fun getPayloadEntry(): JSONObject = JSONObject().apply {
        put("code", code)
        // amount is mutable, so it is rounded again here in case it was changed after make.
        put("amount", roundTo005(amount))
        put("client_ref", clientRef)
    }

    companion object {
        fun make(
            code: String,
            amount: Double,
            holderName: String? = null,
            balance: Double? = null,
        ): WalletRedemptionDraft = WalletRedemptionDraft(
            code = WalletPayload.normalizeCode(code) ?: code,
            amount = roundTo005(amount),
            clientRef = UUID.randomUUID().toString().uppercase(),
            holderName = holderName,
            balance = balance,
        )

        /** Rounds down to a multiple of 0.05; non-finite or non-positive values give 0. */
        fun roundTo005(value: Double): Double {
            if (!value.isFinite() || value <= 0) return 0.0
            // The epsilon keeps a product such as 2.9999999 from flooring to 2. For example, 0.17
            // gives floor(3.4)/20 = 0.15.
            return floor(value * 20.0 + 1e-6) / 20.0
        }

        /**
         * Only the first draft is sent, and an empty list gives an empty payload.
         */
        fun payload(drafts: List<WalletRedemptionDraft>): List<JSONObject> =
            drafts.take(1).map { it.getPayloadEntry() }

        fun parseList(raw: Any?): List<WalletRedemptionDraft> {
            // When walletDictListOrNull returns null, the result is empty. Entries whose code is
            // missing, not a string, or rejected by normalization are dropped.
            val list = walletDictListOrNull(raw) ?: return emptyList()
            return list.mapNotNull { obj ->
                val code = walletRaw(obj, "code") as? String
                val normalized = code?.let { WalletPayload.normalizeCode(it) } ?: return@mapNotNull null
                WalletRedemptionDraft(
                    code = normalized,
                    amount = maxOf(0.0, BonJSON.doubleVal(walletRaw(obj, "amount"))),
                    clientRef = BonJSON.trimmedOrNil(walletRaw(obj, "client_ref"))
                        ?: UUID.randomUUID().toString().uppercase(),
                    holderName = BonJSON.trimmedOrNil(walletRaw(obj, "holder_name_masked"))
                        ?: WalletLabel.maskName(BonJSON.trimmedOrNil(walletRaw(obj, "holder_name"))),
                    balance = BonJSON.optDouble(walletRaw(obj, "balance")),
                )
            }
        }
    }
}
