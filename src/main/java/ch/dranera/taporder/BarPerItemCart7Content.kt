/*
 * Draws a selected row only for cart lines whose selected quantity is positive, passing their
 * unpaid quantity along.
 */
package ch.dranera.taporder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Ausgewählte Zeilen (ausgewählte Menge > 0). */
@Composable
internal fun LazyItemScope.barPerItemCart7Content(items: List<CartLine>, state: BarMainViewState, it: Int) {
    val line = items[it]
    val mark = state.selectQty[line.id] ?: 0
    if (mark > 0) {
        val paid = state.paidLineQty[line.id] ?: 0
        // Paid beyond quantity is clamped to zero, so open never goes negative.
        val open = (line.quantity - paid).coerceAtLeast(0)
        barSelectedRow(state, line, mark, open)
    }
}
