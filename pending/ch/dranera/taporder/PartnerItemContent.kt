/*
 * Draws one chat partner as a row of an inset grouped list and opens it through onOpenPartner when
 * clicked. The service is handed to PartnerRowContent for the row body.
 */
package ch.dranera.taporder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

class PartnerItemContent(
    private val items: List<ChatPartnerModel>,
    private val result: MessagesSearchResult,
    private val onOpenPartner: (ChatPartnerModel) -> Unit,
    private val service: LoginWebSocketService,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val model = items[index]

        val perimeter = result.partners.size

        // Rebuilt only when the callback or the model changes, so other recompositions reuse it.
        val onClick = remember(onOpenPartner, model) {
            PartnerClick(onOpenPartner, model)
        }

        // The leading inset adds up to 50 dp.
        InsetGroupedRow(
            index = index,
            perimeter = perimeter,
            onClick = onClick,
            leadingContentInsetDp = 16.dp + 22.dp + 12.dp,
            content = {
                PartnerRowContent(
                    model = model,
                    service = service,
                )
            }
        )
    }
}
