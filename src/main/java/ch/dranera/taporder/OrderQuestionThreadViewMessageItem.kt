/*
 * Renders the thread message at the given index as a bubble, so the index must lie within items.
 */
package ch.dranera.taporder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class OrderQuestionThreadViewMessageItem(
    private val items: List<OrderQuestionMessage>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        OrderQuestionBubble(message = row)
    }
}
