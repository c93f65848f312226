package ch.dranera.taporder

import ch.dranera.taporder.core.array
import ch.dranera.taporder.core.dicts
import ch.dranera.taporder.core.jsonOf
import ch.dranera.taporder.core.string
import ch.dranera.taporder.core.value
import java.util.Date
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

fun LoginWebSocketService.handleDepositReturnResult(json: JSONObject) {
    // With nothing pending, the reply is dropped, e.g. when failUnansweredDepositRequests has
    // already cleared the ref.
    val pending = pendingDepositReturnRef ?: return
    val ref = string(json, "client_ref")
    // A reply without client_ref is still accepted; only a reply naming a different ref is ignored
    // as belonging to an earlier request.
    if (ref != null && ref != pending) return
    pendingDepositReturnRef = null
    pendingDepositReturnFingerprint = null
    unansweredDepositReturn = null
    if (value(json, "ok") == true) {
        depositReturnFailureCode = null
        depositReturnState = DepositCommandState.Succeeded(DepositReturnOutcome.parse(json))
        // Nachladen, sofern die Liste bereits angefordert wurde.
        if (depositReturnsLoadState != DepositListState.Idle) loadDepositReturns()
    } else {
        val code = BonJSON.trimmedOrNil(value(json, "code"))
        val errorMsg = BonJSON.trimmedOrNil(value(json, "message"))
            ?: BonJSON.trimmedOrNil(value(json, "error"))
        depositReturnFailureCode = code
        // Without a code, the fallback text is looked up with an empty string.
        depositReturnState = DepositCommandState.Failed(errorMsg ?: DepositLabel.errorText(code ?: ""))
        // Bei DEPOSIT_EXCEEDS_OPEN immer nachladen.
        if (code == "DEPOSIT_EXCEEDS_OPEN") loadDepositReturns()
    }
}

fun LoginWebSocketService.handleDepositReturnCancelResult(json: JSONObject) {
    val pending = pendingDepositCancelRef ?: return
    val ref = string(json, "client_ref")
    if (ref != null && ref != pending) return
    pendingDepositCancelRef = null
    pendingDepositCancelId = null
    unansweredDepositCancel = null
    if (value(json, "ok") == true) {
        depositCancelState = PaymentCommandState.Ok
        if (depositReturnsLoadState != DepositListState.Idle) loadDepositReturns()
    } else {
        val code = BonJSON.trimmedOrNil(value(json, "code")) ?: ""
        val errorMsg = BonJSON.trimmedOrNil(value(json, "message"))
            ?: BonJSON.trimmedOrNil(value(json, "error"))
        depositCancelState = PaymentCommandState.Failed(errorMsg ?: DepositLabel.errorText(code))
    }
}

fun LoginWebSocketService.handleDepositReturnsList(json: JSONObject) {
    if (value(json, "ok") != true) {
        val code = BonJSON.trimmedOrNil(value(json, "code")) ?: ""
        val errorMsg = BonJSON.trimmedOrNil(value(json, "message"))
            ?: BonJSON.trimmedOrNil(value(json, "error"))
        depositReturnsLoadState = DepositListState.Failed(
            errorMsg ?: if (code.isEmpty()) "Rückgaben konnten nicht geladen werden." else DepositLabel.errorText(code)
        )
        return
    }
    depositReturns = DepositReturnRecord.parseList(value(json, "returns"))
    depositSummary = DepositSummaryEntry.parseList(value(json, "summary"))
    // Types are replaced only when the reply carries an array; a missing key keeps the previous
    // types.
    if (value(json, "types") is JSONArray) {
        depositListTypes = DepositTypeModel.parseList(value(json, "types"))
    }
    depositReturnsLoadState = DepositListState.Loaded
}

fun LoginWebSocketService.handleDepositChanged(json: JSONObject) {
    val pushEventId = BonJSON.intVal(value(json, "event_id"))
    val selectedEventId = (activeUser ?: scannedUser)?.eventId ?: 0
    // An id of zero or less on either side counts as a match, so a push with event_id 0 reloads
    // whatever event is selected.
    val matches = pushEventId <= 0 || selectedEventId <= 0 || pushEventId == selectedEventId
    if (matches && depositReturnsLoadState != DepositListState.Idle) loadDepositReturns()
}

fun LoginWebSocketService.handleDepositRequestError(json: JSONObject, target: String) {
    val code = BonJSON.trimmedOrNil(value(json, "code")) ?: ""
    val errorMsg = BonJSON.trimmedOrNil(value(json, "message"))
        ?: BonJSON.trimmedOrNil(value(json, "error"))
        ?: if (code.isEmpty()) "Anfrage wurde vom Server abgewiesen." else DepositLabel.errorText(code)
    when (target) {
        "deposit_return" -> {
            // A request error only fails a command still in flight; a late error after success or
            // failure is ignored.
            if (depositReturnState !is DepositCommandState.Working) return
            pendingDepositReturnRef = null
            pendingDepositReturnFingerprint = null
            unansweredDepositReturn = null
            // An empty code is stored as null, matching a reply that carries no code.
            depositReturnFailureCode = code.ifEmpty { null }
            depositReturnState = DepositCommandState.Failed(errorMsg)
        }
        "deposit_return_cancel" -> {
            if (depositCancelState !is PaymentCommandState.Working) return
            pendingDepositCancelRef = null
            pendingDepositCancelId = null
            unansweredDepositCancel = null
            depositCancelState = PaymentCommandState.Failed(errorMsg)
        }
        else -> {
            // Any other target only fails a list load that is still running.
            if (depositReturnsLoadState is DepositListState.Loading) {
                depositReturnsLoadState = DepositListState.Failed(errorMsg)
            }
        }
    }
}

