package ch.dranera.taporder

/**
 * Tally of kitchen items: total, ready, per-status counts and pickup flag.
 */
data class KitchenOrderStat(
    var total: Int = 0,
    var ready: Int = 0,
    var byStatus: MutableMap<PrepStatus, Int> = mutableMapOf(),
    var isPickup: Boolean = false
) {
    /** Items currently sitting in [status] (0 when none). */
    fun count(status: PrepStatus): Int = byStatus[status] ?: 0
}
