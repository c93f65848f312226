/*
 * Turns server orders into kitchen card items and derives what the kitchen screens show from them:
 * per-item notes, age ordering, grouping by prep status, per-order counters, pickup-number
 * snapshots, ready-display orders, colours, labels and timer text. allItems (unserved) and
 * deliveredItems (served) build the KitchenItem list from ServerOrderModel, and items,
 * itemsByStatus, orderStats and readyDisplayOrders then work on that list. Note matching runs
 * through nameCandidates and normalisiert, so "Name: detail" lines in an order note can be
 * assigned to a single item. The only state is two precompiled regexes, and cancelled orders are
 * skipped by each function that walks orders.
 */
package ch.dranera.taporder

import androidx.compose.ui.graphics.Color
import ch.dranera.taporder.core.LOCALE_DE_CH
import ch.dranera.taporder.core.systemBlue
import ch.dranera.taporder.core.systemGray
import ch.dranera.taporder.core.systemGreen
import ch.dranera.taporder.core.systemOrange
import java.text.Normalizer
import java.util.Date
import java.util.Locale
import kotlin.math.max

object KitchenView {

    /** Notiz eines Artikels: explizite Position-Notiz, sonst der Anteil der
     *  Bestell-Notiz, der für genau diesen Artikel erfasst wurde. Zeilen
     *  "Artikelname: Detail" anderer Artikel der Bestellung fallen weg,
     *  Freitext ohne Zuordnung bleibt erhalten. */
    fun itemNote(item: ServerOrderItem, order: ServerOrderModel): String? {
        (item.itemNotes?.trim())?.takeIf { it.isNotEmpty() }?.let { return it }
        // Reached only when the item has no non-blank note of its own; a missing or blank order
        // note then yields null.
        val text = order.notes?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val eigene = nameCandidates(item).map(::normalisiert).toSet()
        // fremde also contains this item's own names, so the eigene check in the when below must
        // come first.
        val fremde = order.items.flatMap { nameCandidates(it) }.map(::normalisiert).toSet()
        val zeilen = text.split("\n").map { it.trim() }.filter { it.isNotEmpty() }
            .mapNotNull { zeile ->
                val idx = zeile.indexOf(": ")
                // Only the first ": " splits a line, so "Pizza: Sauce: extra" has the prefix
                // "Pizza" and the detail "Sauce: extra".
                if (idx < 0) return@mapNotNull zeile // Freitext ohne Artikel-Zuordnung
                val prefix = normalisiert(zeile.substring(0, idx))
                val detail = zeile.substring(idx + 2).trim()
                when {
                    // Example: for item Pizza, the order note "Pizza: ohne Oliven\nBier:
                    // kalt\nBitte schnell" becomes "ohne Oliven\nBitte schnell"; a line "Pizza: "
                    // with an empty detail is dropped.
                    prefix in eigene -> detail.ifEmpty { null }
                    prefix in fremde -> null
                    else -> zeile
                }
            }
        // Null when every line was removed, for example when the note held only lines for other
        // items.
        return zeilen.joinToString("\n").trim().ifEmpty { null }
    }

    /** Mögliche Namen eines Artikels in Notizen — auch der "<Haupt> – <Variante>"-
     *  Join. Schreibweisen mit " - " statt " – " treffen über [normalisiert] ebenfalls. */
    fun nameCandidates(item: ServerOrderItem): List<String> {
        // Example: itemName "Classic", variant "Gross", parent "Burger" gives [Classic, Gross,
        // Burger, "Burger – Gross", "Burger – Classic"]; without a parent, only the name and the
        // variant remain.
        val result = mutableListOf(item.itemName)
        val variant = item.variantLabel
        if (!variant.isNullOrEmpty()) result.add(variant)
        val parent = item.parentName
        if (!parent.isNullOrEmpty()) {
            result.add(parent)
            if (!variant.isNullOrEmpty()) result.add("$parent – $variant")
            result.add("$parent – ${item.itemName}")
        }
        // Drops an empty itemName. Duplicates can stay, and callers collapse them into sets.
        return result.filter { it.isNotEmpty() }
    }

