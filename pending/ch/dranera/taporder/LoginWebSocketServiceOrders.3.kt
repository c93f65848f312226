package ch.dranera.taporder

import android.util.Log
import ch.dranera.taporder.LoginWebSocketService.ConnectionState
import ch.dranera.taporder.LoginWebSocketService.UnansweredDepositRequest
import ch.dranera.taporder.core.jsonArrayOf
import ch.dranera.taporder.core.jsonOf
import java.util.Date
import java.util.UUID

/** Depot-Rückgabe senden. Ohne aktive Verbindung sofort ``Failed``. Doppelsend-Schutz über
 *  Fingerprint und clientRef. */
fun LoginWebSocketService.sendDepositReturn(
    lines: List<DepositReturnLine>,
    method: DepositRefundMethod,
    refundRef: String?,
    orderId: Int?,
    note: String?,
    clientRef: String?
): Boolean {
    // While a return is in flight no new frame is sent; true only when this call carries the same
    // normalized content as the pending one, so a double tap is absorbed instead of booking twice.
    if (depositReturnState is DepositCommandState.Working) {
        // Idempotenter Retry: gleicher Inhalt wie die laufende Rückgabe → kein neues Frame.
        val safeLines = lines.filter { it.quantity > 0 }
        // The normalization here must match the one before the real send, or a retry would never
        // match the pending fingerprint.
        val trimmedRef = refundRef?.let { depositPrefix(it.trim(), 64) }
        // An order id of zero or below counts as absent, both here and in the frame.
        val safeOrderId = (orderId ?: 0).takeIf { it > 0 }
        val fp = LoginWebSocketService.depositReturnFingerprint(safeLines, method, trimmedRef, safeOrderId)
        return pendingDepositReturnRef != null && pendingDepositReturnFingerprint == fp
    }
    // The code is cleared only after the in-flight check, so a rejected retry keeps the earlier
    // failure code.
    depositReturnFailureCode = null
    val safeLines = lines.filter { it.quantity > 0 }
    if (safeLines.isEmpty()) {
        // An empty list fails without a failure code, unlike the checks below.
        depositReturnState = DepositCommandState.Failed("Bitte mindestens ein Stück Geschirr erfassen.")
        return false
    }
    if (safeLines.size > 20) {
        depositReturnFailureCode = "DEPOSIT_TOO_MANY_LINES"
        depositReturnState = DepositCommandState.Failed(DepositLabel.errorText("DEPOSIT_TOO_MANY_LINES"))
        return false
    }
    if (safeLines.any { !it.isValid }) {
        depositReturnFailureCode = "DEPOSIT_INVALID_QUANTITY"
        depositReturnState = DepositCommandState.Failed(DepositLabel.errorText("DEPOSIT_INVALID_QUANTITY"))
        return false
    }
    // Ein Bon-Abgleich braucht eine Beleg-Referenz, eine Guthaben-Gutschrift eine Kunden-Referenz.
    if (method == DepositRefundMethod.bon) {
        val trimmed = refundRef?.trim()
        if (trimmed.isNullOrEmpty()) {
            depositReturnFailureCode = "DEPOSIT_BON_REQUIRED"
            depositReturnState = DepositCommandState.Failed(
                DepositLabel.errorText("DEPOSIT_BON_REQUIRED")
            )
            return false
        }
    }
    if (method == DepositRefundMethod.wallet) {
        val trimmed = refundRef?.trim()
        if (trimmed.isNullOrEmpty()) {
            depositReturnFailureCode = "DEPOSIT_WALLET_REQUIRED"
            depositReturnState = DepositCommandState.Failed(
                DepositLabel.errorText("DEPOSIT_WALLET_REQUIRED")
            )
            return false
        }
    }
    // Eine Karten-Erstattung wird nicht als Frame gesendet.
    if (method == DepositRefundMethod.card) {
        depositReturnFailureCode = "DEPOSIT_CARD_VIA_HTTP"
        depositReturnState = DepositCommandState.Failed(
            DepositLabel.errorText("DEPOSIT_CARD_VIA_HTTP")
        )
        return false
    }
    // Connectivity is checked after validation, so input errors are reported even while offline.
    if (connectionState != ConnectionState.Connected || socketTask == null) {
        pendingDepositReturnRef = null
        depositReturnState = DepositCommandState.Failed(
            "Depot-Rückgaben sind nur mit Verbindung möglich – sonst würde dieselbe Rückgabe doppelt gebucht."
        )
        return false
    }
    // The ref is trimmed and then cut to at most 64 characters, the same as in the in-flight
    // check.
    val trimmedRef = refundRef?.let { depositPrefix(it.trim(), 64) }
    val safeOrderId = (orderId ?: 0).takeIf { it > 0 }
    val fp = LoginWebSocketService.depositReturnFingerprint(safeLines, method, trimmedRef, safeOrderId)
    val ref = depositReturnClientRef(clientRef, fp)
    val frame = jsonOf(
        "type" to "deposit_return",
        "client_ref" to ref,
        "lines" to jsonArrayOf(DepositReturnLine.payload(safeLines)),
        "refund_method" to method.rawValue
    ).apply {
        if (!trimmedRef.isNullOrEmpty()) put("refund_ref", trimmedRef)
        if (safeOrderId != null) put("order_id", safeOrderId)
        val trimmedNote = note?.trim()
        if (!trimmedNote.isNullOrEmpty()) put("note", depositPrefix(trimmedNote, 255))
    }
    val text = encode(frame) ?: run {
        pendingDepositReturnRef = null
        pendingDepositReturnFingerprint = null
        depositReturnState = DepositCommandState.Failed("Rückgabe konnte nicht gesendet werden.")
        return false
    }
    // This is cleared before sending because the ref may have just been reused from it; the new
    // request supersedes the stale one.
    unansweredDepositReturn = null // eine neue Abfrage macht eine offene Antwort hinfällig
    pendingDepositReturnRef = ref
    pendingDepositReturnFingerprint = fp
    depositReturnState = DepositCommandState.Working
    val sendError = sendText(text)
    // The failure is recorded only while the pending ref is still this request's; if it changed
    // during sendText, nothing is overwritten.
    if (sendError != null && pendingDepositReturnRef == ref) {
        // Frame evtl. rausgegangen: die Antwort kann noch kommen. Als unbeantwortet merken,
        // damit ein Retry mit derselben Ref nicht doppelt bucht.
        unansweredDepositReturn = UnansweredDepositRequest(ref, fp, Date())
        pendingDepositReturnRef = null
        pendingDepositReturnFingerprint = null
        depositReturnState = DepositCommandState.Failed(
            "Depot-Rückgaben sind nur mit Verbindung möglich – sonst würde dieselbe Rückgabe doppelt gebucht."
        )
        Log.w("LoginWebSocketService", "deposit_return send error: $sendError")
    }
    // True means the frame was handed to sendText, even when that reported an error; the state
    // then reads Failed.
    return true
}

