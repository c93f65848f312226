/*
 * Click callback that passes the chat room's id to onOpenRoom.
 */
package ch.dranera.taporder

private class MessagesSearchResultsListRoomClick(
    private val onOpenRoom: (Int) -> Unit,
    private val r: ChatRoomModel,
) : () -> Unit {
    override fun invoke() = onOpenRoom(r.id)
}
