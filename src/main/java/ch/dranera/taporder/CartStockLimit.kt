package ch.dranera.taporder

data class CartStockLimit(
    /** null = unbegrenzt (kein Bestand / unbekannt). */
    val available: Int?,
    val inCart: Int,
) {
    /**
     * Negative cart quantities count as 0 and the result never goes below 0. Example: available 3,
     * inCart 5 gives 0.
     */
    val remaining: Int? get() = available?.let { maxOf(0, it - maxOf(0, inCart)) }

    fun canAdd(count: Int = 1): Boolean {
        // Unlimited stock always allows adding.
        val remaining = remaining ?: return true
        return count <= remaining
    }

    /** Menge im Korb überschreitet das Lager (→ Hinweis + automatische Kürzung beim Bezahlen). */
    val isOverbooked: Boolean get() {
        val available = available ?: return false
        return inCart > available
    }

    val clampedQuantity: Int get() {
        val available = available ?: return maxOf(0, inCart)
        return minOf(maxOf(0, inCart), available)
    }

    val hint: String? get() {
        val available = available ?: return null
        // Also shown when exactly at the limit, not only when over it.
        if (inCart < available) return null
        return text(available)
    }

    companion object {
        fun text(available: Int): String =
            if (available <= 0) "Ausverkauft" else "Nur noch $available verfügbar"

        /** Bestand aus dem MenuItem; 0 bei ausverkauft, null = unbegrenzt. */
        fun available(item: MenuItemModel): Int? {
            // Sold out wins even if a positive stock value is set.
            if (item.isSoldOut) return 0
            return item.stock?.let { maxOf(0, it) }
        }
    }
}
