/*
 * Draws the archived thread at list index i as an inset grouped row, and a tap runs a toggle
 * action on the shared open-thread state.
 */
package ch.dranera.taporder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

private class ArchivedOrderQuestionRowItem(
    private val items: List<Any?>,
    private val archivedThreads: List<*>,
    private val openThread: MutableState<OrderQuestionThread?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The cast throws unless the item at i is an OrderQuestionThread, so only indices of
        // thread items may be passed.
        val thread = items[i] as OrderQuestionThread
        // The action is remembered per thread, so recompositions reuse it until the thread
        // changes.
        InsetGroupedRow(
            index = i,
            lastIndex = archivedThreads.size,
            onClick = remember(thread) { ArchivedThreadToggleAction(thread = thread, openThread = openThread) },
            separatorStart = 16.dp + 28.dp + 10.dp,
            content = ArchivedThreadRowContent(thread = thread),
        )
    }
}
