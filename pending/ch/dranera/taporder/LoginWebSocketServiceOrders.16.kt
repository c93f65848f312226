package ch.dranera.taporder

import android.util.Log
import ch.dranera.taporder.core.AppPrefs
import ch.dranera.taporder.core.dicts
import ch.dranera.taporder.core.value
import org.json.JSONArray
import org.json.JSONObject

internal const val WALLET_PENDING_TOPUPS_KEY = "pending_wallet_topups_v1"

/**
 * Applies a resend answer only while a resend is pending. An answer without client_ref is
 * accepted, and one with a different ref is dropped.
 */
fun LoginWebSocketService.handleWalletResendResult(json: JSONObject) {
    val pending = pendingWalletResendRef ?: return
    val ref = json.value("client_ref") as? String
    if (ref != null && ref != pending) return
    pendingWalletResendRef = null

    val working = walletResendState
    // Reads the card code before the state is overwritten. If no resend is Working, it falls back
    // to an empty code.
    val code = (working as? WalletResendState.Working)?.code ?: ""
    if (json.value("ok") == true) {
        walletResendState = WalletResendState.Succeeded(
            code = code,
            emailMasked = BonJSON.trimmedOrNil(json.value("email_masked"))
        )
    } else {
        val errorCode = BonJSON.trimmedOrNil(json.value("code"))
        // WALLET_RATE_LIMIT ohne eigene Nachricht – Wartezeit erklären.
        val message: String = if (
            errorCode == "WALLET_RATE_LIMIT" &&
            BonJSON.trimmedOrNil(json.value("message")) == null
        ) {
            "Die Karte wurde gerade erst gesendet. Bitte eine Minute warten und dann erneut versuchen."
        } else {
            walletErrorText(json, errorCode)
        }
        walletResendState = WalletResendState.Failed(code = errorCode, message = message)
    }
}

fun LoginWebSocketService.handleWalletQuoteResult(json: JSONObject) {
    val pending = pendingWalletQuoteRef ?: return
    val ref = json.value("client_ref") as? String
    if (ref != null && ref != pending) return
    pendingWalletQuoteRef = null
    if (json.value("ok") == true) {
        walletQuoteState = WalletQuoteState.Ready(WalletQuote.parse(json))
    } else {
        val code = BonJSON.trimmedOrNil(json.value("code"))
        walletQuoteState = WalletQuoteState.Failed(code = code, message = walletErrorText(json, code))
    }
}

fun LoginWebSocketService.handleWalletChanged(json: JSONObject) {
    val changed = WalletChangedEvent.parse(json) ?: return
    val sessionEventId = walletSessionEventId
    // Ereignisse mit einer anderen (gültigen) Event-ID als die der Sitzung ignorieren.
    if (changed.eventId > 0 &&
        sessionEventId > 0 &&
        changed.eventId != sessionEventId
    ) {
        return
    }
    // Kept even when no lookup card matches, so the latest change is recorded either way.
    lastWalletChange = changed
    // Betroffene Lookup-Karte in place aktualisieren.
    val readyLookup = walletLookupState.result
    // Only the card currently shown in a Ready lookup is patched, with its balance and status.
    // Other fields come from the earlier lookup.
    if (readyLookup != null && readyLookup.card.code == changed.code) {
        walletLookupState = WalletLookupState.Ready(
            readyLookup.copy(
                card = readyLookup.card.copy(
                    balance = changed.balance,
                    status = changed.status
                )
            )
        )
    }
}

/**
 * Routes a request error to the flow named by target. An unknown target is ignored.
 */
