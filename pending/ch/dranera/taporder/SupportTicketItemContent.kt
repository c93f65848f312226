/*
 * Renders one row of a lazy list of support tickets. The list calls it with an item scope and an
 * index. It takes the item at that index from items and wraps it in an inset grouped row, whose
 * position uses the size of tickets. The shared open-ticket state is passed on to the row content.
 */
package ch.dranera.taporder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
class SupportTicketItemContent(
    private val items: List<SupportTicketModel>,
    private val tickets: List<SupportTicketModel>,
    private val openTicketState: MutableState<SupportTicketModel?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        p1: LazyItemScope,
        p2: Int,
    ) {
        // This throws IndexOutOfBoundsException for an index outside items, even though count
        // comes from the separate tickets list.
        val item = items[p2]
        InsetGroupedRow_WH_ejsw(
            index = p2,
            count = tickets.size,
            null,
            false,
            content = { SupportTicketRowContent(item, openTicketState) },
        )
    }
}
