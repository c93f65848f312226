package ch.dranera.taporder

import android.util.Log
import ch.dranera.taporder.core.jsonOf
import ch.dranera.taporder.core.value
import java.util.UUID
import org.json.JSONObject

internal const val STAND_OFFLINE_MESSAGE = "Verbindung unterbrochen – keine " +
    "Rückmeldung vom Server. Bitte zuerst in der Artikelliste prüfen, ob die " +
    "Änderung schon übernommen wurde, und erst dann erneut versuchen."

/**
 * Markiert alle noch laufenden Stand-Anfragen als fehlgeschlagen, weil ohne Verbindung
 * keine Antwort mehr eintreffen kann.
 */
internal fun LoginWebSocketService.failUnansweredStandRequests() {
    // Only requests still in flight are failed. Idle, loaded or already failed states stay as they
    // are.
    if (standItemsLoadState is StandListLoadState.Loading) {
        standItemsLoadState = StandListLoadState.Failed(
            "Keine Verbindung zum Server. Artikel lassen sich nur mit " +
                "Verbindung speichern – bitte kurz warten und erneut versuchen."
        )
    }
    if (standSaveState.isWorking()) {
        standSaveState = StandCommandState.Failed("STAND_OFFLINE", STAND_OFFLINE_MESSAGE)
    }
    if (standStockState.isWorking()) {
        standStockState = StandCommandState.Failed("STAND_OFFLINE", STAND_OFFLINE_MESSAGE)
    }
    if (standVisibilityState.isWorking()) {
        standVisibilityState = StandCommandState.Failed("STAND_OFFLINE", STAND_OFFLINE_MESSAGE)
    }

    // Ein zuvor geladenes Layout bleibt sichtbar.
    standLayoutGetGeneration = null
    if (standLayoutState is StandListLoadState.Loading) {
        // If a layout was loaded before, the state returns to Loaded so that layout stays visible.
        standLayoutState = if (standLayout == null) {
            StandListLoadState.Failed(
                "Keine Verbindung zum Server. Das Layout lässt sich nur mit Verbindung " +
                    "ändern – bitte kurz warten und erneut versuchen."
            )
        } else {
            StandListLoadState.Loaded
        }
    }

    // Laufender Layout-Befehl: ob er angekommen ist, bleibt offen.
    (standLayoutCommandState as? StandLayoutCommandState.Working)?.let { current ->
        standLayoutCommandState = StandLayoutCommandState.Failed(
            current.action,
            "STAND_OFFLINE",
            "Verbindung unterbrochen – keine Rückmeldung vom Server. Das Layout wird " +
                "nach dem Verbinden neu geladen; bitte dann prüfen und bei Bedarf wiederholen."
        )
    }
}

internal fun LoginWebSocketService.resetStandState() {
    standItems = emptyList()
    standItemsLoadState = StandListLoadState.Idle
    standRoleLabel = null
    standSaveState = StandCommandState.Idle
    standStockState = StandCommandState.Idle
    standVisibilityState = StandCommandState.Idle

    // Layout-Zustand ebenfalls zurücksetzen.
    standLayout = null
    standLayoutState = StandListLoadState.Idle
    standLayoutCommandState = StandLayoutCommandState.Idle
    standLayoutGetGeneration = null
    // The generation counter starts again at 0.
    standLayoutGeneration = 0
    standOutputPoints = emptyList()
}

/**
 * Übernimmt die Kassenpunkte nur, wenn die Antwort `output_points` enthält;
 * fehlt der Schlüssel, bleiben die bisherigen stehen.
 */
private fun LoginWebSocketService.adoptStandOutputPoints(layout: StandLayout, raw: Any?) {
    // A non-object response leaves the output points unchanged.
    val obj = raw as? JSONObject ?: return
    if (!obj.has("output_points")) return
    standOutputPoints = layout.outputPoints
}

internal fun LoginWebSocketService.menuItem(id: Int): MenuItemModel? {
    // Ids of 0 or below never match an item.
    if (id <= 0) return null
    val menu = menuData ?: return null
    for (page in menu.pages) {
        for (item in page.items) {
            if (item.itemId == id) return item
            // Variants are searched inside each item. The first match in page order is returned.
            item.variants.firstOrNull { it.itemId == id }?.let { return it }
        }
    }
    return null
}

