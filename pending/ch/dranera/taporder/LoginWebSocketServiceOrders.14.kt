package ch.dranera.taporder

import android.util.Log
import ch.dranera.taporder.core.dict
import ch.dranera.taporder.core.jsonOf
import ch.dranera.taporder.core.value
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

private const val WALLET_OFFLINE =
    "Keine Verbindung. Wertkarten können nur online gelesen, aufgeladen und eingelöst werden."


// ---- Deposit ---------------------------------------------------------

// Positive Ganzzahl aus Int, Number oder String, sonst null.
private fun pickupInt(o: Any?): Int? {
    // Numbers are truncated: 3.9 gives 3 and 0.5 gives 0, which then becomes null. "12" gives 12;
    // "-4" and "abc" give null.
    val v = (o as? Int) ?: (o as? Number)?.toInt() ?: (o as? String)?.toIntOrNull()
    return v?.takeIf { it > 0 }
}

/**
 * Deposit-Settings aus dem Payload ziehen (auch verschachtelt unter
 * `deposit`). Liefert `null`, wenn `deposit_enabled` fehlt.
 *
 * Die relevanten Keys werden in ein neues `JSONObject` kopiert und durch
 * `parseEventSettings(settingsDict:)` geschickt. Das hält "ein Pfad"
 * durch den Parser.
 */
fun LoginWebSocketService.Companion.parseOutputDepositSettings(json: JSONObject): EventSettingsModel? {
    val source = dict(json, "deposit") ?: json
    // Only the presence of the key counts here. Its value is checked later by the parser.
    value(source, "deposit_enabled") ?: return null

    val filtered = JSONObject()
    val depositKeys = listOf(
        "deposit_enabled",
        "deposit_refund_methods",
        "deposit_show_open_in_app",
        "deposit_card_refund_roles",
        "deposit_card_fee_note",
        "deposit_allow_over_return",
    )
    // Keys that are missing are not copied, so the parser sees them as absent rather than null.
    for (key in depositKeys) {
        val v = value(source, key)
        if (v != null) filtered.put(key, v)
    }
    return parseEventSettings(filtered)
}

// Exakter Treffer zuerst, sonst Vergleich ohne Gross-/Kleinschreibung und
// mit zusammengefassten Leerzeichen.
fun LoginWebSocketService.resolveRoleInfo(map: Map<String, String>, role: String): String? {
    val cleaned = role.trim()
    if (cleaned.isEmpty()) return null
    map[cleaned]?.let { return it }
    // For example, "  Kitchen   Staff " becomes "kitchen staff". If several keys normalize to the
    // same text, the first in map order wins.
    val normalized = { s: String ->
        s.lowercase().trim().replace(Regex("\\s+"), " ")
    }
    val target = normalized(cleaned)
    return map.entries.firstOrNull { normalized(it.key) == target }?.value
}

fun LoginWebSocketService.prefetchTwintQr(path: String?) = TwintQrCache.prefetch(path)
fun LoginWebSocketService.sendWalletMessage(payload: JSONObject, onSendError: () -> Unit): Boolean {
    // Returns false only when not connected or when encoding fails. A send error from sendText
    // still returns true and is reported through onSendError.
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) return false
    val text = encode(payload) ?: return false
    val type = payload.optString("type", "?")
    val err = sendText(text)
    if (err != null) {
        Log.w("LoginWebSocketService", "wallet send error ($type): $err")
        onSendError()
    }
    return true
}

fun LoginWebSocketService.walletErrorText(json: JSONObject, code: String?): String {
    BonJSON.trimmedOrNil(value(json, "message"))?.let { return it }
    BonJSON.trimmedOrNil(value(json, "error"))?.let { return it }
    // A missing code falls back to the fallback for an empty code.
    return WalletLabel.errorFallback(code ?: "")
}

val LoginWebSocketService.walletSessionEventId: Int
    get() = activeUser?.eventId ?: scannedUser?.eventId ?: 0

