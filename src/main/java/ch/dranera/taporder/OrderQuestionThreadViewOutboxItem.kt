/*
 * Renders the outbox entry at the given index as an outbox bubble, and indexes outside items
 * throw.
 */
package ch.dranera.taporder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class OrderQuestionThreadViewOutboxItem(
    private val items: List<OrderThreadOutboxEntry>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        OrderQuestionOutboxBubble(entry = row)
    }
}
