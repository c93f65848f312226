package ch.dranera.taporder

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Adapts an item-keyed span picker to the grid's by-index one. */
class ItemSpanLookup<T>(
    private val spanOf: LazyGridItemSpanScope.(T) -> GridItemSpan,
    private val items: List<T>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The picker runs on the grid's span scope, so it can read maxLineSpan and maxCurrentLineSpan.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        scope.spanOf(items[index])
}
