package ch.dranera.taporder

import android.util.Log
import ch.dranera.taporder.core.anyList
import ch.dranera.taporder.core.value
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

fun LoginWebSocketService.resetStandLayoutCommandState() {
        if (!standLayoutCommandState.isWorking) {
            // A running command's Working state is never cleared here, so its result can still be
            // matched.
            standLayoutCommandState = StandLayoutCommandState.Idle
        }
    }

    // --- Shared Helfer ---------------------------------------------------------

    /** Sendet einen Befehl und setzt den Arbeitszustand. Gibt false zurück, wenn keine
     *  Verbindung besteht oder der Befehl nicht kodiert werden konnte. Läuft bereits ein
     *  Befehl, zählt nur, ob es derselbe ist (gleiche client_ref). Scheitert das Senden
     *  selbst, wird der laufende Befehl als STAND_OFFLINE fehlgeschlagen markiert. */
    private fun LoginWebSocketService.sendStandLayoutCommand(
        payload: JSONObject,
        action: StandLayoutAction,
        clientRef: String,
    ): Boolean {
        val current = standLayoutCommandState
        // A retry of the running command (same client_ref) counts as accepted without sending
        // again. Any other command is refused while one is still working.
        if (current is StandLayoutCommandState.Working) return current.clientRef == clientRef
        if (connectionState != LoginWebSocketService.ConnectionState.Connected ||
            socketTask == null) {
            standLayoutCommandState = StandLayoutCommandState.Failed(
                action = action,
                code = "STAND_OFFLINE",
                message = "Keine Verbindung zum Server. Das Layout lässt sich nur mit Verbindung ändern – bitte kurz warten und erneut versuchen.",
            )
            return false
        }
        val text = encode(payload)
        if (text == null) {
            standLayoutCommandState = StandLayoutCommandState.Failed(action, null, StandLayoutLabel.errorText(null))
            return false
        }
        // Working is set before sending, so a failed send below can be matched to this command by
        // client_ref.
        standLayoutCommandState = StandLayoutCommandState.Working(clientRef = clientRef, action = action)
        sendText(text)?.let {
            val s = standLayoutCommandState
            // Only this command's own Working state is turned into a failure. If the state has
            // already moved on, it is left as it is.
            if (s is StandLayoutCommandState.Working && s.clientRef == clientRef) {
                standLayoutCommandState = StandLayoutCommandState.Failed(
                    action = action,
                    code = "STAND_OFFLINE",
                    message = "Keine Verbindung zum Server. Das Layout lässt sich nur mit Verbindung ändern – bitte kurz warten und erneut versuchen.",
                )
            }
            Log.w("LoginWebSocketService", "${action.rawValue} send error: $it")
        }
        // A failed send still returns true, because the failure is already recorded in
        // standLayoutCommandState.
        return true
    }

    // --- Commands --------------------------------------------------------------

    fun LoginWebSocketService.deleteStandPage(pageId: Int, clientRef: String = UUID.randomUUID().toString()): Boolean {
        val payload = JSONObject().apply {
            put("type", StandLayoutAction.pageDelete.rawValue)
            put("client_ref", clientRef)
            put("page_id", pageId)
        }
        return sendStandLayoutCommand(payload, StandLayoutAction.pageDelete, clientRef)
    }

    fun LoginWebSocketService.reorderStandPages(pageIds: List<Int>, clientRef: String = UUID.randomUUID().toString()): Boolean {
        val payload = JSONObject().apply {
            put("type", StandLayoutAction.pagesReorder.rawValue)
            put("client_ref", clientRef)
            put("page_ids", JSONArray().apply { pageIds.forEach { put(it) } })
        }
        return sendStandLayoutCommand(payload, StandLayoutAction.pagesReorder, clientRef)
    }

    /** Tauscht eine Seite im lokalen Layout mit der Seite, die `by` Positionen weiter liegt.
     *  Liefert false, wenn dort keine Seite ist. */
    fun LoginWebSocketService.moveStandPage(pageId: Int, by: Int): Boolean {
        val layout = standLayout ?: return false
        val from = layout.pages.indexOfFirst { it.pageId == pageId }
        if (from < 0) return false
        // This swaps the two pages rather than shifting them. Example: pages [10, 20, 30], pageId
        // 10, by 2 gives [30, 20, 10].
        val to = from + by
        if (by == 0 || to < 0 || to >= layout.pages.size) return false
        val ids = layout.pages.map { it.pageId }.toMutableList()
        val moved = ids[from]
        ids[from] = ids[to]
        ids[to] = moved
        return reorderStandPages(ids)
    }

    fun LoginWebSocketService.placeStandItem(
        itemId: Int,
        pageId: Int,
        gridPosition: Int,
        clientRef: String = UUID.randomUUID().toString(),
    ): Boolean {
        val payload = JSONObject().apply {
            put("type", StandLayoutAction.itemPlace.rawValue)
            put("client_ref", clientRef)
            put("item_id", itemId)
            put("page_id", pageId)
            put("grid_position", gridPosition)
        }
        return sendStandLayoutCommand(payload, StandLayoutAction.itemPlace, clientRef)
    }

    fun LoginWebSocketService.unplaceStandItem(
        itemId: Int,
        pageId: Int,
        clientRef: String = UUID.randomUUID().toString(),
    ): Boolean {
        val payload = JSONObject().apply {
            put("type", StandLayoutAction.itemUnplace.rawValue)
            put("client_ref", clientRef)
            put("item_id", itemId)
            put("page_id", pageId)
        }
        return sendStandLayoutCommand(payload, StandLayoutAction.itemUnplace, clientRef)
    }

    // --- Inbound: Layout & Ergebnisse ------------------------------------------

    private fun standLayoutFailureText(json: JSONObject): Pair<String?, String> {
        val code = BonJSON.trimmedOrNil(value(json, "code"))
        val message = BonJSON.trimmedOrNil(value(json, "message"))
            ?: BonJSON.trimmedOrNil(value(json, "error"))
        // The message falls back to "error" and then to the text derived from the code, so the
        // text is never null.
        return code to (message ?: StandLayoutLabel.errorText(code))
    }

    /**
     * stand_layout verarbeiten: eine erfolgreiche Antwort setzt das Layout; ein Fehler geht
     * nur an einen laufenden Ladezustand. Läuft gerade ein Befehl oder gehört die Antwort zu
     * einer veralteten Generation, bleibt das Layout unverändert; fehlt es ganz, wird neu
     * geladen, sofern kein Befehl läuft.
     */
    fun LoginWebSocketService.handleStandLayout(json: JSONObject) {
        // The pending load generation is used up by every stand_layout reply, whether it succeeded
        // or failed.
        val loadGeneration = standLayoutGetGeneration
        standLayoutGetGeneration = null

        if (!BonJSON.boolVal(value(json, "ok"))) {
            if (standLayoutState is StandListLoadState.Loading) {
                val (_, text) = standLayoutFailureText(json)
                standLayoutState = StandListLoadState.Failed(text)
            }
            return
        }
        // No recorded generation (null) is never stale. Only a load started under an older
        // generation is ignored.
        val staleGeneration = loadGeneration != null && loadGeneration != standLayoutGeneration
        // While a command runs, its result will bring the layout, so a load reply must not
        // overwrite it.
        if (staleGeneration || standLayoutCommandState.isWorking) {
            if (standLayout != null) {
                standLayoutState = StandListLoadState.Loaded
            } else if (!standLayoutCommandState.isWorking) {
                // With no layout at all, a stale reply triggers a fresh load.
                loadStandLayout()
            }
            return
        }
        val layout = StandLayout.parse(json)
        if (layout != null) {
            standLayout = layout
            // The previous role label is kept when the layout has none.
            standRoleLabel = layout.roleLabel ?: standRoleLabel
            standLayoutState = StandListLoadState.Loaded
            adoptStandOutputPoints(layout, json)
        } else {
            standLayoutState = StandListLoadState.Failed("Layout konnte nicht gelesen werden.")
        }
    }

    /**
     * Befehls-Ergebnis: das mitgesendete Layout ersetzt das lokale, sofern das Ergebnis zum
     * laufenden Befehl gehört oder keiner läuft. Für den eigenen Befehl wird der Erfolg samt
     * Seite, Item und den nach "nicht platziert" verschobenen Items gemeldet.
     */
    fun LoginWebSocketService.handleStandLayoutResult(json: JSONObject, action: StandLayoutAction) {
        val clientRef = BonJSON.trimmedOrNil(value(json, "client_ref"))
        val isOurs = standLayoutCommandState.let {
            it is StandLayoutCommandState.Working &&
                ((clientRef == null && it.action == action) || clientRef == it.clientRef)
        }
        if (!BonJSON.boolVal(value(json, "ok"))) {
            val (code, text) = standLayoutFailureText(json)
            if (isOurs) {
                standLayoutCommandState = StandLayoutCommandState.Failed(action, code, text)
            }
            // Bei diesen Fehlern ist das lokale Layout veraltet, also neu laden.
            val stale = code?.uppercase() in setOf("STAND_PAGE_NOT_FOUND", "STAND_ITEM_NOT_FOUND",
                "STAND_INVALID_POSITION", "STAND_LAST_PAGE")
            // A missing local layout is also reloaded after any failure.
            if (stale || standLayout == null) loadStandLayout()
            return
        }
        // Results that are not ours replace the layout only while no command is working, so they
        // cannot overwrite a layout the running command will deliver.
        if (isOurs || !standLayoutCommandState.isWorking) {
            StandLayout.parse(value(json, "layout"))?.let {
                standLayout = it
                standLayoutState = StandListLoadState.Loaded
                // Noch ausstehende Ladeantworten gelten damit als veraltet.
                standLayoutGeneration += 1
                adoptStandOutputPoints(it, value(json, "layout"))
            }
            if (isOurs) {
                val movedToUnplaced = (value(json, "moved_to_unplaced") as? JSONArray)
                    ?.let { anyList(it) }?.map { BonJSON.intVal(it) }?.filter { it > 0 } ?: emptyList()
                val commandPage = BonJSON.intVal(value(json, "page_id"))
                standLayoutCommandState = StandLayoutCommandState.Succeeded(
                    action = action,
                    commandPageId = if (commandPage > 0) commandPage else null,
                    commandItemId = BonJSON.intVal(value(json, "item_id")).let { if (it > 0) it else null },
                    movedToUnplaced = movedToUnplaced,
                )
            }
        }
    }
