package ch.dranera.taporder

import androidx.compose.runtime.MutableState

// Per-row Recall button: marks the item as recalled, then hands it to onRecall.
class DeliveredOrderRecallAction(
    private val item: KitchenItem,
    private val onRecall: (KitchenItem) -> Unit,
    private val recalledIdsState: MutableState<Set<Int>>
) : () -> Unit {
    override fun invoke() {
        val itemsNow = recalledIdsState.value
        // The id is added before onRecall runs; an already present id leaves the set unchanged.
        recalledIdsState.value = itemsNow + item.id
        onRecall(item)
    }
}
