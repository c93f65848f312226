/*
 * Click callback that passes the shift member's id to onOpenPartner.
 */
package ch.dranera.taporder

private class MessagesSearchResultsListMemberClick(
    private val onOpenPartner: (String) -> Unit,
    private val m: ShiftMember,
) : () -> Unit {
    override fun invoke() = onOpenPartner(m.id)
}
