/*
 * Draws a ShiftRow for the member, showing the unread count that partnerLookup holds under the
 * member's id, or 0 when no partner matches.
 */
package ch.dranera.taporder

import androidx.compose.runtime.Composable

private class MessagesSearchResultsListMemberRow(
    private val m: ShiftMember,
    private val partnerLookup: Map<String, ChatPartnerModel>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        ShiftRow(m, partnerLookup[m.id]?.unread ?: 0)
    }
}
