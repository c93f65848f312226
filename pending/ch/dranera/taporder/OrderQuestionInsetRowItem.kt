/*
 * Draws the thread at list index i as an inset grouped row, with openRowCount as the group's last
 * index and a tap that toggles the shared open-thread state.
 */
package ch.dranera.taporder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

private class OrderQuestionInsetRowItem(
    private val items: List<Any?>,
    private val openRowCount: Int,
    private val openThread: MutableState<OrderQuestionThread?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The cast throws unless the item at i is an OrderQuestionThread.
        val thread = items[i] as OrderQuestionThread
        InsetGroupedRow(
            index = i,
            lastIndex = openRowCount,
            onClick = remember(thread) { ThreadToggleAction(thread = thread, openThread = openThread) },
            separatorStart = 16.dp + 28.dp + 10.dp,
            content = ThreadRowContent(thread = thread),
        )
    }
}
