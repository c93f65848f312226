/*
 * Draws one chat-room row in a lazy list; tapping it writes ChatSheet.Room with the room's id into
 * the shared sheet state, opening that room's sheet.
 */
package ch.dranera.taporder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

private class MessagesRoomItems(
    private val items: List<ChatRoomModel>,
    private val rooms: List<ChatRoomModel>,
    private val openedSheet: MutableState<ChatSheet?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        scope.apply {
            val room = items[index]
            // Remembered per room, so the click lambda is rebuilt only when the room changes.
            val onClick = remember(room) {
                { openedSheet.value = ChatSheet.Room(room.id) }
            }
            InsetGroupedRow(
                index = index,
                count = rooms.size,
                onClick = onClick,
                dividerInset = 16.dp + 22.dp + 12.dp,
            ) {
                RoomRow(room)
            }
        }
    }
}
