/*
 * Builds wallet card records from JSON objects and derives views of them. The companion parse
 * reads each field through walletRaw and the BonJSON helpers, rejects input without a usable code,
 * and fills defaults for other missing fields. It derives hasName, hasEmail and the public URL
 * from one another, and stores the status lowercased so the status checks below can compare exact
 * strings.
 */
package ch.dranera.taporder

import java.net.URI
import java.util.Date

import org.json.JSONObject

data class WalletCardModel(
    val code: String,
    val codeShort: String,
    val holderNameMasked: String?,
    val hasName: Boolean,
    val hasEmail: Boolean,
    val holderEmailMasked: String?,
    var balance: Double,
    var status: String,
    val eventId: Int,
    val createdVia: String?,
    var lastUsedAt: Date?,
    var canTopup: WalletCanTopup?,
    val publicUrl: String? = null
) {
    val id: String get() = code

    // Alias of `holderNameMasked`.
    val holderName: String? get() = holderNameMasked

    /**
     * These comparisons assume a lowercased status, which parse provides; a card built directly
     * with "Active" reports false here.
     */
    val isActive: Boolean  get() = status == "active"
    val isBlocked: Boolean get() = status == "blocked"
    val isExpired: Boolean get() = status == "expired"

    val formattedCode: String get() = WalletPayload.formatCode(code)
    val payload: String get() = WalletPayload.payload(eventId, code)
    val statusLabel: String get() = WalletLabel.status(status)

    companion object {
        // Returns null when raw is not a JSONObject, its code is not a string, or normalizeCode
        // rejects it; every other field falls back to a default instead of failing.
        fun parse(raw: Any?, canTopup: Any? = null): WalletCardModel? {
            val dict = raw as? JSONObject ?: return null
            val codeRaw = walletRaw(dict, "code") as? String ?: return null
            val code = WalletPayload.normalizeCode(codeRaw) ?: return null

            // A can_topup value inside the wallet object wins; the separate canTopup argument is
            // used only when that lookup yields null.
            val topup = WalletCanTopup.parse(walletRaw(dict, "can_topup") ?: canTopup)

            val maskedOnly = BonJSON.trimmedOrNil(walletRaw(dict, "holder_name_masked"))
            val legacyName = BonJSON.trimmedOrNil(walletRaw(dict, "holder_name"))
            // A server-masked name is preferred; only when it is absent is the plain holder_name
            // masked locally.
            val holderName = maskedOnly ?: WalletLabel.maskName(legacyName)
            val holderEmailMasked = BonJSON.trimmedOrNil(walletRaw(dict, "holder_email_masked"))
            // An explicit has_name flag overrides the inference, so a wallet can report a name
            // even when no name text was sent.
            val hasName = if (walletRaw(dict, "has_name") != null) {
                BonJSON.boolVal(walletRaw(dict, "has_name"))
            } else {
                holderName != null
            }
            val hasEmail = if (walletRaw(dict, "has_email") != null) {
                BonJSON.boolVal(walletRaw(dict, "has_email"))
            } else {
                holderEmailMasked != null
            }

            // The public wallet URL is only exposed when the holder has no email.
            val publicUrl = if (hasEmail) null else parsePublicUrl(walletRaw(dict, "public_url"))

            // Status is lowercased so "Blocked" becomes "blocked" and matches isBlocked; a missing
            // status counts as active.
            return WalletCardModel(
                code = code,
                codeShort = BonJSON.trimmedOrNil(walletRaw(dict, "code_short")) ?: WalletPayload.shortCode(code),
                holderNameMasked = holderName,
                hasName = hasName,
                hasEmail = hasEmail,
                holderEmailMasked = holderEmailMasked,
                balance = BonJSON.doubleVal(walletRaw(dict, "balance")),
                status = BonJSON.trimmedOrNil(walletRaw(dict, "status"))?.lowercase() ?: "active",
                eventId = BonJSON.intVal(walletRaw(dict, "event_id")),
                createdVia = BonJSON.trimmedOrNil(walletRaw(dict, "created_via")),
                lastUsedAt = WalletJSONDate.parse(walletRaw(dict, "last_used_at")),
                canTopup = topup,
                publicUrl = publicUrl
            )
        }

        // Validate: HTTPS only and a non-empty host. Anything else is treated
        // as missing.
        private fun parsePublicUrl(raw: Any?): String? {
            val s = BonJSON.trimmedOrNil(raw) ?: return null
            // A malformed string throws from the URI constructor and is treated as missing rather
            // than failing the whole parse.
            val uri = try { URI(s) } catch (_: Exception) { return null }
            if (uri.scheme?.lowercase() != "https") return null
            if (uri.host.isNullOrEmpty()) return null
            return s
        }
    }
}