    /**
     * After NFD decomposition, accents are separate nonspacing marks, so removing them turns "í"
     * into "i".
     */
    private val kombinierendeZeichen = Regex("\\p{Mn}+")

    /**
     * Covers Unicode separators such as a no-break space as well as ordinary whitespace.
     */
    private val leerraum = Regex("[\\s\\p{Z}]+")

    /** Bindestrich-Varianten vereinheitlichen, entakzentuieren, kleinbuchstaben,
     *  Mehrfach-Leerzeichen zusammenziehen — so treffen Name/Variante in Notizen
     *  auch bei „Sangría" ↔ „Sangria". */
    fun normalisiert(text: String): String {
        // En and em dashes become hyphens first, so "Burger – Gross" and "Burger - Gross"
        // normalise to the same text.
        val mitBindestrich = text.replace("–", "-").replace("—", "-")
        val ohneAkzente = Normalizer.normalize(mitBindestrich, Normalizer.Form.NFD)
            .replace(kombinierendeZeichen, "")
        // Splitting, dropping empty parts and joining with one space collapses runs and trims the
        // ends; "  Sangría –  Rot" becomes "sangria - rot".
        return leerraum.split(ohneAkzente.lowercase(LOCALE_DE_CH))
            .filter { it.isNotEmpty() }
            .joinToString(" ")
    }

    fun allItems(orders: List<ServerOrderModel>): List<KitchenItem> {
        val result = mutableListOf<KitchenItem>()
        for (order in orders) {
            // Stornierte Bestellungen werden nicht in der Küche angezeigt.
            if (order.isCancelled) continue
            // An order counts as paid if its status is "paid" in any letter case or if a paid time
            // is set.
            val paid = order.status.lowercase() == "paid" || order.paidAt != null
            // Served items are left out here and are built only by deliveredItems.
            for (item in order.items.filter { it.prepStatus != PrepStatus.served }) {
                result.add(
                    KitchenItem(
                        id = item.id,
                        orderId = order.id,
                        orderNumber = order.id,
                        tableLabel = tableLabel(order.tableId),
                        itemName = item.itemName,
                        parentName = item.parentName,
                        sector = order.sector,
                        quantity = item.quantity,
                        prepStatus = item.prepStatus,
                        isPaid = paid,
                        notes = itemNote(item, order),
                        minAge16 = item.minAge16,
                        minAge18 = item.minAge18,
                        isVegan = item.isVegan,
                        isVegetarian = item.isVegetarian,
                        createdAt = order.createdAt,
                        statusSince = statusSince(item, order.createdAt),
                        baseSeconds = baseSeconds(item),
                        eventId = order.eventId,
                        employeeName = order.employeeName,
                        employeeId = order.employeeId,
                        employeeAccount = order.employeeAccount,
                        isGuest = order.isGuest,
                        unitPrice = item.itemPrice,
                        paymentMethod = order.paymentMethod,
                        bons = order.bons,
                        bonAmount = order.bonAmount,
                        depositLabel = item.depositOutputLabel
                    )
                )
            }
        }
        return result
    }

    /**
     * Keeps one status and sorts oldest first using aelter.
     */
    fun items(all: List<KitchenItem>, status: PrepStatus): List<KitchenItem> =
        all.filter { it.prepStatus == status }.sortedWith(aelterComparator)

    /**
     * Gives 0 only when createdAt, orderId and item id are all equal, so the order stays stable
     * and deterministic across refreshes.
     */
    private val aelterComparator = Comparator<KitchenItem> { a, b ->
        when {
            aelter(a, b) -> -1
            aelter(b, a) -> 1
            else -> 0
        }
    }