// Fingerprint für den Doppelsend-Detektor: Positionen nach typeId sortiert.
fun LoginWebSocketService.Companion.depositReturnFingerprint(
    lines: List<DepositReturnLine>,
    method: DepositRefundMethod,
    refundRef: String?,
    orderId: Int?
): String {
    val wares = lines.sortedBy { it.typeId }.joinToString(",") { "${it.typeId}:${it.quantity}" }
    // Null and empty refs give the same fingerprint, as do a missing order id and 0. For lines (3,
    // qty 2) and (1, qty 1), ref A1 and no order, it ends in "|A1|0|1:1,3:2".
    return "${method.rawValue}|${refundRef ?: ""}|${orderId ?: 0}|$wares"
}

// Die Ref einer unbeantworteten Rückgabe mit gleichem Fingerprint wiederverwenden, sonst die
// angefragte Ref (gekürzt) oder eine frische UUID.
fun LoginWebSocketService.depositReturnClientRef(requested: String?, fingerprint: String): String {
    val requestedTrimmed = requested?.trim().orEmpty()
    // Without a requested ref, every call gets a fresh UUID, so only callers that pass a ref can
    // deduplicate.
    if (requestedTrimmed.isEmpty()) return UUID.randomUUID().toString()
    val pending = unansweredDepositReturn
    if (pending != null && pending.fingerprint == fingerprint && requestedTrimmed == pending.ref) {
        return pending.ref
    }
    // A ref that belongs to an unanswered request with different content is never reused; a fresh
    // UUID is taken instead.
    val sanitized = if (requestedTrimmed.isNotEmpty() && pending?.ref != requestedTrimmed) {
        depositPrefix(requestedTrimmed, 64)
    } else UUID.randomUUID().toString()
    return sanitized
}

/** Rückgabe-Zustand zurücksetzen; eine noch laufende Rückgabe wird als unbeantwortet gemerkt. */
fun LoginWebSocketService.resetDepositReturnState() {
    if (depositReturnState is DepositCommandState.Working) {
        // Die Antwort kann noch kommen: als unbeantwortet merken, damit ein Retry nicht doppelt bucht.
        pendingDepositReturnRef?.let {
            // A missing fingerprint becomes "", which never equals a real fingerprint because
            // those always contain "|".
            unansweredDepositReturn =
                UnansweredDepositRequest(ref = it, fingerprint = pendingDepositReturnFingerprint ?: "", sentAt = Date())
        }
    }
    pendingDepositReturnRef = null
    pendingDepositReturnFingerprint = null
    depositReturnState = DepositCommandState.Idle
    depositReturnFailureCode = null
}