fun LoginWebSocketService.handleWalletRequestError(json: JSONObject, target: String) {
    val code = BonJSON.trimmedOrNil(json.value("code"))
    val message = walletErrorText(json, code)
    when (target) {
        "wallet_lookup" -> {
            // A late error for a flow that is no longer pending, for example after a reset, leaves
            // its state alone.
            if (pendingWalletLookupRef == null) return
            pendingWalletLookupRef = null
            walletLookupState = WalletLookupState.Failed(code = code, message = message)
        }
        "wallet_history" -> {
            if (pendingWalletHistoryRef == null) return
            pendingWalletHistoryRef = null
            walletHistoryState = WalletHistoryState.Failed(message = message)
        }
        "wallet_create" -> {
            if (pendingWalletCreateRef == null) return
            pendingWalletCreateRef = null
            walletCreateState = WalletCreateState.Failed(code = code, message = message)
        }
        "wallet_quote" -> {
            if (pendingWalletQuoteRef == null) return
            pendingWalletQuoteRef = null
            walletQuoteState = WalletQuoteState.Failed(code = code, message = message)
        }
        "wallet_resend" -> {
            if (pendingWalletResendRef == null) return
            pendingWalletResendRef = null
            walletResendState = WalletResendState.Failed(code = code, message = message)
        }
        "wallet_topup" -> {
            // Without a client_ref the error cannot be matched to one top-up, so every in-flight
            // marker is cleared.
            val ref = BonJSON.trimmedOrNil(json.value("client_ref"))
            // In-Flight-Marker lösen (ohne ref: alle).
            if (ref != null) walletTopupsInFlight.remove(ref)
            else walletTopupsInFlight.clear()

            // The state only changes for the active top-up while it is still Working, so a
            // finished top-up is never turned into a failure. The outbox entry is untouched, hence
            // offline = true.
            val active = activeWalletTopupRef ?: return
            if (ref != null && ref != active) return
            if (walletTopupState !is WalletTopupState.Working) return
            walletTopupState = WalletTopupState.Failed(
                clientRef = active,
                code = code,
                message = message + " Die Aufladung ist gespeichert und wird später nachgebucht.",
                offline = true
            )
        }
    }
}

/** Sofort-Reset aller ausstehenden Wallet-Flows mit verständlichem Offline-Text. */
fun LoginWebSocketService.failUnansweredWalletRequests() {
    if (pendingWalletLookupRef != null) {
        pendingWalletLookupRef = null
        walletLookupState = WalletLookupState.Failed(
            code = "WALLET_OFFLINE",
            message = "Keine Rückmeldung vom Server. Bitte die Karte erneut scannen " +
                "und den Saldo prüfen."
        )
    }
    if (pendingWalletHistoryRef != null) {
        pendingWalletHistoryRef = null
        walletHistoryState = WalletHistoryState.Failed(
            "Keine Verbindung. Wertkarten können nur online gelesen, aufgeladen und eingelöst werden."
        )
    }
    if (pendingWalletCreateRef != null) {
        pendingWalletCreateRef = null
        walletCreateState = WalletCreateState.Failed(
            code = "WALLET_OFFLINE",
            message = "Keine Rückmeldung vom Server. Bitte die Karte erneut scannen " +
                "und den Saldo prüfen."
        )
    }
    if (pendingWalletQuoteRef != null) {
        pendingWalletQuoteRef = null
        walletQuoteState = WalletQuoteState.Failed(
            code = "WALLET_OFFLINE",
            message = "Keine Verbindung. Wertkarten können nur online gelesen, aufgeladen und eingelöst werden."
        )
    }
    if (pendingWalletResendRef != null) {
        pendingWalletResendRef = null
        walletResendState = WalletResendState.Failed(
            code = "WALLET_OFFLINE",
            message = "Keine Rückmeldung vom Server. Bitte die Karte erneut scannen " +
                "und den Saldo prüfen."
        )
    }
    // All in-flight markers are dropped, since no answer is expected on this connection any more.
    walletTopupsInFlight.clear()
    val active = activeWalletTopupRef
    // A top-up that already left Working, for example one that succeeded, keeps its state.
    if (active != null && walletTopupState is WalletTopupState.Working) {
        walletTopupState = WalletTopupState.Failed(
            clientRef = active,
            code = "WALLET_OFFLINE",
            message = "Keine Rückmeldung vom Server. Die Aufladung ist gespeichert " +
                "und wird automatisch nachgebucht, sobald die Verbindung wieder steht.",
            offline = true
        )
    }
}

/** Ausstehende Wallet-Flows verwerfen und alle Wallet-Zustände zurücksetzen. */
fun LoginWebSocketService.resetWalletState() {
    pendingWalletLookupRef = null
    pendingWalletHistoryRef = null
    pendingWalletCreateRef = null
    pendingWalletQuoteRef = null
    // The persisted outbox in pendingWalletTopups is deliberately not cleared here, so undelivered
    // top-ups survive a reset.
    activeWalletTopupRef = null
    walletTopupsInFlight.clear()
    walletLookupCodeInFlight = null
    walletLookupState = WalletLookupState.Idle
    walletHistoryState = WalletHistoryState.Idle
    walletCreateState = WalletCreateState.Idle
    walletTopupState = WalletTopupState.Idle
    walletQuoteState = WalletQuoteState.Idle
    lastWalletChange = null
    lastMarkPaidWalletSummary = null
    markPaidWalletFailure = null
    lastMarkPaidWasAlreadyPaid = false
    markPaidCarriesRedemptions = false
    loginWalletMode = "off"
    loginWalletTopupAllowed = false
    loginWalletRedeemAllowed = false
    loginWalletRequireName = false
    loginWalletRequireEmail = false
    pendingWalletResendRef = null
    walletResendState = WalletResendState.Idle
}