internal fun LoginWebSocketService.availableStock(itemId: Int): Int? =
    menuItem(itemId)?.let { CartStockLimit.available(it) }

internal fun LoginWebSocketService.cartLimit(itemId: Int, inCart: Int): CartStockLimit =
    CartStockLimit(available = availableStock(itemId), inCart = inCart.coerceAtLeast(0))

/**
 * Schickt die Warenkorbmengen als `cart_hold`. Liefert false, wenn keine Verbindung
 * besteht oder das Senden scheitert.
 */
internal fun LoginWebSocketService.sendCartHold(items: List<Map<String, Int>>): Boolean {
    // Sending needs a connection, an active user and a socket. If any of these is missing, nothing
    // is sent.
    if (connectionState != LoginWebSocketService.ConnectionState.Connected ||
        activeUser == null || socketTask == null
    ) {
        return false
    }
    // If encoding fails, nothing is sent and the call reports failure.
    val text = encode(jsonOf("type" to "cart_hold", "items" to items)) ?: return false
    val error = sendText(text)
    if (error != null) {
        Log.w("TapOrder", "cart_hold send error: $error")
        return false
    }
    return true
}

internal fun LoginWebSocketService.handleStockChanged(json: JSONObject) {
    val eventId = BonJSON.intVal(value(json, "event_id"))
    val mine = activeUser?.eventId ?: scannedUser?.eventId ?: 0
    // The event is ignored only when both event ids are known and differ. A 0 on either side means
    // unknown, so the event is accepted.
    if (eventId > 0 && mine > 0 && eventId != mine) return
    val entries = StockChangeEntry.parseList(value(json, "items"))
    if (entries.isEmpty()) return
    // Mit Zeitstempel merken, damit sie nach einem Menü-Reload erneut angewendet werden können.
    val now = System.currentTimeMillis()
    for (entry in entries) {
        // Only the newest change per item is kept, together with its time of arrival.
        recentStockChanges[entry.itemId] = entry to now
    }
    applyStockEntries(entries)
}

/**
 * Wendet Bestandswechsel erneut an, die seit dem Absenden der Menü-Anfrage
 * eingetroffen sind und im neuen Menü noch fehlen können.
 */
internal fun LoginWebSocketService.reapplyRecentStockChanges() {
    // With no menu request timestamp, nothing is re-applied.
    val since = menuRequestSentAt ?: return
    val entries = recentStockChanges.values
        .filter { it.second >= since }
        .map { it.first }
    if (entries.isNotEmpty()) applyStockEntries(entries, countRevision = false)
}

/**
 * Merkt sich den Artikel eines Bestandsfehlers (0, wenn keiner bekannt ist) und
 * übernimmt den gemeldeten Restbestand ins Menü.
 */
internal fun LoginWebSocketService.noteInsufficientStock(info: InsufficientStockInfo, itemId: Int) {
    // A negative id is stored as 0, meaning no item is known.
    insufficientStockItemId = itemId.coerceAtLeast(0)
    if (itemId <= 0) return
    val available = info.available.coerceAtLeast(0)
    // A reported remainder of 0 or less is stored as 0 and marks the item as sold out.
    applyStockEntries(listOf(StockChangeEntry(itemId, available, available <= 0)))
}

private fun LoginWebSocketService.applyStockEntries(
    entries: List<StockChangeEntry>,
    countRevision: Boolean = true,
) {
    // If the same itemId appears more than once, the last entry wins.
    val byId = entries.associateBy { it.itemId }
    if (byId.isEmpty()) return
    var menuChanged = false

    menuData?.let { menu ->
        var pagesChanged = false
        val newPages = menu.pages.map { page ->
            var pageChanged = false
            val newItems = page.items.map { item ->
                val top = byId[item.itemId]?.let { applyStock(it, item) } ?: item
                val newVariants = top.variants.map { v ->
                    byId[v.itemId]?.let { applyStock(it, v) } ?: v
                }
                val result = if (newVariants != top.variants) top.copy(variants = newVariants) else top
                // The result is compared with the original item, so pages and the menu are copied
                // only when something really changed.
                if (result != item) pageChanged = true
                result
            }
            if (pageChanged) {
                pagesChanged = true
                page.copy(items = newItems)
            } else {
                page
            }
        }
        if (pagesChanged) {
        menuData = menu.copy(pages = newPages)
        menuChanged = true
        }
    }

    // Auch die Verwaltungsliste spiegeln, damit beide Sichten konsistent bleiben.
    var standChanged = false
    val newStand = standItems.map { item ->
        val e = byId[item.itemId]
        if (e != null && item.stock != e.stock) {
            standChanged = true
            item.withStock(e.stock)
        } else {
            item
        }
    }
    if (standChanged) {
        standItems = newStand
        // Changes to the stand list alone also count as a change, so the revision is bumped for
        // them too.
        menuChanged = true
    }

    // Re-applied entries leave the revision unchanged.
    if (menuChanged && countRevision) stockRevision += 1
}