fun LoginWebSocketService.walletLookup(code: String): Boolean {
    val parsed = WalletPayload.parse(code)
    // The code from the parsed payload is preferred. Otherwise the raw input is normalized
    // directly.
    val normalized = parsed?.code ?: WalletPayload.normalizeCode(code)
    if (normalized == null) {
        pendingWalletLookupRef = null
        walletLookupState = WalletLookupState.Failed(
            "WALLET_INVALID_CODE",
            PaymentMethodLabel.walletErrorFallback("WALLET_INVALID_CODE"),
        )
        return false
    }
    val clientRef = UUID.randomUUID().toString()
    val payload = jsonOf("type" to "wallet_lookup", "client_ref" to clientRef, "code" to normalized)
    pendingWalletLookupRef = clientRef
    walletLookupCodeInFlight = normalized
    walletLookupState = WalletLookupState.Loading(normalized)
    val sent = sendWalletMessage(payload) {
        // The callback only acts if this request's clientRef is still pending. A newer request or
        // a reset replaces the ref, so a late send error cannot overwrite newer state.
        if (pendingWalletLookupRef == clientRef) {
            pendingWalletLookupRef = null
            walletLookupState = WalletLookupState.Failed("WALLET_OFFLINE", WALLET_OFFLINE)
        }
    }
    if (!sent) {
        pendingWalletLookupRef = null
        walletLookupState = WalletLookupState.Failed("WALLET_OFFLINE", WALLET_OFFLINE)
    }
    return sent
}

fun LoginWebSocketService.walletHistory(code: String, limit: Int = 50): Boolean {
    val normalized = WalletPayload.normalizeCode(code)
    if (normalized == null) {
        walletHistoryState = WalletHistoryState.Failed(PaymentMethodLabel.walletErrorFallback("WALLET_INVALID_CODE"))
        return false
    }
    val clientRef = UUID.randomUUID().toString()
    val payload = jsonOf(
        "type" to "wallet_history",
        "client_ref" to clientRef,
        "code" to normalized,
        "limit" to limit.coerceIn(1, 100),
    )
    pendingWalletHistoryRef = clientRef
    walletHistoryState = WalletHistoryState.Loading
    val sent = sendWalletMessage(payload) {
        if (pendingWalletHistoryRef == clientRef) {
            pendingWalletHistoryRef = null
            walletHistoryState = WalletHistoryState.Failed(WALLET_OFFLINE)
        }
    }
    if (!sent) {
        pendingWalletHistoryRef = null
        walletHistoryState = WalletHistoryState.Failed(WALLET_OFFLINE)
    }
    return sent
}

/**
 * Neue Wertkarte anlegen. clientRef kommt vom Aufrufer.
 * `name`/`email` sind optional.
 */
@Throws(JSONException::class)
fun LoginWebSocketService.walletCreate(name: String?, email: String?, clientRef: String): Boolean {
    // Eine Wertkarten-Operation gleichzeitig. Während ein Anlegen läuft,
    // zählt nur derselbe clientRef als laufender Request.
    if (walletCreateState.isWorking) return pendingWalletCreateRef == clientRef
    // The ref is cut to 120 characters. The pending ref and the callback compare against this cut
    // value, not the raw clientRef.
    val safeRef = depositPrefix(clientRef.trim(), 120)
    if (safeRef.isEmpty()) return false
    val payload = jsonOf("type" to "wallet_create", "client_ref" to safeRef)
    name?.trim()?.takeIf { it.isNotEmpty() }?.let { payload.put("name", depositPrefix(it, 150)) }
    email?.trim()?.takeIf { it.isNotEmpty() }?.let { payload.put("email", depositPrefix(it, 190)) }
    pendingWalletCreateRef = safeRef
    walletCreateState = WalletCreateState.Working
    val sent = sendWalletMessage(payload) {
        if (pendingWalletCreateRef == safeRef) {
            pendingWalletCreateRef = null
            walletCreateState = WalletCreateState.Failed("WALLET_OFFLINE", WALLET_OFFLINE)
        }
    }
    if (!sent) {
        pendingWalletCreateRef = null
        walletCreateState = WalletCreateState.Failed("WALLET_OFFLINE", WALLET_OFFLINE)
    }
    return sent
}

/**
 * Clearing the ref makes any late send-error callback for the old request do nothing.
 */
