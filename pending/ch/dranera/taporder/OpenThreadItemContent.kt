/*
 * Draws one open question thread as a row of an inset grouped list, passing its index and a group
 * size to InsetGroupedRow and opening the thread through onOpenThread when clicked.
 */
package ch.dranera.taporder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

class OpenThreadItemContent(
    private val items: List<OrderQuestionThread>,
    private val result: MessagesSearchResult,
    private val onOpenThread: (OrderQuestionThread) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val thread = items[index]

        val perimeter = result.openThreads.size

        // Rebuilt only when the callback or the thread changes.
        val onClick = remember(onOpenThread, thread) {
            OpenThreadClick(onOpenThread, thread)
        }

        // The leading inset adds up to 54 dp.
        InsetGroupedRow(
            index = index,
            perimeter = perimeter,
            onClick = onClick,
            leadingContentInsetDp = 16.dp + 28.dp + 10.dp,
            content = {
                OpenThreadRowContent(thread = thread)
            }
        )
    }
}
