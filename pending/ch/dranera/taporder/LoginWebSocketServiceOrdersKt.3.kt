package ch.dranera.taporder

import android.util.Log
import ch.dranera.taporder.core.jsonOf
import ch.dranera.taporder.core.string
import ch.dranera.taporder.core.value
import java.util.UUID
import org.json.JSONObject

fun LoginWebSocketService.standCommandState(kind: StandCommandKind): StandCommandState =
    when (kind) {
        StandCommandKind.save -> standSaveState
        StandCommandKind.stock -> standStockState
        StandCommandKind.visibility -> standVisibilityState
    }

fun LoginWebSocketService.setStandCommandState(kind: StandCommandKind, state: StandCommandState) {
    when (kind) {
        StandCommandKind.save -> standSaveState = state
        StandCommandKind.stock -> standStockState = state
        StandCommandKind.visibility -> standVisibilityState = state
    }
}

val LoginWebSocketService.standCanSave: Boolean
    get() = connectionState == LoginWebSocketService.ConnectionState.Connected && socketTask != null

fun LoginWebSocketService.loadStandItems() {
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) {
        // An already loaded list stays shown; Failed is set only when there is nothing to display.
        if (standItems.isEmpty()) {
            standItemsLoadState = StandListLoadState.Failed(
                "Keine Verbindung zum Server. Artikel lassen sich nur mit Verbindung speichern \u2013 bitte kurz warten und erneut versuchen.",
            )
        }
        return
    }
    standItemsLoadState = StandListLoadState.Loading
    val payload = encode(jsonOf("type" to "stand_items_list")) ?: return
    sendText(payload)?.let { err ->
        if (standItemsLoadState is StandListLoadState.Loading) {
            standItemsLoadState = StandListLoadState.Failed("Artikel konnten nicht geladen werden.")
        }
        Log.w("LoginWebSocketService", "stand_items_list send error: $err")
    }
}

fun LoginWebSocketService.saveStandItem(
    draft: StandItemDraft,
    pageId: Int? = null,
    gridPosition: Int? = null,
    orderPoint: Int? = null,
    clientRef: String = UUID.randomUUID().toString(),
): Boolean {
    var updated = draft
    // Each non-null argument overrides the draft field; null keeps the draft's own value.
    pageId?.let { updated = updated.copy(pageId = it) }
    gridPosition?.let { updated = updated.copy(gridPosition = it) }
    orderPoint?.let { updated = updated.copy(orderPoint = it) }
    return sendStandCommand(
        updated.payload(clientRef),
        clientRef,
        StandCommandKind.save,
    )
}

fun LoginWebSocketService.standItem(id: Int): StandItemModel? =
    standItems.firstOrNull { item -> item.itemId == id }

fun LoginWebSocketService.changeStandStock(
    itemId: Int,
    mode: StandStockMode,
    quantity: Int?,
    clientRef: String = UUID.randomUUID().toString(),
): Boolean =
    sendStandCommand(
        JSONObject().apply {
            put("type", "stand_item_stock")
            put("client_ref", clientRef)
            put("item_id", itemId)
            put("mode", mode.rawValue)
            // A null quantity is sent as JSON null, so the key is always present.
            put("quantity", quantity ?: JSONObject.NULL)
        },
        clientRef,
        StandCommandKind.stock,
    )

fun LoginWebSocketService.setStandItemActive(
    itemId: Int,
    active: Boolean,
    clientRef: String = UUID.randomUUID().toString(),
): Boolean =
    sendStandCommand(
        jsonOf(
            "type" to "stand_item_visibility",
            "client_ref" to clientRef,
            "item_id" to itemId,
            "active" to active,
        ),
        clientRef,
        StandCommandKind.visibility,
    )

fun LoginWebSocketService.resetStandSaveState() {
    standSaveState = StandCommandState.Idle
}

fun LoginWebSocketService.resetStandStockState() {
    standStockState = StandCommandState.Idle
}

fun LoginWebSocketService.resetStandVisibilityState() {
    standVisibilityState = StandCommandState.Idle
}

private fun LoginWebSocketService.sendStandCommand(
    payload: JSONObject,
    clientRef: String,
    kind: StandCommandKind,
): Boolean {
    // Offline is reported through the command state as well as the false return, so the UI can
    // show the message.
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) {
        setStandCommandState(
            kind,
            StandCommandState.Failed(
                "STAND_OFFLINE",
                "Keine Verbindung zum Server. Artikel lassen sich nur mit Verbindung speichern \u2013 bitte kurz warten und erneut versuchen.",
            ),
        )
        return false
    }
    val socketPayload = encode(payload) ?: run {
        setStandCommandState(kind, StandCommandState.Failed(null, StandLabel.errorText(null)))
        return false
    }
    // Working carries clientRef so a reply or send error can be matched to this command and not to
    // a later one of the same kind.
    setStandCommandState(kind, StandCommandState.Working(clientRef))
    val type = string(payload, "type") ?: "stand"
    sendText(socketPayload)?.let { err ->
        val state = standCommandState(kind)
        // Only the state this command set is replaced; if a newer command with another clientRef
        // is already working, the send error is just logged.
        if (state is StandCommandState.Working && state.clientRef == clientRef) {
            setStandCommandState(
                kind,
                StandCommandState.Failed(
                    "STAND_OFFLINE",
                    "Keine Verbindung zum Server. Artikel lassen sich nur mit Verbindung speichern \u2013 bitte kurz warten und erneut versuchen.",
                ),
            )
        }
        Log.w("LoginWebSocketService", "$type send error: $err")
    }
    // True only means the command was handed to the socket; a send error shows up later in the
    // command state, not here.
    return true
}