private fun applyStock(e: StockChangeEntry, item: MenuItemModel): MenuItemModel {
    // Eine manuelle Sperre bleibt nur bestehen, solange der Server den Artikel
    // weiterhin als ausverkauft meldet.
    val effectiveSoldOut = e.soldOut && item.manuallySoldOut
    // stockLeft bei Ausverkauf gleich auf 0 setzen, damit die Anzeige ohne
    // nächsten Menü-Reload nicht den alten Wert zeigt.
    val newStockLeft = when {
        e.soldOut && !effectiveSoldOut && item.stockLeft != null && item.stockLeft > 0 -> 0
        else -> item.stockLeft
    }
    // Verkaufte Stückzahl am Stand aus Bestückung minus gemeldetem Rest ableiten,
    // begrenzt auf 0 bis standStockAdded.
    val newStandSold = if (item.isStandItem && e.stock != null && item.standStockAdded > 0) {
        // For example, 10 stocked with 3 reported gives 7 sold. A report of 12 gives 0 sold, and a
        // negative report counts as 0 left, which gives 10 sold.
        val sold = (item.standStockAdded - e.stock.coerceAtLeast(0)).coerceAtLeast(0)
        minOf(item.standStockAdded, sold)
    } else {
        item.standSold
    }
    return item.copy(
        soldOut = e.soldOut,
        stockLeft = newStockLeft,
        manuallySoldOut = effectiveSoldOut,
        stock = e.stock, // roher Restbestand
        standSold = newStandSold,
    )
}

internal fun LoginWebSocketService.loadStandLayout() {
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) {
        // Offline: ein schon geladenes Layout stehen lassen und zeigen, statt es wegzureissen.
        if (standLayout == null) {
            standLayoutState = StandListLoadState.Failed(
                "Keine Verbindung zum Server. Das Layout lässt sich nur mit Verbindung " +
                    "ändern – bitte kurz warten und erneut versuchen."
            )
        }
        return
    }
    standLayoutState = StandListLoadState.Loading
    // Generation der laufenden Layout-Anfrage merken.
    standLayoutGetGeneration = standLayoutGeneration
    val text = encode(jsonOf("type" to "stand_layout_get")) ?: return
    val error = sendText(text)
    if (error != null) {
        // Nur zurücksetzen, solange die Anfrage noch als ladend gilt.
        if (standLayoutState is StandListLoadState.Loading) {
            standLayoutGetGeneration = null
            standLayoutState = StandListLoadState.Failed("Layout konnte nicht geladen werden.")
        }
        Log.w("LoginWebSocketService", "stand_layout_get send error: $error")
    }
    // Den Artikelkatalog mitladen, wenn er noch nicht geladen ist oder zuletzt fehlschlug.
    if (standItemsLoadState is StandListLoadState.Idle || standItemsLoadState is StandListLoadState.Failed) loadStandItems()
}

internal fun LoginWebSocketService.saveStandPage(
    pageId: Int?, name: String, columns: Int, rows: Int,
    color: String? = null,
    clientRef: String = UUID.randomUUID().toString(),
): Boolean {
    val payload = JSONObject()
    payload.put("type", StandLayoutAction.pageSave.rawValue)
    // The same clientRef goes into the payload and to the command tracking. A new random one is
    // used unless the caller passes one.
    payload.put("client_ref", clientRef)
    payload.put("name", name.trim())
    payload.put("grid_columns", columns)
    payload.put("grid_rows", rows)
    // A page id is sent only when it is positive. Otherwise the key is left out.
    if (pageId != null && pageId > 0) payload.put("page_id", pageId)
    // Farbe nur mitschicken, wenn sie angegeben ist.
    if (color != null) payload.put("color", color.trim())
    return sendStandLayoutCommand(payload, StandLayoutAction.pageSave, clientRef)
}
