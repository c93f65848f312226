/*
 * Draws one message-list row as a grouped chat-partner row that opens that partner's sheet when
 * tapped.
 */
package ch.dranera.taporder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

internal class MessagesViewItemContent(
    private val items: List<Any>,
    private val chatPartners: List<ChatPartnerModel>,
    private val openedSheet: MutableState<ChatSheet?>,
    private val loginWebSocketService: LoginWebSocketService,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a ChatPartnerModel, or this cast throws a ClassCastException.
        val row = items[index] as ChatPartnerModel
        // Grouping counts chatPartners rather than items, and remember(row) keeps one click action
        // until the row changes.
        InsetGroupedRow(index = index, count = chatPartners.size, onClick = remember(row) { ChatPartnerSheetAction(row, openedSheet) }, dividerInset = 16.dp + 22.dp + 12.dp, content = ChatPartnerRowContent(row, loginWebSocketService))
    }
}
