/*
 * Composable row content that draws the given chat room through RoomRow.
 */
package ch.dranera.taporder

import androidx.compose.runtime.Composable

private class MessagesSearchResultsListRoomRow(
    private val r: ChatRoomModel,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        RoomRow(r)
    }
}