    fun aelter(a: KitchenItem, b: KitchenItem): Boolean {
        // A missing createdAt maps to Long.MAX_VALUE, so such items sort after all timed ones.
        // Ties fall back to the lower orderId, then the lower item id.
        val at = a.createdAt?.time ?: Long.MAX_VALUE
        val bt = b.createdAt?.time ?: Long.MAX_VALUE
        if (at != bt) return at < bt
        if (a.orderId != b.orderId) return a.orderId < b.orderId
        return a.id < b.id
    }

    fun itemsByStatus(all: List<KitchenItem>): Map<PrepStatus, List<KitchenItem>> {
        // A linked map keeps statuses in the order they first appear in the input, not in enum
        // order. Statuses with no items get no key.
        val grouped = linkedMapOf<PrepStatus, MutableList<KitchenItem>>()
        for (item in all) {
            if (item.prepStatus == PrepStatus.served) continue
            grouped.getOrPut(item.prepStatus) { mutableListOf() }.add(item)
        }
        return grouped.mapValues { entry -> entry.value.sortedWith(aelterComparator) }
    }

    /**
     * Ausgegebene Positionen: ein [KitchenItem] je served Artikel, jeweils mit seiner
     * Ausgabezeit ([ServerOrderItem.servedAt]) als [KitchenItem.statusSince],
     * **neueste zuerst** sortiert.
     */
    fun deliveredItems(orders: List<ServerOrderModel>): List<KitchenItem> {
        val result = mutableListOf<KitchenItem>()
        for (order in orders) {
            // Stornierte Bestellungen werden nicht in der Küche angezeigt.
            if (order.isCancelled) continue
            // Same paid rule as allItems.
            val paid = order.status.lowercase() == "paid" || order.paidAt != null
            for (item in order.items.filter { it.prepStatus == PrepStatus.served }) {
                result.add(
                    KitchenItem(
                        id = item.id,
                        orderId = order.id,
                        orderNumber = order.id,
                        tableLabel = tableLabel(order.tableId),
                        itemName = item.itemName,
                        parentName = item.parentName,
                        sector = order.sector,
                        quantity = item.quantity,
                        prepStatus = item.prepStatus,
                        isPaid = paid,
                        notes = itemNote(item, order),
                        minAge16 = item.minAge16,
                        minAge18 = item.minAge18,
                        isVegan = item.isVegan,
                        isVegetarian = item.isVegetarian,
                        createdAt = order.createdAt,
                        statusSince = item.servedAt,
                        baseSeconds = 0, // nicht laufend — fest statt tickend
                        eventId = order.eventId,
                        employeeName = order.employeeName,
                        employeeId = order.employeeId,
                        employeeAccount = order.employeeAccount,
                        isGuest = order.isGuest,
                        unitPrice = item.itemPrice,
                        paymentMethod = order.paymentMethod,
                        bons = order.bons,
                        bonAmount = order.bonAmount,
                        depositLabel = item.depositOutputLabel
                    )
                )
            }
        }
        // Newest serve time first; items without servedAt map to Long.MIN_VALUE and end up last.
        return result.sortedByDescending { it.statusSince?.time ?: Long.MIN_VALUE }
    }

    /** Frage-Threads nach Bestell-ID; der erste Thread je Bestellung gewinnt. */
    fun threadsByOrder(threads: List<OrderQuestionThread>): Map<Int, OrderQuestionThread> {
        val result = linkedMapOf<Int, OrderQuestionThread>()
        for (thread in threads) {
            // Only the first thread per orderId is stored, and later ones are ignored; the map
            // keeps first-seen order.
            if (!result.containsKey(thread.orderId)) {
                result[thread.orderId] = thread
            }
        }
        return result
    }

    /** Aufmerksamkeit nur für offene Threads mit ungelesenen Nachrichten. */
    fun threadNeedsAttention(thread: OrderQuestionThread?): Boolean {
        if (thread == null) return false
        // A closed thread never needs attention, whatever its unread count.
        return thread.closedAt == null && thread.unread > 0
    }

