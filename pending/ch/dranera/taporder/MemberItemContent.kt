/*
 * Draws one shift member as a row of an inset grouped list and opens it through onOpenPartner when
 * clicked. partnerLookup is handed to MemberRowContent, and the row's position and group size go
 * to InsetGroupedRow.
 */
package ch.dranera.taporder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import java.util.UUID

class MemberItemContent(
    private val items: List<ShiftMember>,
    private val result: MessagesSearchResult,
    private val onOpenPartner: (ShiftMember) -> Unit,
    private val partnerLookup: Map<UUID, ChatPartnerModel>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val member = items[index]

        // Counted from items, the same list that index ranges over.
        val perimeter = items.size

        // Remembered per callback and member, so the click object survives recompositions until
        // either of them changes.
        val onClick = remember(onOpenPartner, member) {
            MemberClick(onOpenPartner, member)
        }

        // The leading inset adds up to 40 dp.
        InsetGroupedRow(
            index = index,
            perimeter = perimeter,
            onClick = onClick,
            leadingContentInsetDp = 16.dp + 12.dp + 12.dp,
            content = {
                MemberRowContent(
                    member = member,
                    partnerLookup = partnerLookup,
                )
            }
        )
    }
}
