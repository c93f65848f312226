/*
 * Draws one row of a lazy list of message search results: it takes the room at the given index,
 * wraps onOpenRoom in a remembered SearchOpenRoomAction, and shows SearchRoomContent inside an
 * InsetGroupedRow.
 */
package ch.dranera.taporder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

private class MessagesSearchResultRow(
    private val items: List<ChatRoomModel>,
    private val result: MessagesSearchResult,
    private val onOpenRoom: (ChatRoomModel) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        scope.apply {
            val room = items[index]
            // Keyed on both callback and room, so the click action is rebuilt only when either
            // changes.
            val onClick = remember(onOpenRoom, room) { SearchOpenRoomAction(onOpenRoom, room) }
            InsetGroupedRow(
                index = index,
                lastIndex = result.rooms.size,
                onClick = onClick,
                trailingReserve = 16.dp + 22.dp + 12.dp,
            ) {
                SearchRoomContent(room)
            }
        }
    }
}