fun LoginWebSocketService.failUnansweredDepositRequests() {
    if (depositReturnState is DepositCommandState.Working) {
        pendingDepositReturnRef?.let {
            // Ref, fingerprint and time are kept after the pending fields are cleared, so the
            // request that got no answer stays on record.
            unansweredDepositReturn = LoginWebSocketService.UnansweredDepositRequest(it, pendingDepositReturnFingerprint ?: "", Date())
        }
        pendingDepositReturnRef = null
        pendingDepositReturnFingerprint = null
        // Stores NO_REPLY as the failure code so this case can be told apart from a server
        // rejection.
        depositReturnFailureCode = "NO_REPLY"
        depositReturnState = DepositCommandState.Failed(
            "Keine Rückmeldung vom Server. Bitte in «Letzte Rückgaben» prüfen, ob die Rückgabe verbucht wurde; sonst erneut verbuchen."
        )
    }
    if (depositCancelState is PaymentCommandState.Working) {
        val ref = pendingDepositCancelRef; val depId = pendingDepositCancelId
        if (ref != null && depId != null) {
            unansweredDepositCancel = LoginWebSocketService.UnansweredDepositRequest(ref, depId.toString(), Date())
        }
        pendingDepositCancelRef = null
        pendingDepositCancelId = null
        depositCancelState = PaymentCommandState.Failed(
            "Keine Rückmeldung vom Server. Bitte in «Letzte Rückgaben» prüfen, ob die Rückgabe storniert wurde; sonst erneut stornieren."
        )
    }
    if (depositReturnsLoadState is DepositListState.Loading) {
        depositReturnsLoadState = DepositListState.Failed(
            "Keine Verbindung – Rückgaben können nur online geladen werden."
        )
    }
}

// ════════════════════════════════════════════════════════════════════
// Vorbereitungsdauer-Statistik (durchschnittliche Dauer je Artikel).
fun LoginWebSocketService.loadItemPrepStats(eventId: Int) {
    if (eventId <= 0) return
    // Unlike the detail request, this returns silently when offline and sets no state.
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) return
    val payload = encode(jsonOf("type" to "load_item_prep_stats", "event_id" to eventId)) ?: return
    sendText(payload)
}

fun LoginWebSocketService.handleItemPrepStats(json: JSONObject) {
    if (value(json, "ok") != true) return
    val arr = array(json, "stats") ?: return
    val items = dicts(arr) ?: return
    val map = mutableMapOf<Int, ItemPrepStat>()
    for (o in items) {
        val itemId = itemStatInt(value(o, "item_id"))
        // Entries without a positive item id are skipped; a repeated id keeps the last entry.
        if (itemId <= 0) continue
        map[itemId] = ItemPrepStat(
            itemId = itemId,
            avgSeconds = itemStatInt(value(o, "avg_seconds")),
            minSeconds = itemStatInt(value(o, "min_seconds")),
            maxSeconds = itemStatInt(value(o, "max_seconds")),
            sampleCount = itemStatInt(value(o, "sample_count"))
        )
    }
    // The whole map is replaced, so an empty stats array clears all previous values.
    itemPrepStats = map
    (value(json, "sample_size") as? Int)?.let { prepStatsSampleSize = it }
}

/**
 * Numbers are truncated, e.g. 12.7 gives 12; a string like "12.5" does not parse and gives 0.
 */
private fun itemStatInt(o: Any?): Int = when (o) {
    is Int -> o
    is Number -> o.toInt()
    is String -> o.toIntOrNull() ?: 0
    else -> 0
}

// -- Detailansicht eines Artikels ---------------------------
fun LoginWebSocketService.loadItemPrepDetail(itemId: Int) {
    if (itemId <= 0) return

    // The payload is encoded before the connection check, so an encoding failure also shows the
    // no-connection message.
    val payload = encode(jsonOf("type" to "load_item_prep_detail", "item_id" to itemId))
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null || payload == null) {
        itemPrepDetailState = ItemPrepDetailState.Failed(itemId, "Keine Verbindung zum Server.")
        return
    }

    itemPrepDetailState = ItemPrepDetailState.Loading(itemId)
    itemPrepDetailRequestSeq += 1
    val seq = itemPrepDetailRequestSeq
    // sendText returning null is treated as the message having been handed to the socket.
    val accepted = sendText(payload) == null
    if (accepted) {
        // Nach 10 s ohne Antwort als fehlgeschlagen markieren.
        scope.launch {
            kotlinx.coroutines.delay(10_000)
            val cur = itemPrepDetailState
            // The sequence check keeps an old timer from failing a newer request: a timer from
            // request 3 does nothing once request 4 has raised the counter to 4.
            if (seq == itemPrepDetailRequestSeq && cur is ItemPrepDetailState.Loading && cur.itemId == itemId) {
                itemPrepDetailState = ItemPrepDetailState.Failed(itemId, "Details konnten nicht geladen werden.")
            }
        }
    } else {
        val cur = itemPrepDetailState
        if (seq == itemPrepDetailRequestSeq && cur is ItemPrepDetailState.Loading && cur.itemId == itemId) {
            itemPrepDetailState = ItemPrepDetailState.Failed(itemId, "Keine Verbindung zum Server.")
        }
    }
}

fun LoginWebSocketService.resetItemPrepDetail() {
    itemPrepDetailState = ItemPrepDetailState.Idle
}
