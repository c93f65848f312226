/*
 * Draws the sale at one index of items as a full-width row inside a lazy list item, and a tap
 * stores that sale in the shared qrSale state. Rows after the first get a thin indented divider
 * above them.
 */
package ch.dranera.taporder

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import ch.dranera.taporder.core.separator

/** One row of the recent-sales list. Tapping it selects the sale for the QR popup. */
class RecentSaleItem(

    private val items: List<RecentSale>,
    private val qrSale: MutableState<RecentSale>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Indexing throws if index is outside items, so callers must pass an index the list holds.
        val sale = items[index]
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The first row gets no divider, so dividers only fall between rows; three rows get
            // two dividers.
            if (index > 0) {
                HorizontalDivider(
                    modifier = Modifier.padding(start = 96.dp),
                    thickness = 0.5.dp,
                    color = Color.separator
                )
            }
            // remember keeps the same interaction source for this row across recompositions.
            val interactionSource = remember {
                MutableInteractionSource()
            }
            // With indication set to null, a press shows no visual feedback but still sets qrSale.
            // Because padding comes after clickable, the whole width stays tappable while the
            // content is inset.
            Box(modifier = Modifier.fillMaxWidth()
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = {
                        qrSale.value = sale
                    }
                ).padding(horizontal = 16.dp),
                contentAlignment = Alignment.TopStart) {
                row(sale = sale)
            }
        }
    }
}
