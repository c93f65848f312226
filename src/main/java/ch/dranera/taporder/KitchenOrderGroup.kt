package ch.dranera.taporder

/**
 * Order-scoped grouping of kitchen items within a lane.
 *
 * One [KitchenOrderGroup] collects all [KitchenItem] rows from a single `order_id` that
 * fall into the same [PrepStatus] lane. Items within a group are sorted by
 * [KitchenItem.id] ascending so reads are deterministic.
 *
 * Cardinality (single vs grouped) is inferred from [items] size.
 */
data class KitchenOrderGroup(
    val id: ID,
    /** First item by [KitchenItem.id] ascending. */
    val head: KitchenItem,
    /** All items in this group, sorted by `id` ascending. */
    val items: List<KitchenItem>
) {
    /** Stable identifier scoped by lane and order. */
    data class ID(
        val status: PrepStatus,
        val orderId: Int
    )

    val status: PrepStatus get() = id.status
    val orderId: Int get() = id.orderId
    val count: Int get() = items.size
    val isSingle: Boolean get() = items.size == 1

    companion object {
        /**
         * Group [items] by `order_id` into groups for the [status] lane and order each
         * group's rows by `id` ascending. Groups are returned in the order they
         * first appear in [items].
         */
        fun groups(items: List<KitchenItem>, status: PrepStatus): List<KitchenOrderGroup> {
            // HashMap iteration order is unspecified, so this list keeps each order_id in
            // first-seen order. For example, order ids 7, 3, 7 yield group 7 (two items), then
            // group 3.
            val order = mutableListOf<Int>()
            val byOrder = HashMap<Int, MutableList<KitchenItem>>(items.size)
            for (item in items) {
                val bucket = byOrder[item.orderId]
                if (bucket == null) {
                    order.add(item.orderId)
                    byOrder[item.orderId] = mutableListOf(item)
                } else {
                    bucket.add(item)
                }
            }
            // Every id in order has a bucket with at least one item, so no group is dropped here.
            // Empty input gives an empty list.
            return order.mapNotNull { orderId ->
                val opened = byOrder[orderId] ?: return@mapNotNull null
                // sortedBy is stable, so items with equal ids keep their input order.
                val sorted = opened.sortedBy { it.id }
                val head = sorted.firstOrNull() ?: return@mapNotNull null
                KitchenOrderGroup(
                    id = ID(status = status, orderId = orderId),
                    head = head,
                    items = sorted
                )
            }
        }
    }
}
