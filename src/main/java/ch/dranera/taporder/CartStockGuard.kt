/*
 * Keeps open cart lines (those without an orderItemId) within stock. Quantities are summed per
 * item id and set against an availability in a CartStockLimit, taken either from the service or,
 * in the ForMe functions, from the StockHoldStore for this user. demote and clamp shorten matching
 * open lines from the end of the list, drop those left at zero and return new lists. banners flags
 * the same overbooking without changing anything.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.Haptics
import java.util.UUID

// ── Warenkorb: Begrenzung durch Bestand/Reservierung ─────────────────────

object CartStockGuard {
    /** Summe der Menge dieser Artikel-ID im Warenkorb (ohne bestellte und ohne ausgeschlossene Zeile) */
    fun quantity(itemId: Int, cart: List<CartLine>, excluding: UUID? = null): Int =
        cart.filter { it.orderItemId == null && it.item.itemId == itemId && it.id != excluding }
            .sumOf { maxOf(0, it.quantity) }

    /**
     * The service does the comparison against the open quantity, and excluding leaves one line out
     * of that sum.
     */
    fun limit(itemId: Int, cart: List<CartLine>, service: LoginWebSocketService, excluding: UUID? = null): CartStockLimit =
        service.cartLimit(itemId, quantity(itemId, cart, excluding))

    /** Limit unter Berücksichtigung der eigenen Reservierung. */
    fun limitForMe(itemId: Int, cart: List<CartLine>, service: LoginWebSocketService, excluding: UUID? = null): CartStockLimit =
        CartStockLimit(StockHoldStore.shared.availableForMe(itemId, service.availableStock(itemId)), quantity(itemId, cart, excluding))

    /** Snapshot der Menge pro Artikel mit auto-getracktem Bestand. */
    fun holdQuantities(cart: List<CartLine>, service: LoginWebSocketService): Map<Int, Int> {
        // Only items whose menu entry has a non-null stock are collected, and ordered or
        // non-positive lines are skipped; open lines of item 7 with 2 and 3 give 7 → 5.
        val out = HashMap<Int, Int>()
        for (line in cart) {
            if (line.orderItemId != null || line.quantity <= 0) continue
            if (service.menuItem(line.item.itemId)?.stock == null) continue
            out[line.item.itemId] = (out[line.item.itemId] ?: 0) + line.quantity
        }
        return out
    }

    /**
     * reduced maps each item that had to be shortened to the quantity it was capped at; items
     * already within their allowance are absent.
     */
    data class DemoteResult(val cart: List<CartLine>, val reduced: Map<Int, Int>)

    /** Kürzt die offenen Zeilen pro Artikel auf die erlaubte Menge (von hinten nach vorne). */
    fun demote(cart: List<CartLine>, allowed: Map<Int, Int>): DemoteResult {
        var next = cart.toMutableList()
        val reduced = HashMap<Int, Int>()
        for ((itemId, myHeld) in allowed) {
            val clamped = maxOf(0, myHeld)
            var excess = quantity(itemId, next) - clamped
            if (excess <= 0) continue
            // Walking from the end shortens the lines nearest the end first: quantities 2 then 3
            // with allowed 4 give excess 1, so only the later line drops to 2.
            val indices = next.indices.reversed()
            for (i in indices) {
                if (excess <= 0) break
                val line = next[i]
                if (line.orderItemId != null || line.item.itemId != itemId) continue
                val take = minOf(excess, line.quantity)
                next[i] = line.copy(quantity = line.quantity - take)
                excess -= take
            }
            reduced[itemId] = clamped
        }
        /**
         * Emptied lines are dropped only when something was cut; otherwise the caller gets back
         * the very list it passed in.
         */
        if (reduced.isNotEmpty()) next = next.filterNot { it.orderItemId == null && it.quantity <= 0 }.toMutableList()
        return DemoteResult(if (reduced.isNotEmpty()) next else cart, reduced)
    }

    /**
     * With unlimited stock canAdd always holds; otherwise a warning haptic plays before refusing.
     */
    fun canAddOne(itemId: Int, cart: List<CartLine>, service: LoginWebSocketService): Boolean {
        if (limitForMe(itemId, cart, service).canAdd(1)) return true
        Haptics.warning()
        return false
    }

    /** Ob der Artikel (bzw. alle nicht ausverkauften Varianten) am Limit ist. */
    fun isAtLimit(item: MenuItemModel, cart: List<CartLine>, service: LoginWebSocketService): Boolean {
        // A variant item counts as at limit only if every variant still on sale is; when all are
        // sold out it reports false.
        if (item.hasVariants) {
            val variants = item.variants.filterNot { it.isSoldOut }
            if (variants.isEmpty()) return false
            return variants.all { isAtLimit(it, cart, service) }
        }
        if (item.isSoldOut) return false
        val limit = limitForMe(item.itemId, cart, service)
        // Once the item is in the cart, the limit is reached when fewer than one unit remains.
        if (limit.inCart > 0) return !limit.canAdd(1)
        // Nicht im Korb: nur gesperrt, wenn andere Bestand reserviert halten.
        return StockHoldStore.shared.heldByOthers(item.itemId) > 0 && !limit.canAdd(1)
    }

    /** Höchstmenge für eine Zeile; null = unbegrenzt oder bereits bestellt. */
    fun maxQuantity(line: CartLine, cart: List<CartLine>, service: LoginWebSocketService): Int? {
        if (line.orderItemId != null) return null
        // The line's own id is excluded, so the result is stock minus other open lines: stock 5
        // with 2 elsewhere allows this line up to 3.
        return limitForMe(line.item.itemId, cart, service, line.id).remaining
    }

    // ── Hinweisbanner ────────────────────────────────────────────────────

    private fun bannerModel(itemId: Int, title: String, hint: String) = CartHintBannerModel(
        CartHintBannerKind.Stock,
        "$title: $hint – beim Bezahlen wird die Menge gekürzt.",
        "cartlimit:$itemId",
    )

    /**
     * One banner per item id, titled after its first open line and keyed cartlimit:<id>; it uses
     * the service limit, and only items with inCart above available produce one.
     */
    fun banners(cart: List<CartLine>, service: LoginWebSocketService): List<CartHintBannerModel> {
        val seen = HashSet<Int>()
        val out = ArrayList<CartHintBannerModel>()
        for (line in cart) {
            if (line.orderItemId != null) continue
            if (!seen.add(line.item.itemId)) continue
            val itemId = line.item.itemId
            val limit = limit(itemId, cart, service)
            if (!limit.isOverbooked) continue
            val hint = limit.hint ?: continue
            out.add(bannerModel(itemId, line.displayTitle, hint))
        }
        return out
    }

    data class ClampResult(val cart: List<CartLine>, val note: String)

    /**
     * Returns null when nothing is overbooked. Limits come from the untouched cart while cuts go
     * to next; excess is inCart minus clampedQuantity, so stock 3 with 5 in cart cuts 2.
     */
    fun clamp(cart: List<CartLine>, service: LoginWebSocketService): ClampResult? {
        var next = cart.toMutableList()
        val notes = ArrayList<String>()
        val seen = HashSet<Int>()
        for (line in cart) {
            if (line.orderItemId != null) continue
            if (!seen.add(line.item.itemId)) continue
            val itemId = line.item.itemId
            val limit = limit(itemId, cart, service)
            if (!limit.isOverbooked) continue
            var excess = limit.inCart - limit.clampedQuantity
            val indices = next.indices.reversed()
            for (i in indices) {
                if (excess <= 0) break
                val item = next[i]
                if (item.orderItemId != null || item.item.itemId != itemId) continue
                val take = minOf(excess, item.quantity)
                next[i] = item.copy(quantity = item.quantity - take)
                excess -= take
            }
            val title = line.displayTitle
            // A clamped quantity of zero means every open line of the item is removed.
            notes.add(
                if (limit.clampedQuantity <= 0) "$title ist ausverkauft und wurde entfernt."
                else "$title: nur noch ${limit.clampedQuantity} verfügbar – Menge gekürzt.",
            )
        }
        if (notes.isEmpty()) return null
        /**
         * Lines cut to zero are removed, and the notes, one per shortened item, are joined by line
         * breaks.
         */
        next = next.filterNot { it.orderItemId == null && it.quantity <= 0 }.toMutableList()
        return ClampResult(next, notes.joinToString("\n"))
    }
}
