/*
 * Draws one cart line as an item of a lazy list: a quantity badge, a title with optional notes, an
 * optional detail button and a price control, with a thin divider below. The object holds the
 * whole item list, the layout flags and the callbacks, and the list calls invoke with a position
 * to draw that row. Each tap area passes the row's line to its own callback: the badge to
 * onEditQuantity, the title column to onIncrement, the detail box to onOpenDetail, and the price
 * control to onRemove and onDeleteAll. Every click lambda is remembered with the callback and the
 * line as keys, so it is rebuilt only when one of them changes.
 */
package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.pressable
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.separator
import ch.dranera.taporder.core.systemYellow
import java.util.UUID

/**
 * Holds the data and flags shared by all rows; only index changes per call. compactRows and
 * tallRows can both be true and are checked separately: compact sets vertical padding to 5dp
 * instead of 8dp, and tall enforces rowMinHeight and widens the badge from 44dp to 52dp. When both
 * are set, compact wins for the badge font (17, not 18) and the title font (16, not 17). With
 * neither set, the badge uses 16. rowMinHeight is passed to CartPriceControl whether or not
 * tallRows is set. A row whose id equals activeLineId gets the accent color at 12% alpha as its
 * background.
 */
internal class CartLineItemContent(
    val items: List<CartLine>,
    val activeLineId: UUID?,
    val compactRows: Boolean,
    val tallRows: Boolean,
    val rowMinHeight: Dp,
    val onEditQuantity: (CartLine) -> Unit,
    val onIncrement: (CartLine) -> Unit,
    val showDetail: Boolean,
    val onOpenDetail: (CartLine) -> Unit,
    val onRemove: (CartLine) -> Unit,
    val onDeleteAll: (CartLine) -> Unit,
) {
    /**
     * The lazy item scope arrives here as the first parameter.
     */
    @Composable
    fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // Makes the lazy item scope the receiver for the whole body, so the content is built the
        // same way as a lazy list item lambda.
        with(lazyItemScope) {
            // index must be in 0 until items.size, or this throws IndexOutOfBoundsException. The
            // list's item count has to match items, and the same index must still point to the
            // same line when the row recomposes.
            val line = items[index]
            // Places the row above its 0.5dp divider. In tall mode, the row's
            // height(IntrinsicSize.Min) gives its children a measured height, so the badge and the
            // title column can use fillMaxHeight to fill the row's height instead of only their
            // text. For example, with rowMinHeight 64dp and one line of text, the row is 64dp high
            // and the whole left strip is a tap target. A line with non-empty notes shows its
            // quantity in yellow and its notes in up to two extra lines under the title. All click
            // areas pass indication = null, so clickable draws no press indication of its own.
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                content = {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(if (line.id == activeLineId) Color.accentColor.copy(alpha = 0.12f) else Color.Transparent)
                            .padding(
                                horizontal = 16.dp,
                                vertical = if (compactRows) 5.dp else 8.dp,
                            )
                            .then(if (tallRows) Modifier.heightIn(min = rowMinHeight).height(IntrinsicSize.Min) else Modifier),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        content = {
                            Box(
                                modifier = Modifier
                                    .width(if (tallRows) 52.dp else 44.dp)
                                    .then(if (tallRows) Modifier.fillMaxHeight() else Modifier)
                                    .pressable()
                                    .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null,
                                        onClick = remember(
                                            onEditQuantity,
                                            line
                                        ) { { onEditQuantity(line) } },
                                    ),
                                contentAlignment = Alignment.CenterStart,
                                propagateMinConstraints = false,
                                content = {
                                    Text(
                                        text = "${line.quantity}×",
                                        style = AppFont.system(if (compactRows) 17 else if (tallRows) 18 else 16, FontWeight.Bold),
                                        color = if (line.notes.isEmpty()) Color.label else Color.systemYellow,
                                    )
                                }
                            )
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .then(if (tallRows) Modifier.fillMaxHeight() else Modifier)
                                    .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null,
                                        onClick = remember(
                                            onIncrement,
                                            line
                                        ) { { onIncrement(line) } },
                                    ),
                                verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
                                horizontalAlignment = Alignment.Start,
                                content = {
                                    Text(
                                        text = line.displayTitle,
                                        style = AppFont.system(if (compactRows || !tallRows) 16 else 17),
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                    if (line.notes.isNotEmpty())
                                        Text(
                                            text = line.notes,
                                            style = AppFont.system(if (compactRows) 11 else 12),
                                            color = Color.secondaryLabel,
                                            maxLines = 2,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                }
                            )
                            if (showDetail)
                                Box(
                                    modifier = Modifier
                                        .size(32.dp)
                                        .pressable()
                                        .clickable(
                                            interactionSource = remember { MutableInteractionSource() },
                                            indication = null,
                                            onClick = remember(
                                                onOpenDetail,
                                                line
                                            ) { { onOpenDetail(line) } },
                                        ),
                                    contentAlignment = Alignment.Center,
                                    propagateMinConstraints = false,
                                    content = { SFLineThreeHorizontalIcon(16.dp, Color.secondaryLabel, FontWeight.SemiBold) }
                                )
                            CartPriceControl(
                                line.lineTotal,
                                rowMinHeight,
                                remember(onRemove, line) { { onRemove(line) } },
                                remember(onDeleteAll, line) { { onDeleteAll(line) } },
                            )
                        }
                    )
                    HorizontalDivider(
                        thickness = 0.5.dp,
                        color = Color.separator,
                    )
                }
            )
        }
    }
}
