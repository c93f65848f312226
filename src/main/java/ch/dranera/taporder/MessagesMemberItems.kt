/*
 * Draws one shift-member row in a lazy list: tapping it opens that member's partner sheet through
 * the shared sheet state, and the row shows the member with the unread count taken from the
 * partner lookup.
 */
package ch.dranera.taporder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

private class MessagesMemberItems(
    private val items: List<ShiftMember>,
    private val members: List<ShiftMember>,
    private val openedSheet: MutableState<ChatSheet?>,
    private val lookup: Map<String, ChatPartnerModel>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        scope.apply {
            val member = items[index]
            val onClick = remember(member) {
                { openedSheet.value = ChatSheet.Partner(member.id) }
            }
            InsetGroupedRow(
                index = index,
                count = members.size,
                onClick = onClick,
                dividerInset = 16.dp + 12.dp + 12.dp,
            ) {
                // A member with no entry in lookup shows 0 unread.
                ShiftRow(member, lookup[member.id]?.unread ?: 0)
            }
        }
    }
}