fun LoginWebSocketService.resetWalletCreateState() {
    pendingWalletCreateRef = null
    walletCreateState = WalletCreateState.Idle
}

/**
 * Wertkarten-Code erneut anfordern (`wallet_resend`).
 */
fun LoginWebSocketService.walletResend(code: String): Boolean {
    // Nur ein Resend gleichzeitig.
    if (walletResendState.isWorking) return false
    val normalized = WalletPayload.normalizeCode(code)
    if (normalized == null) {
        walletResendState = WalletResendState.Failed(
            "WALLET_INVALID_CODE", WalletLabel.errorFallback("WALLET_INVALID_CODE"),
        )
        return false
    }
    val clientRef = UUID.randomUUID().toString().uppercase()
    val payload = jsonOf("type" to "wallet_resend", "client_ref" to clientRef, "code" to normalized)
    pendingWalletResendRef = clientRef
    walletResendState = WalletResendState.Working(normalized)
    val sent = sendWalletMessage(payload) {
        if (pendingWalletResendRef == clientRef) {
            pendingWalletResendRef = null
            walletResendState = WalletResendState.Failed("WALLET_OFFLINE", WALLET_OFFLINE)
        }
    }
    if (!sent) {
        pendingWalletResendRef = null
        walletResendState = WalletResendState.Failed("WALLET_OFFLINE", WALLET_OFFLINE)
    }
    return sent
}

fun LoginWebSocketService.resetWalletResendState() {
    pendingWalletResendRef = null
    walletResendState = WalletResendState.Idle
}

/**
 * Wertkarte aufladen. Die Aufladung wird vor dem Senden in der
 * Pending-Queue gespeichert.
 */
fun LoginWebSocketService.walletTopup(pending: WalletPendingTopup): Boolean {
    // An eventId of 0 or less takes the session's event. That falls back to 0 when there is no
    // active or scanned user.
    val entry = if (pending.eventId > 0) pending else pending.copy(eventId = walletSessionEventId)
    // The topup is stored before sending, so it is kept when offline and can be sent again later.
    storePendingWalletTopup(entry)
    activeWalletTopupRef = entry.clientRef
    walletTopupState = WalletTopupState.Working(entry.clientRef)
    val sent = sendPendingWalletTopup(entry)
    if (!sent) {
        walletTopupState = WalletTopupState.Failed(
            entry.clientRef,
            "WALLET_OFFLINE",
            "Keine Verbindung. Wertkarten können nur online gelesen, aufgeladen und eingelöst werden. Die Aufladung ist gespeichert und wird automatisch nachgebucht, sobald die Verbindung wieder steht.",
            true,
        )
    }
    return sent
}

fun LoginWebSocketService.resetWalletTopupState() {
    activeWalletTopupRef = null
    walletTopupState = WalletTopupState.Idle
}

fun LoginWebSocketService.sendPendingWalletTopup(entry: WalletPendingTopup): Boolean {
    // A clientRef already in flight is not sent again. Returning true makes a repeated call count
    // as sent, so retries of the same topup never send twice.
    if (walletTopupsInFlight.contains(entry.clientRef)) return true
    val payload = entry.payload
    payload.put("type", "wallet_topup")
    walletTopupsInFlight.add(entry.clientRef)
    // Attempts are counted before sending, so a send that fails right away is still counted as an
    // attempt.
    updatePendingWalletTopup(entry.clientRef) { it.copy(attempts = it.attempts + 1) }
    val sent = sendWalletMessage(payload) {
        walletTopupsInFlight.remove(entry.clientRef)
        if (activeWalletTopupRef == entry.clientRef) {
            walletTopupState = WalletTopupState.Failed(
                entry.clientRef,
                "WALLET_OFFLINE",
                "Keine Verbindung. Wertkarten können nur online gelesen, aufgeladen und eingelöst werden. Die Aufladung ist gespeichert und wird automatisch nachgebucht.",
                true,
            )
        }
    }
    // A failed send clears the in-flight mark, so a later retry of this clientRef can go out
    // again.
    if (!sent) walletTopupsInFlight.remove(entry.clientRef)
    return sent
}