    fun emptyColumnText(status: PrepStatus): String = when (status) {
        PrepStatus.open -> "Keine offenen Artikel"
        PrepStatus.preparing -> "Nichts in Zubereitung"
        PrepStatus.ready -> "Nichts fertig"
        PrepStatus.served -> "Nichts ausgegeben"
    }

    /** Die Gruppe wartet, wenn der nächste Schritt die Ausgabe wäre, die Bestellung
     *  gesammelt ausgegeben wird und noch nicht alle Positionen fertig sind. */
    fun isWaitingForItems(
        group: KitchenOrderGroup,
        stat: KitchenOrderStat?,
        servesTogether: (KitchenItem) -> Boolean,
    ): Boolean =
        group.status.next == PrepStatus.served && servesTogether(group.head) &&
            maxOf(0, (stat?.total ?: 1) - (stat?.ready ?: 0)) > 0

    /** Wartende Bestellungen nach hinten — relative Reihenfolge bleibt erhalten. */
    fun waitingGroupsLast(
        groups: List<KitchenOrderGroup>,
        stats: Map<Int, KitchenOrderStat>,
        servesTogether: (KitchenItem) -> Boolean,
    ): List<KitchenOrderGroup> {
        // A group with no stats entry counts as waiting, because isWaitingForItems treats a
        // missing stat as total 1 and ready 0. partition keeps the relative order inside both
        // halves.
        val (waiting, actionable) = groups.partition {
            isWaitingForItems(it, stats[it.orderId], servesTogether)
        }
        // Returns the input list itself when nothing waits.
        if (waiting.isEmpty()) return groups
        return actionable + waiting
    }

    /** Positions-Zähler pro Bestellung über alle übergebenen Items: Summe,
     *  fertige Positionen und Anzahl je Status. */
    fun orderStats(items: List<KitchenItem>): Map<Int, KitchenOrderStat> {
        val result = mutableMapOf<Int, KitchenOrderStat>()
        for (item in items) {
            // Counts only the items passed in, so total covers only the statuses the caller
            // included. isPickup becomes true once any item of the order is a pickup and never
            // resets.
            val s = result.getOrPut(item.orderId) { KitchenOrderStat() }
            s.total += 1
            if (item.prepStatus == PrepStatus.ready) s.ready += 1
            s.byStatus[item.prepStatus] = (s.byStatus[item.prepStatus] ?: 0) + 1
            if (item.isPickup) s.isPickup = true
        }
        return result
    }

    /**
     * Abholnummern nach Stand: Bestellungen mit noch nicht fertigen Positionen gelten
     * als in Zubereitung, solche mit ausschließlich fertigen offenen Positionen als fertig.
     */
    fun pickupStatusSnapshot(orders: List<ServerOrderModel>): PickupStatusSnapshot {
        val preparing = mutableListOf<Int>()
        val readyOnly = mutableListOf<Int>()
        for (order in orders) {
            // Stornierte Bestellungen werden nicht in der Küche angezeigt.
            if (order.isCancelled) continue
            // Orders whose tableId gives no pickup number from PickupNumber.parse are not part of
            // the snapshot.
            val pickupNumber = PickupNumber.parse(order.tableId) ?: continue
            val open = order.items.filter { it.prepStatus != PrepStatus.served }
            // An order whose items are all served appears in neither list.
            if (open.isEmpty()) continue
            // Any open item that is not ready puts the order under preparing; only orders whose
            // open items are all ready count as ready.
            if (open.any { it.prepStatus != PrepStatus.ready }) {
                preparing.add(pickupNumber)
            } else {
                readyOnly.add(pickupNumber)
            }
        }
        // toSet removes repeated pickup numbers, and both lists come out in ascending order.
        return PickupStatusSnapshot(
            preparing = preparing.toSet().sorted(),
            ready = readyOnly.toSet().sorted()
        )
    }