/** Depot-Rückgabe stornieren. Idempotenter Retry analog zur Rückgabe. Ohne Verbindung sofort
 *  Fehlschlag. */
fun LoginWebSocketService.cancelDepositReturn(
    id: Int,
    reason: String? = null,
    clientRef: String? = null
): Boolean {
    // A non-positive id is rejected without touching any state.
    if (id <= 0) return false
    if (depositCancelState is PaymentCommandState.Working) {
        // Idempotenter Retry: derselbe Storno läuft noch.
        return pendingDepositCancelRef != null && pendingDepositCancelId == id
    }
    if (connectionState != ConnectionState.Connected || socketTask == null) {
        pendingDepositCancelRef = null
        pendingDepositCancelId = null
        depositCancelState = PaymentCommandState.Failed(
            "Depot-Rückgaben sind nur mit Verbindung möglich – sonst würde dieselbe Rückgabe doppelt gebucht."
        )
        return false
    }
    // Die Ref eines unbeantworteten Stornos derselben Rückgabe wiederverwenden.
    val cached = unansweredDepositCancel
    // For a cancel, the fingerprint is just the return id as a string.
    val ref = if (cached != null && cached.fingerprint == id.toString()) {
        cached.ref
    } else {
        val requested = clientRef?.trim()
        if (requested.isNullOrEmpty()) UUID.randomUUID().toString() else depositPrefix(requested, 64)
    }
    val frame = jsonOf(
        "type" to "deposit_return_cancel",
        "client_ref" to ref,
        "return_id" to id
    ).apply {
        val trimmedReason = reason?.trim()
        if (!trimmedReason.isNullOrEmpty()) put("reason", depositPrefix(trimmedReason, 255))
    }
    val text = encode(frame) ?: run {
        depositCancelState = PaymentCommandState.Failed("Storno konnte nicht gesendet werden.")
        return false
    }
    unansweredDepositCancel = null
    pendingDepositCancelRef = ref
    pendingDepositCancelId = id
    depositCancelState = PaymentCommandState.Working
    val sendError = sendText(text)
    if (sendError != null && pendingDepositCancelRef == ref) {
        // Frame evtl. rausgegangen: die Antwort kann noch kommen. Als unbeantwortet merken,
        // damit ein Retry dieselbe Ref verwendet.
        unansweredDepositCancel = UnansweredDepositRequest(ref, id.toString(), Date())
        pendingDepositCancelRef = null
        pendingDepositCancelId = null
        depositCancelState = PaymentCommandState.Failed(
            "Depot-Rückgaben sind nur mit Verbindung möglich – sonst würde dieselbe Rückgabe doppelt gebucht."
        )
        Log.w("LoginWebSocketService", "deposit_return_cancel send error: $sendError")
    }
    return true
}

/** Depot-Rückgaben vom Server anfordern (limit 1…200, scope „mine" oder sonst „all"). */
fun LoginWebSocketService.loadDepositReturns(limit: Int = 100, scope: String = "all") {
    // The limit is clamped, so 500 becomes 200 and 0 becomes 1; any scope other than "mine" is
    // sent as "all".
    if (connectionState == ConnectionState.Connected && socketTask != null) {
        val frame = encode(
            jsonOf(
                "type" to "list_deposit_returns",
                "limit" to limit.coerceIn(1, 200),
                "scope" to if (scope == "mine") "mine" else "all"
            )
        )
        if (frame != null) {
            depositReturnsLoadState = DepositListState.Loading
            val sendError = sendText(frame)
            if (sendError != null) {
                depositReturnsLoadState =
                    DepositListState.Failed("Rückgaben konnten nicht geladen werden.")
                Log.w("LoginWebSocketService", "list_deposit_returns send error: $sendError")
            }
        }
        return
    }
    // Ohne Verbindung: einen leeren oder ladenden Stand als Fehler anzeigen.
    if (depositReturnsLoadState == DepositListState.Idle ||
        depositReturnsLoadState == DepositListState.Loading
    ) {
        depositReturnsLoadState = DepositListState.Failed(
            "Keine Verbindung – Rückgaben können nur online geladen werden."
        )
    }
}

/** Alle Depot-Zustände und Listen zurücksetzen. */
fun LoginWebSocketService.resetDepositState() {
    pendingDepositReturnRef = null
    pendingDepositCancelRef = null
    pendingDepositReturnFingerprint = null
    pendingDepositCancelId = null
    unansweredDepositReturn = null
    unansweredDepositCancel = null
    depositReturnState = DepositCommandState.Idle
    depositReturnFailureCode = null
    depositCancelState = PaymentCommandState.Idle
    depositReturns = emptyList()
    depositSummary = emptyList()
    depositListTypes = emptyList()
    depositReturnsLoadState = DepositListState.Idle
    lastSubmittedTotals = null
    lastStornoOutcome = null
}
