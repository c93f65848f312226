/*
 * Renders the chat message at a lazy-list index as a ChatBubble, so the index must lie within
 * items.
 */
package ch.dranera.taporder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class DirectChatViewItemContent(
    private val items: List<ChatMessageModel>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        ChatBubble(items[index])
    }
}