    /**
     * Fertig-Anzeige: Bestellungen mit ihren fertigen Positionen.
     *
     * @param serveOrdersTogether Bestellungen werden gesammelt ausgegeben → eine
     *        Bestellung erscheint erst, wenn alle ihre Positionen fertig sind
     *        (ebenso bei Abholungen).
     */
    fun readyDisplayOrders(all: List<KitchenItem>, serveOrdersTogether: Boolean): List<DisplayOrder> {
        val orderIds = linkedMapOf<Int, DisplayOrder>()
        val lines = mutableMapOf<Int, MutableList<DisplayLine>>()
        // Stats run over all items passed in, not just ready ones, so total includes open and
        // preparing positions of the same order.
        val stats = orderStats(all)
        for (item in items(all, PrepStatus.ready)) {
            // Pickup items (label "Nr. …") always wait for their whole order, regardless of
            // serveOrdersTogether.
            if (item.isPickup || serveOrdersTogether) {
                val s = stats[item.orderId]
                // Example: total 3 and ready 2 skips the item, so the order appears only once all
                // 3 counted positions are ready.
                if (s != null && s.ready < s.total) continue
            }
            // The first ready item of an order creates its DisplayOrder with empty items, and the
            // lines are attached by copy at the end. Display order follows the oldest-first sort
            // from items.
            if (orderIds[item.orderId] == null) {
                orderIds[item.orderId] = DisplayOrder(
                    id = item.orderId, orderNumber = item.orderNumber,
                    table = item.tableLabel, sector = item.sector,
                    employeeName = item.employeeName, items = emptyList(), paid = item.isPaid
                )
                lines[item.orderId] = mutableListOf()
            }
            // Parent and name are joined with a plain space, e.g. "Burger Classic", unlike the
            // dash join in nameCandidates.
            val label = item.parentName?.let { "$it ${item.itemName}" } ?: item.itemName
            lines[item.orderId]?.add(DisplayLine(label, item.quantity, item.depositLabel))
        }
        return orderIds.entries.map { (id, order) -> order.copy(items = lines[id]?.toList() ?: emptyList()) }
    }

    fun color(status: PrepStatus): Color = when (status) {
        PrepStatus.open -> Color.systemBlue
        PrepStatus.preparing -> Color.systemOrange
        PrepStatus.ready -> Color.systemGreen
        PrepStatus.served -> Color.systemGray
    }

    fun advanceLabel(status: PrepStatus): String = when (status) {
        PrepStatus.open -> "Offen"
        PrepStatus.preparing -> "Zubereiten"
        PrepStatus.ready -> "Fertig"
        PrepStatus.served -> "Ausgeben"
    }

    fun advanceButtonColor(status: PrepStatus): Color = when (status) {
        // Fixed colours for preparing, ready and served; open falls through to color(open).
        PrepStatus.preparing -> Color(0.18f, 0.50f, 0.80f)
        PrepStatus.ready -> Color(0.13f, 0.68f, 0.31f)
        PrepStatus.served -> Color(0.40f, 0.40f, 0.44f)
        else -> color(status)
    }

    // Label-Akzent
    // 0 = violett (U16/U18), 1 = Orange (Sonderwunsch), 2 = Grün (vegan/vegetarisch),
    // 3 = Grau (ohne Kennzeichnung).

    fun accentRank(item: KitchenItem): Int = when {
        // Lower rank means higher priority: an age limit wins over a special request, which wins
        // over vegan or vegetarian.
        item.minAge16 || item.minAge18 -> 0
        hasSpecialRequest(item) -> 1
        item.isVegan || item.isVegetarian -> 2
        else -> 3
    }

    fun accentColor(rank: Int): Color = when (rank) {
        0 -> Color(0.53f, 0.27f, 0.78f)
        1 -> Color(0.93f, 0.49f, 0.13f)
        2 -> Color(0.13f, 0.68f, 0.31f)
        else -> Color(0.33f, 0.33f, 0.33f)
    }

    fun cardAccentColor(item: KitchenItem): Color = accentColor(accentRank(item))

