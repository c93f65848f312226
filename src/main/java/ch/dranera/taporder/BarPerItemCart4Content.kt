/*
 * Draws one lazy-list row for a cart line only while part of its unpaid quantity is still
 * unselected.
 */
package ch.dranera.taporder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Aktive Zeilen: offene Restmenge abzüglich der ausgewählten Menge. */
@Composable
internal fun LazyItemScope.barPerItemCart4Content(items: List<CartLine>, state: BarMainViewState, it: Int) {
    val line = items[it]
    val paid = state.paidLineQty[line.id] ?: 0
    // Clamped at zero when paid exceeds quantity; e.g. quantity 3, paid 1, selected 2 gives active
    // 0, so no row appears.
    val open = (line.quantity - paid).coerceAtLeast(0)
    val mark = state.selectQty[line.id] ?: 0
    val active = open - mark
    if (active > 0) barOpenRow(state, line, active, open, mark)
}