private fun standFailureText(json: JSONObject): Pair<String?, String> {
    val code = BonJSON.trimmedOrNil(value(json, "code"))
    val message =
        BonJSON.trimmedOrNil(value(json, "message"))
            ?: BonJSON.trimmedOrNil(value(json, "error"))
    // Message falls back from message to error, then to the label text for the code.
    return code to (message ?: StandLabel.errorText(code))
}

private fun LoginWebSocketService.upsertStandItem(item: StandItemModel) {
    standItems =
        standItems
            .toMutableList()
            .apply {
                // Items are matched by itemId: an existing entry is replaced, a new one appended,
                // then the list is sorted again.
                val index = indexOfFirst { it.itemId == item.itemId }
                if (index >= 0) {
                    set(index, item)
                } else {
                    add(item)
                }
            }.let(StandItemModel::sortedForList)
}

fun LoginWebSocketService.handleStandItems(json: JSONObject) {
    if (!BonJSON.boolVal(value(json, "ok"))) {
        standItemsLoadState =
            StandListLoadState.Failed(standFailureText(json).second)
        return
    }
    standRoleLabel =
        BonJSON.trimmedOrNil(value(json, "role_label")) ?: standRoleLabel
    standItems =
        StandItemModel.parseList(value(json, "items"))
            .let(StandItemModel::sortedForList)
    standItemsLoadState = StandListLoadState.Loaded
    // Output points are replaced only when the key is present, so a reply without it keeps the
    // current ones.
    if (json.has("output_points")) {
        standOutputPoints = StandOutputPoint.parseList(value(json, "output_points"))
    }
}

fun LoginWebSocketService.handleStandCommandResult(json: JSONObject, kind: StandCommandKind) { // NOSONAR
    val responseClientRef = BonJSON.trimmedOrNil(value(json, "client_ref"))
    val currentState = standCommandState(kind)
    val currentClientRef =
        (currentState as? StandCommandState.Working)?.clientRef
    // A reply without client_ref is taken to belong to the pending command.
    val matchesState = currentState is StandCommandState.Working &&
        (responseClientRef == null || responseClientRef == currentClientRef)
    if (!BonJSON.boolVal(value(json, "ok"))) {
        val (code, message) = standFailureText(json)
        if (matchesState) {
            setStandCommandState(kind, StandCommandState.Failed(code, message))
        }
        // A missing item means the local list is stale; it is reloaded whether or not the reply
        // matched.
        if (code == "STAND_ITEM_NOT_FOUND") {
            loadStandItems()
        }
        return
    }
    val item = StandItemModel.parse(value(json, "item"))
    // The item is merged even when the reply does not match the pending command, since it still
    // carries current server data.
    item?.let(this::upsertStandItem)
    // The layout in a save reply is taken only for a matching save and only while no layout
    // command is working, so it cannot overwrite a layout change still in flight.
    if (
        kind == StandCommandKind.save &&
        matchesState &&
        !standLayoutCommandState.isWorking
    ) {
        val layout = StandLayout.parse(value(json, "layout"))
        if (layout != null) {
            standLayout = layout
            standRoleLabel = layout.roleLabel ?: standRoleLabel
            standLayoutState = StandListLoadState.Loaded
            adoptStandOutputPoints(layout, value(json, "layout"))
            standLayoutGeneration++
        } else if (standLayout != null) {
            loadStandLayout()
        }
    }
    if (matchesState) {
        // A positive item_id wins, then the parsed item's id, else 0; for item_id 0 and item id 7
        // this gives 7.
        val id =
            BonJSON.intVal(value(json, "item_id")).takeIf { it > 0 }
                ?: item?.itemId ?: 0
        setStandCommandState(kind, StandCommandState.Succeeded(id, item))
    }
}

fun LoginWebSocketService.handleStandRequestError(json: JSONObject, target: String) { // NOSONAR
    val (code, message) = standFailureText(json)
    when (target) {
        "stand_items_list" -> {
            if (standItemsLoadState is StandListLoadState.Loading) {
                standItemsLoadState = StandListLoadState.Failed(message)
            }
        }
        "stand_item_save" -> {
            // An error only fails a command that is still working; finished states are left as
            // they are.
            if (standSaveState.isWorking) {
                standSaveState = StandCommandState.Failed(code, message)
            }
        }
        "stand_item_stock" -> {
            if (standStockState.isWorking) {
                standStockState = StandCommandState.Failed(code, message)
            }
        }
        "stand_item_visibility" -> {
            if (standVisibilityState.isWorking) {
                standVisibilityState = StandCommandState.Failed(code, message)
            }
        }
        "stand_layout_get" -> {
            // The pending get generation is cleared even if the layout is no longer loading.
            standLayoutGetGeneration = null
            if (standLayoutState is StandListLoadState.Loading) {
                standLayoutState = StandListLoadState.Failed(message)
            }
        }
        else -> {
            StandLayoutAction.from(target)?.let { action ->
                val state = standLayoutCommandState
                if (
                    state is StandLayoutCommandState.Working &&
                    state.action == action
                ) {
                    standLayoutCommandState =
                        StandLayoutCommandState.Failed(action, code, message)
                }
            }
        }
    }
}