    /**
     * A group takes the lowest rank among its items; an empty group falls back to 3, grey.
     */
    fun groupAccentColor(group: KitchenOrderGroup): Color =
        accentColor(group.items.minOfOrNull { accentRank(it) } ?: 3)

    /**
     * Any non-blank note counts as a special request, including one kept as free text by itemNote.
     */
    fun hasSpecialRequest(item: KitchenItem): Boolean =
        !item.notes?.trim().isNullOrEmpty()

    /** Positions-Notizen unverändert, sonst ohne „Artikelname: "-Präfixe. */
    fun displayNotes(raw: String, perItem: Boolean): String =
        if (perItem) raw else cleanedNotes(raw)

    /** „Mantel: bitte an die Theke bringen" → „bitte an die Theke bringen". */
    fun cleanedNotes(raw: String): String =
        raw.split("\n").map { line ->
            val idx = line.indexOf(": ")
            // Cuts everything up to the first ": " on each line, without checking whether the
            // prefix is an item name; lines that become empty are dropped.
            if (idx >= 0) line.substring(idx + 2) else line
        }.filter { it.isNotEmpty() }.joinToString("\n")

    /** Label-Drawables in der Reihenfolge vegan/vegetarisch → 16 → 18. */
    fun labelLogoNames(item: KitchenItem): List<String> = buildList {
        // Vegan and vegetarian are exclusive here, and vegan wins when both are set.
        if (item.isVegan) add("label_vegan") else if (item.isVegetarian) add("label_vegetarian")
        if (item.minAge16) add("label_min16")
        if (item.minAge18) add("label_min18")
    }

    /**
     * Null name parts are skipped, and the text is lowercased with the default locale.
     */
    fun searchableItemText(item: KitchenItem): String =
        listOf(item.itemName, item.parentName, item.notes).filterNotNull()
            .joinToString(" ").lowercase()

    fun elapsedLabel(since: Date?, base: Int, now: Date): String {
        // Without since, only base counts. A since in the future is clamped to 0 so the timer
        // never goes negative.
        val dynamic = if (since != null) max(0, ((now.time - since.time) / 1000).toInt()) else 0
        val secs = base + dynamic
        val h = secs / 3600
        val m = (secs % 3600) / 60
        val s = secs % 60
        // Example: base 90 with since 4000 s ago gives 4090 s, shown as "1:08:10"; 125 s gives
        // "2:05". Locale.US keeps the digits ASCII.
        return if (h > 0) "%d:%02d:%02d".format(Locale.US, h, m, s) else "%d:%02d".format(Locale.US, m, s)
    }

    /** Beginn der aktuellen Phase laut Server; [orderCreatedAt] wird nicht ausgewertet. */
    fun statusSince(item: ServerOrderItem, orderCreatedAt: Date?): Date? =
        item.phaseAnchor

    /** Server-gemessene Phasen-Dauer als Startwert; ausgegebene Artikel starten bei 0. */
    fun baseSeconds(item: ServerOrderItem): Int =
        if (item.prepStatus != PrepStatus.served) item.phaseSeconds else 0

    fun tableLabel(tableId: String?): String? {
        if (tableId.isNullOrEmpty()) return null
        // A pickup label takes precedence. After that, "9999" means the counter, and other ids
        // become "Tisch …".
        PickupNumber.label(tableId)?.let { return it }
        tableId.takeIf { it == "9999" }?.let { return "Theke" }
        val parts = tableId.split("|").filter { it.isNotEmpty() }
        // For ids with more than one non-empty "|" segment, only the last is shown, e.g. "A|12"
        // gives "Tisch 12".
        val display = if (parts.size > 1) parts.lastOrNull() ?: "" else tableId
        return "Tisch $display"
    }

    /** Sektion mit Tisch/Bestell-Nummer in einer Zeile. */
    fun tableWithSector(sector: String?, table: String): String =
        sector?.trim()?.takeIf { it.isNotEmpty() }?.let { "$it · $table" } ?: table
}
