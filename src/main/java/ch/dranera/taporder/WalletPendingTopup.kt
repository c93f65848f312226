/*
 * Models one queued Wertkarte top-up that can be stored, reloaded and sent to the server. make
 * creates a fresh item with a new uppercase UUID, a normalized code and an amount rounded to
 * cents. toJson and fromJson round-trip it for storage using camelCase keys, while payload builds
 * the separate snake_case object for the server. Because payload is a computed getter, it rebuilds
 * from the current mutable fields on every access, so changes to the code or the new-card details
 * between retries show up in the next send.
 */
package ch.dranera.taporder

import java.util.Date
import java.util.UUID

import kotlin.math.roundToLong

import org.json.JSONObject

/**
 * One queued Wertkarte top-up.
 *
 *  - `clientRef` is a UUID generated ONCE at creation and kept unchanged
 *    across retries.
 *  - A new-card flow carries no code; the card details are sent instead.
 *
 * Serialized via [toJson] / [fromJson].
 */
data class WalletPendingTopup(
    val clientRef: String,
    var code: String?,
    var newCard: NewCard?,
    val amount: Double,
    val paymentMethod: String,
    var paymentIntentId: String?,
    val createdAt: Date,
    var eventId: Int = 0,
    var attempts: Int = 0,
    var lastError: String? = null,
    var rejectedCode: String? = null
) {
    data class NewCard(var name: String? = null, var email: String? = null) {
        /**
         * Null fields are left out entirely, so fromJson reads them back as null.
         */
        fun toJson(): JSONObject = JSONObject().apply {
            name?.let { put("name", it) }
            email?.let { put("email", it) }
        }

        companion object {
            fun fromJson(json: JSONObject) = NewCard(
                name = walletRaw(json, "name") as? String,
                email = walletRaw(json, "email") as? String
            )
        }
    }

    /** Identity of a queued item; same as the clientRef. */
    val id: String get() = clientRef

    /** The `payload` object the server reads for this top-up. */
    val payload: JSONObject
        get() = JSONObject().apply {
            put("type", "wallet_topup")
            put("client_ref", clientRef)
            put("amount", amount)
            put("payment_method", paymentMethod)
            // An empty code counts as no code, so the "new" object is sent instead. If newCard is
            // also null, that object is empty.
            if (!code.isNullOrEmpty()) {
                put("code", code)
            } else {
                // No code yet: send the new-card details instead.
                put("new", JSONObject().apply {
                    // A name that is blank after trimming is omitted. A non-blank name goes
                    // through depositPrefix with a limit of 150, and the email with 190.
                    newCard?.name?.trim()?.takeIf { it.isNotEmpty() }?.let {
                        put("name", depositPrefix(it, 150))
                    }
                    newCard?.email?.trim()?.takeIf { it.isNotEmpty() }?.let {
                        put("email", depositPrefix(it, 190))
                    }
                })
            }
            // An empty intent id is dropped rather than sent as an empty string.
            paymentIntentId?.takeIf { it.isNotEmpty() }?.let { put("payment_intent_id", it) }
            put("after_payment", true)
        }

    fun toJson(): JSONObject = JSONObject().apply {
        put("clientRef", clientRef)
        code?.let { put("code", it) }
        newCard?.let { put("newCard", it.toJson()) }
        put("amount", amount)
        put("paymentMethod", paymentMethod)
        paymentIntentId?.let { put("paymentIntentId", it) }
        // Stored as epoch milliseconds, which fromJson turns back into a Date.
        put("createdAt", createdAt.time)
        put("eventId", eventId)
        put("attempts", attempts)
        lastError?.let { put("lastError", it) }
        rejectedCode?.let { put("rejectedCode", it) }
    }

    companion object {
        fun make(
            code: String?,
            newCard: NewCard? = null,
            amount: Double,
            paymentMethod: String,
            paymentIntentId: String? = null,
            eventId: Int
        ): WalletPendingTopup {
            // If the code doesn't normalize to a valid 20-char code, the raw input is kept as
            // typed, without being uppercased.
            val c = code?.let { WalletPayload.normalizeCode(it) ?: it }
            // Rounds to whole cents first, so 19.999 becomes 1999.9, then 2000 cents, then 20.0.
            val cents = (amount * 100.0).roundToLong()
            val amt = cents / 100.0
            return WalletPendingTopup(
                clientRef = UUID.randomUUID().toString().uppercase(),
                code = c,
                newCard = newCard,
                amount = amt,
                paymentMethod = paymentMethod.lowercase(),
                paymentIntentId = paymentIntentId?.takeIf { it.isNotEmpty() },
                createdAt = Date(),
                eventId = eventId
            )
        }

        /**
         * Returns null when clientRef, paymentMethod, amount or createdAt is missing or has the
         * wrong type. A missing eventId or attempts defaults to 0, and the other optional fields
         * default to null.
         */
        fun fromJson(json: JSONObject): WalletPendingTopup? {
            val clientRef = walletRaw(json, "clientRef") as? String ?: return null
            val paymentMethod = walletRaw(json, "paymentMethod") as? String ?: return null
            val amount = walletRaw(json, "amount") as? Number ?: return null
            val createdAtMs = walletRaw(json, "createdAt") as? Number ?: return null
            return WalletPendingTopup(
                clientRef = clientRef,
                code = walletRaw(json, "code") as? String,
                newCard = (walletRaw(json, "newCard") as? JSONObject)?.let { NewCard.fromJson(it) },
                amount = amount.toDouble(),
                paymentMethod = paymentMethod,
                paymentIntentId = walletRaw(json, "paymentIntentId") as? String,
                createdAt = Date(createdAtMs.toLong()),
                eventId = (walletRaw(json, "eventId") as? Number)?.toInt() ?: 0,
                attempts = (walletRaw(json, "attempts") as? Number)?.toInt() ?: 0,
                lastError = walletRaw(json, "lastError") as? String,
                rejectedCode = walletRaw(json, "rejectedCode") as? String
            )
        }
    }
}
