package ch.dranera.taporder

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import ch.dranera.taporder.core.Haptics

/**
 * Every mutable piece of the stand layout editor, kept in one place so the tap, drag and command callbacks
 * read and write the same fields. Compose observes the writes to the snapshot-state fields.
 */
internal class StandLayoutEditorState(val service: LoginWebSocketService) {

    /**
     * null, or an id the layout no longer has, means the first page is shown (see activePage).
     */
    var selectedPageId by mutableStateOf<Int?>(null)

    /** The point-and-place selection – `null` = nothing selected. */
    var selection by mutableStateOf<StandLayoutSelection?>(null)

    /** The column/row editor – `null` = not shown. */
    var pageForm by mutableStateOf<StandPageFormTarget?>(null)

    /** The item editor – `null` = not shown. */
    var itemEditor by mutableStateOf<StandItemEditorTarget?>(null)

    /** Long-pressed article tile that is not a stand item. `null` = not shown. */
    var cardItem by mutableStateOf<StandCardItemTarget?>(null)

    /**
     * alertText holds an error for the user. notice holds an informational message.
     */
    var alertText by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)

    /** The slot a new item was requested for. `null` = no slot. Set on tap, consumed on save. */
    var requestedSlot: StandSlotRef? = null

    /** Tracks the running item and page drags. */
    val dragger = StandDragController()

    /** The column/row steppers' live draft for one page. */
    var pageDraft by mutableStateOf<StandPageDraft?>(null)

    /** "An Stand erneut zeigen" in the edit window: the item being reshown, until the command reports back. */
    var reshowingItemId by mutableStateOf<Int?>(null)
    var showArchive by mutableStateOf(false)
    var showHelp by mutableStateOf(false)

    /** Page creation is running – when the saved page is reported back it is switched to. */
    var awaitingNewPage = false

    /** "Bearbeiten" on an item whose article data has not loaded yet: `openPendingEdit` opens it once the data is there. */
    var pendingEditItemId: Int? = null
    var pendingEditPageId: Int? = null

    /** The reshown item, waiting for the layout to list it as unplaced (see `adoptReshown`). */
    var reshownAwaitingLayoutId: Int? = null

    val layout: StandLayout? get() = service.standLayout

    /** A layout-changing command is in flight. */
    val isBusy: Boolean get() = service.standLayoutCommandState.isWorking

    /**
     * Returns the selected page if it still exists, otherwise the first page. It is null only
     * without a layout or without pages.
     */
    val activePage: StandLayoutPage?
        get() {
            val currentLayout = layout ?: return null
            val picked = selectedPageId
            val selected = currentLayout.pages.firstOrNull { it.pageId == picked }
            return selected ?: currentLayout.pages.firstOrNull()
        }

    /** Columns and rows the board **shows** – at least 1 each.
     *  The live draft has priority, so the board and the slot count follow each tap. */
    fun previewColumns(page: StandLayoutPage): Int = maxOf(1, pageDraft?.takeIf { it.pageId == page.pageId }?.columns ?: page.columns)
    fun previewRows(page: StandLayoutPage): Int = maxOf(1, pageDraft?.takeIf { it.pageId == page.pageId }?.rows ?: page.rows)

    /**
     * A null draft color means the saved page color. An empty draft color is returned as null.
     */
    fun effectiveColor(page: StandLayoutPage): String? {
        val draftColor = pageDraft?.takeIf { it.pageId == page.pageId }?.color ?: return page.color
        return draftColor.ifEmpty { null }
    }

    /**
     * Tab tap: switches the board live instead of opening a sheet.
     * Tapping the already active tab changes nothing else (in particular the page draft is not flushed).
     */
    fun selectPage(page: StandLayoutPage) {
        // selectedPageId is set even when the tab is already active, since activePage may only be
        // the first-page fallback while selectedPageId is null or stale.
        if (activePage?.pageId == page.pageId) {
            selectedPageId = page.pageId
            return
        }
        Haptics.selection()
        // A draft of another page is sent before switching, so it is not lost when the board
        // changes.
        if (pageDraft != null && pageDraft?.pageId != page.pageId) flushPageDraft()
        selectedPageId = page.pageId
    }

    fun startMove(sel: StandLayoutSelection) {
        Haptics.light()
        cardItem = null
        selection = sel
    }

    /** The selection a long-pressed article tile stands for: placed → move the placement, otherwise → the pool. */
    fun cardItemSelection(target: StandCardItemTarget): StandLayoutSelection {
        val placedOn = target.placedOnPageId
        val position = target.position
        return if (placedOn != null && position != null) {
            StandLayoutSelection.Placed(target.itemId, placedOn, position)
        } else StandLayoutSelection.Pool(target.itemId)
    }

    /** Tapping a label while a selection is active: tapping the selected label drops the selection, tapping another
     *  label places the selected item there. Without a selection the editor opens. */
    fun tapPlaced(page: StandLayoutPage, position: Int, itemId: Int) {
        val sel = selection
        if (sel != null) {
            if (sel == StandLayoutSelection.Placed(itemId, page.pageId, position)) {
                selection = null
            } else place(sel.itemId, page.pageId, position)
        } else openEditor(itemId, page.pageId, position)
    }

    fun tapEmpty(page: StandLayoutPage, position: Int) {
        // A slot beyond the page's saved capacity belongs to a grid that is still being saved.
        if (position >= page.capacity) {
            alertText = "Das neue Raster wird gerade gespeichert – bitte kurz warten."
            return
        }
        val sel = selection
        if (sel != null) place(sel.itemId, page.pageId, position)
        else if (page.isFree(position)) { // A tap on a taken slot has no meaning, least of all opening a new article.
            Haptics.light()
            openNewItem(StandSlotRef(page.pageId, position))
        }
    }

    fun openNewItem(slot: StandSlotRef?) {
        if (!service.standCanSave) {
            alertText = "Keine Verbindung zum Server. Artikel lassen sich nur mit Verbindung speichern – bitte kurz warten und erneut versuchen."
            return
        }
        // itemSaved compares this slot with the placement the server reports.
        requestedSlot = slot
        itemEditor = StandItemEditorTarget(null, slot?.pageId, slot?.position)
    }

    fun openEditor(itemId: Int, placedOn: Int?, position: Int?) {
        val entry = layout?.entry(itemId)
        if (entry != null && !entry.isStandItem) {
            cardItem = StandCardItemTarget(itemId = itemId, name = entry.name.ifEmpty { "Artikel" }, placedOnPageId = placedOn, position = position)
            return
        }
        Haptics.light()
        val item = service.standItem(itemId)
        if (item != null) {
            // No slot is pending when an existing item is edited, so itemSaved ignores its save.
            requestedSlot = null
            itemEditor = StandItemEditorTarget(item, placedOnPageId = placedOn)
        } else {
            // The article data has not been delivered yet: remember the request, load the items and open the
            // editor from openPendingEdit once they are there.
            pendingEditItemId = itemId
            pendingEditPageId = placedOn
            notice = "Artikel wird geladen …"
            service.loadStandItems()
        }
    }

    fun openPendingEdit() {
        val itemId = pendingEditItemId ?: return
        // When the item is still not loaded, the pending request is kept, so this can run again
        // after each item delivery.
        val item = service.standItem(itemId) ?: return
        pendingEditItemId = null
        val placedOn = pendingEditPageId
        pendingEditPageId = null
        // Only the loading text is removed. A notice that replaced it in the meantime stays.
        if (notice == "Artikel wird geladen …") notice = null
        requestedSlot = null
        itemEditor = StandItemEditorTarget(item, placedOnPageId = placedOn)
    }

    /** The remove action for the editor's item – `null` when the item is unknown or not placed on a page. */
    fun removeHandler(target: StandItemEditorTarget): (() -> Unit)? {
        val item = target.item ?: return null
        val placedOn = target.placedOnPageId ?: return null
        return { unplace(item.itemId, placedOn) }
    }

    fun itemSaved(itemId: Int) {
        // The slot is consumed before any other check, so a later save never reuses it.
        val slot = requestedSlot ?: return
        requestedSlot = null
        val currentLayout = layout ?: return
        // An item id of 0 or less has no placement to look up.
        if (itemId <= 0) return
        // Follow the server's placement: switch to its page and say so when it differs from the requested slot.
        val placed = currentLayout.placement(itemId) ?: return
        selectedPageId = placed.pageId
        if (placed.pageId != slot.pageId || placed.gridPosition != slot.position) {
            val pageName = currentLayout.page(placed.pageId)?.name ?: "Seite"
            // gridPosition counts from 0 and is shown from 1, so gridPosition 0 reads "Feld 1".
            notice = "Das gewählte Feld war nicht mehr frei – der Artikel liegt jetzt auf «$pageName», Feld ${placed.gridPosition + 1}."
        }
    }

    /** Lift-off: ends the drag exactly once, no matter where the finger is, and acts on the drop target. */
    fun endDrag() {
        // The drag is cleared before anything can return, so a second lift-off finds no drag and
        // does nothing.
        val drag = dragger.drag ?: return
        dragger.drag = null

        val currentLayout = layout ?: return
        val page = activePage
        // The hit area uses the previewed grid. A 4×3 draft gives 12 slots even if fewer are
        // saved, so the Slot branch still checks page.capacity.
        val board = if (page != null) previewColumns(page) * previewRows(page) else 0
        when (val target = dragger.targetAt(dragger.pointer, page?.pageId, board, currentLayout.pages.map { it.pageId }.toSet())) {
            is StandDropTarget.Slot ->
                if (page != null &&
                    (drag.pageId != target.pageId || drag.position != target.position) &&
                    target.position < page.capacity
                ) place(drag.itemId, target.pageId, target.position)
            is StandDropTarget.Tab ->
                if (drag.pageId != target.pageId) currentLayout.page(target.pageId)?.let { dest ->
                    val free = dest.firstFreePosition
                    // The drop onto a tab takes the first free slot of that page, or reports that
                    // none is free.
                    if (free == null) notice = "Auf «${dest.name}» ist kein Feld mehr frei."
                    else place(drag.itemId, dest.pageId, free)
                }
            StandDropTarget.Pool ->
                if (drag.pageId > 0) unplace(drag.itemId, drag.pageId)
            null -> Unit
        }
    }

    /** Checked before every layout-changing command: needs a connection and no command in flight. */
    fun canSend(): Boolean {
        // As a side effect this sets alertText (no connection) or notice (busy) for the user.
        if (!service.standCanSave) {
            alertText = "Keine Verbindung zum Server. Das Layout lässt sich nur mit Verbindung ändern – bitte kurz warten und erneut versuchen."
            return false
        }
        if (isBusy) {
            notice = "Bitte warten – die letzte Änderung wird noch gespeichert."
            return false
        }
        return true
    }

    fun place(itemId: Int, pageId: Int, position: Int) {
        if (!canSend()) return
        Haptics.light()
        // No local update: the board follows the layout the server sends back.
        selection = null
        service.placeStandItem(itemId, pageId, position)
    }

    fun unplace(itemId: Int, pageId: Int) {
        if (!canSend()) return
        Haptics.light()
        // No local update: the board follows the layout the server sends back.
        selection = null
        service.unplaceStandItem(itemId, pageId)
    }

    fun movePage(page: StandLayoutPage, offset: Int) {
        if (!canSend()) return
        service.moveStandPage(page.pageId, offset)
    }

    /** Tab drop: the new page order is computed locally from the current order and sent as a reorder command. */
    fun endPageDrag() {
        val draggedPageId = dragger.pageDrag ?: return
        dragger.pageDrag = null
        val currentLayout = layout ?: return
        val targetPageId = dragger.pageTabAt(dragger.pointer, currentLayout.pages.map { it.pageId }.toSet()) ?: return
        reorderPage(draggedPageId, targetPageId)
    }

    fun reorderPage(draggedPageId: Int, targetPageId: Int): Boolean {
        // Dropping a tab on itself sends nothing and returns false.
        if (draggedPageId == targetPageId) return false
        val currentLayout = layout ?: return false
        val ids = currentLayout.pages.map { it.pageId }.toMutableList()
        val draggedIndex = ids.indexOf(draggedPageId)
        val targetIndex = ids.indexOf(targetPageId)
        if (draggedIndex < 0 || targetIndex < 0) return false
        // The connection and busy check comes after the id checks, so a drop that changes nothing
        // raises no alert.
        if (!canSend()) return false

        // The dragged page lands at the target's former index. For [A,B,C,D], dragging A onto C
        // gives [B,C,A,D], and dragging D onto B gives [A,D,B,C].
        ids.removeAt(draggedIndex)
        ids.add(targetIndex, draggedPageId)
        Haptics.light()
        return service.reorderStandPages(ids)
    }

    fun deletePage(page: StandLayoutPage) {
        if (!canSend()) return
        service.deleteStandPage(page.pageId)
    }

    /** Saves a page; `page == null` creates one, which gets selected when the save is reported back.
     *  A live draft of the saved page is dropped. */
    fun savePage(page: StandLayoutPage?, name: String, columns: Int, rows: Int, color: String?) {
        if (!canSend()) return
        // Creating a page sets the flag. Saving an existing page clears any earlier pending flag.
        awaitingNewPage = page == null
        // The saved values replace the draft, so the draft no longer needs a flush.
        page?.let { saved ->
            pageDraft?.takeIf { it.pageId == saved.pageId }?.let { pageDraft = null }
        }
        service.saveStandPage(page?.pageId, name, columns, rows, color)
    }

    fun finish(onClose: () -> Unit) {
        // Pending stepper changes are sent before the editor closes.
        if (pageDraft != null) flushPageDraft()
        selection = null
        onClose()
    }

    /**
     * Changes columns/rows/color of a page from the steppers.
     * The change is local only; it is sent later in one save (`flushPageDraft`).
     */
    fun setDraft(page: StandLayoutPage, columns: Int? = null, rows: Int? = null, color: String? = null) {
        Haptics.selection()
        // Only one page draft exists at a time. Another page's draft is sent before this one
        // starts. While a command runs that draft stays pending, so this tap is not applied.
        if (pageDraft != null && pageDraft?.pageId != page.pageId) flushPageDraft()
        if (pageDraft != null && pageDraft?.pageId != page.pageId) {
            notice = "Bitte warten – die letzte Änderung wird noch gespeichert."
            return
        }
        // A fresh draft starts from the saved columns and rows, with color null meaning
        // "unchanged".
        var draft = pageDraft?.takeIf { it.pageId == page.pageId } ?: StandPageDraft(page.pageId, page.columns, page.rows, null)
        columns?.let { draft = draft.copy(columns = it) }
        rows?.let { draft = draft.copy(rows = it) }
        // A null argument leaves the field untouched, so these calls never reset a draft color
        // back to null.
        color?.let { draft = draft.copy(color = it) }
        pageDraft = draft
    }

    /** The server already carries the draft's values, so there is nothing left to send. */
    private fun draftMatchesServer(draft: StandPageDraft, page: StandLayoutPage): Boolean =
        page.columns == draft.columns && page.rows == draft.rows &&
            (draft.color?.let { it.lowercase() == page.color.orEmpty().lowercase() } ?: true)

    /**
     * Sends the draft – one save with the current values.
     * `color = null` means "unchanged".
     * Also runs on tab switch and "Fertig".
     */
    fun flushPageDraft() {
        val draft = pageDraft
        val page = draft?.let { layout?.page(it.pageId) }
        if (draft == null || page == null) {
            pageDraft = null
            return
        }
        if (draftMatchesServer(draft, page)) {
            pageDraft = null
            return
        }
        // While a command runs the draft stays and is flushed again after the success (`settlePageDraft`).
        if (isBusy) return
        if (!service.standCanSave) {
            // Without a connection the draft is discarded, and the board falls back to the saved
            // columns, rows and color.
            pageDraft = null
            alertText = "Keine Verbindung zum Server. Das Layout lässt sich nur mit Verbindung ändern – bitte kurz warten und erneut versuchen."
            return
        }
        val draftColor = draft.color
        val colorChanged = draftColor != null && draftColor.lowercase() != page.color.orEmpty().lowercase()
        // color is null when unchanged, so the save leaves the page color as it is.
        service.saveStandPage(page.pageId, page.name.ifEmpty { "Stand" }, draft.columns, draft.rows, if (colorChanged) draftColor else null)
    }

    /** After the server ack: leftover stepper taps are sent, a created page becomes selected. */
    fun handleCommandState(state: StandLayoutCommandState) {
        when (state) {
            is StandLayoutCommandState.Succeeded -> {
                Haptics.success()
                // Only a newly created page gets selected.
                if (state.action == StandLayoutAction.pageSave && awaitingNewPage && state.pageId != null)
                    selectedPageId = state.pageId
                if (state.action == StandLayoutAction.pageSave) awaitingNewPage = false
                if (state.movedToUnplaced.isNotEmpty()) {
                    val count = state.movedToUnplaced.size
                    notice = if (count == 1) "1 Artikel ist nach «Nicht platziert» gerutscht."
                        else "$count Artikel sind nach «Nicht platziert» gerutscht."
                }
                // settlePageDraft runs after the reset, because flushPageDraft sends nothing while
                // isBusy reports a running command, and the kept draft would otherwise stay
                // unsent.
                service.resetStandLayoutCommandState()
                settlePageDraft()
            }
            is StandLayoutCommandState.Failed -> {
                Haptics.error()
                if (state.action == StandLayoutAction.pageSave) {
                    awaitingNewPage = false
                    // A failed page save drops the draft, so settlePageDraft never resends the
                    // rejected values.
                    pageDraft = null
                }
                alertText = state.message
                service.resetStandLayoutCommandState()
            }
            else -> Unit
        }
    }

    /** Drops a draft the server already carries; only real differences are sent out. */
    private fun settlePageDraft() {
        val draft = pageDraft ?: return
        val page = layout?.page(draft.pageId)
        if (page == null || draftMatchesServer(draft, page)) { pageDraft = null; return }
        flushPageDraft()
    }

    /** Every layout push funnels through here: falls back to the first page when the selected one is gone and drops
     *  a selection the new layout no longer carries. */
    fun layoutChanged(newLayout: StandLayout?) {
        val currentLayout = newLayout ?: return
        // A selected page that vanished is replaced by the first page, or null when none remain.
        selectedPageId?.let { pageId ->
            if (currentLayout.page(pageId) == null) selectedPageId = currentLayout.pages.firstOrNull()?.pageId
        }
        val sel = selection ?: return
        val intact = when (sel) {
            is StandLayoutSelection.Pool -> currentLayout.unplaced.contains(sel.itemId) ||
                currentLayout.released.contains(sel.itemId)
            is StandLayoutSelection.Placed -> currentLayout.page(sel.pageId)?.tiles?.any {
                it.itemId == sel.itemId && it.gridPosition == sel.position
            } == true
        }
        if (!intact) selection = null
    }

    /** Result of "An Stand erneut zeigen". */
    fun handleReshowState(state: StandCommandState) {
        when (state) {
            is StandCommandState.Succeeded -> {
                // The layout is reloaded only when no layout command is running.
                if (!service.standLayoutCommandState.isWorking) service.loadStandLayout()
                // Only act when a reshow was started from here.
                reshowingItemId?.let { awaitingId ->
                    reshowingItemId = null
                    service.resetStandVisibilityState()
                    Haptics.success()
                    // Fall back to the reshown item when the result carries no id.
                    val id = if (state.itemId > 0) state.itemId else awaitingId
                    reshownAwaitingLayoutId = id
                    StandUnplaceRunner.unplaceEverywhere(id, service, waitForFreshLayout = true)
                    // If the current layout does not list the item as unplaced yet,
                    // reshownAwaitingLayoutId stays set for a later adoptReshown.
                    layout?.let { adoptReshown(it) }
                }
            }
            is StandCommandState.Failed -> if (reshowingItemId != null) {
                reshowingItemId = null
                service.resetStandVisibilityState()
                Haptics.error()
                alertText = state.message
            }
            else -> Unit
        }
    }

    /** Selects the reshown item for point-and-place once the layout lists it as unplaced. */
    fun adoptReshown(layout: StandLayout) {
        val awaitingId = reshownAwaitingLayoutId ?: return
        // The name comes from the loaded item data, then the layout entry, then a fallback.
        val name = service.standItem(awaitingId)?.name ?: layout.entry(awaitingId)?.name ?: "Artikel"
        // The selection opens only when the item is in the pool.
        if (layout.unplaced.contains(awaitingId)) {
            reshownAwaitingLayoutId = null
            cardItem = null
            selection = StandLayoutSelection.Pool(awaitingId)
            notice = "«$name» ist wiederhergestellt. Leeres Feld antippen, um ihn dort zu platzieren."
        }
    }

    companion object {
        /**
         * This is the same text as the notice set in openEditor and compared in openPendingEdit.
         */
        const val LOADING_NOTICE = "Artikel wird geladen …"
    }
}
