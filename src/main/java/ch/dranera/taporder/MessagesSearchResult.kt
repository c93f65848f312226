/*
 * Holds a messages search result as five separate result lists.
 */
package ch.dranera.taporder

data class MessagesSearchResult(
    val rooms: List<ChatRoomModel>,
    val members: List<ShiftMember>,
    val partners: List<ChatPartnerModel>,
    val openThreads: List<OrderQuestionThread>,
    val archivedThreads: List<OrderQuestionThread>,
) {
    /**
     * True only when all five lists are empty, so one hit in any group makes the result non-empty.
     */
    fun isEmpty() = rooms.isEmpty() && members.isEmpty() && partners.isEmpty()
        && openThreads.isEmpty() && archivedThreads.isEmpty()
}