/** Outbox der nicht zugestellten Aufladungen laden. */
fun LoginWebSocketService.loadPendingWalletTopups() {
    // An unreadable preference or malformed JSON yields an empty outbox instead of an exception.
    // Entries that fromJson rejects are dropped.
    val raw = try {
        AppPrefs.secure.getString(WALLET_PENDING_TOPUPS_KEY, null)
    } catch (e: Exception) {
        null
    }
    val array = if (raw.isNullOrEmpty()) null else try {
        JSONArray(raw)
    } catch (e: Exception) {
        null
    }
    pendingWalletTopups = array?.dicts()?.mapNotNull { WalletPendingTopup.fromJson(it) }
        ?: emptyList()
}

/** Outbox in den sicheren SharedPreferences persistieren. */
fun LoginWebSocketService.savePendingWalletTopups() {
    try {
        val entries = pendingWalletTopups
        // An empty outbox removes the key instead of storing an empty array. commit() writes
        // synchronously.
        if (entries.isEmpty()) {
            AppPrefs.secure.edit().remove(WALLET_PENDING_TOPUPS_KEY).commit()
        } else {
            val array = JSONArray()
            for (topup in entries) {
                array.put(topup.toJson())
            }
            AppPrefs.secure.edit()
                .putString(WALLET_PENDING_TOPUPS_KEY, array.toString())
                .commit()
        }
    } catch (e: Exception) {
        // On failure the in-memory list stays as it is and only a warning is logged.
        Log.w("LoginWebSocketService", "pending_wallet_topups speichern fehlgeschlagen: ${e.message}")
    }
}

/** Aufladung in die Outbox schreiben (same-ref: ersetzen, sonst anhängen). */
fun LoginWebSocketService.storePendingWalletTopup(entry: WalletPendingTopup) {
    val entries = pendingWalletTopups.toMutableList()
    // The same clientRef replaces the entry in its current position, so re-storing a top-up never
    // duplicates it.
    val index = entries.indexOfFirst { it.clientRef == entry.clientRef }
    if (index >= 0) entries[index] = entry else entries.add(entry)
    pendingWalletTopups = entries
    savePendingWalletTopups()
}

/** Einzelne Outbox-Aufladung gezielt verändern. */
fun LoginWebSocketService.updatePendingWalletTopup(
    ref: String,
    change: (WalletPendingTopup) -> WalletPendingTopup
) {
    val entries = pendingWalletTopups.toMutableList()
    val index = entries.indexOfFirst { it.clientRef == ref }
    // An unknown ref is a no-op and causes no write.
    if (index < 0) return
    entries[index] = change(entries[index])
    pendingWalletTopups = entries
    savePendingWalletTopups()
}

/** Outbox-Aufladung aus der Outbox entfernen. */
fun LoginWebSocketService.removePendingWalletTopup(ref: String) {
    val before = pendingWalletTopups.size
    val remaining = pendingWalletTopups.filterNot { it.clientRef == ref }
    // Storage is only rewritten when an entry was actually removed.
    if (remaining.size != before) {
        pendingWalletTopups = remaining
        savePendingWalletTopups()
    }
}

/** Fachlich abgelehnte Aufladungen der Outbox. */
val LoginWebSocketService.rejectedWalletTopups: List<WalletPendingTopup>
    get() = pendingWalletTopups.filter { it.rejectedCode != null }

/** Quittiert eine abgelehnte Aufladung: Eintrag ist damit erledigt. */
fun LoginWebSocketService.dismissRejectedWalletTopup(clientRef: String) {
    // Only rejected entries can be dismissed. A still-pending top-up with the same ref stays in
    // the outbox.
    if (pendingWalletTopups.any { it.clientRef == clientRef && it.rejectedCode != null }) {
        removePendingWalletTopup(clientRef)
    }
}

fun LoginWebSocketService.retryPendingWalletTopups() {
    flushPendingWalletTopups()
}
