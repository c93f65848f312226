package ch.dranera.taporder

import androidx.compose.runtime.Composable
import java.util.Date

// Renders the order group at a given index of a kitchen column, with its stats and question thread.
class KitchenColumnItem(
    private val items: List<KitchenOrderGroup>,
    private val stats: Map<Int, KitchenOrderStat>,
    private val threads: Map<Int, OrderQuestionThread>,
    private val now: Date,
    private val servesTogether: (String) -> Boolean,
    private val onAdvance: (KitchenSheetItem) -> Unit,
    private val onAdvanceOrder: (KitchenOrderGroup, String) -> Unit,
    private val onRevert: (KitchenSheetItem) -> Unit,
    private val onLongPress: (KitchenSheetItem) -> Unit
) {
    @Composable
    operator fun invoke(index: Int) {
        // Index must lie within items, or the lookup throws.
        val group = items[index]
        // A missing stats or threads entry for orderId passes as null; every row gets the same
        // now.
        KitchenGroupOrCard(
            group, stats[group.orderId], threads[group.orderId], now,
            servesTogether, onAdvance, onAdvanceOrder, onRevert, onLongPress
        )
    }
}
