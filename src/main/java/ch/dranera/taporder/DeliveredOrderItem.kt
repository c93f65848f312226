/*
 * Draws one row of the delivered-items list as a composable function object. It picks the item at
 * the given index and looks up its order by id. It shows the item name, with the parent name above
 * it when there is one, then the order number, table, quantity and the name of who took the order.
 * A tap on the row body runs DeliveredOrderOpenAction with the found order and the shared
 * detailOrder state. A tap on the pill button runs DeliveredOrderRecallAction with the item,
 * onRecall and recalledIds. The caller owns the list, the map and both states; this row only
 * passes them on.
 */
package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.separator
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.weight

/**
 * A delivered row at an index of a lazy list; called through a lambda (`{ index -> row(this, index) }`),
 * not passed as `itemContent`. The index must be within `items`.
 */
class DeliveredOrderItem(
    private val items: List<KitchenItem>,
    private val ordersById: Map<Int, ServerOrderModel>,
    private val detailOrder: MutableState<ServerOrderModel?>,
    private val onRecall: (KitchenItem) -> Unit,
    private val recalledIds: MutableState<Set<Int>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // The divider is drawn above every row except the first, so dividers appear only between
        // rows and never above the top one.
        if (index > 0) HorizontalDivider(color = Color.separator, thickness = 0.5.dp)
        // The lookup can return null when ordersById has no entry for the item's orderId; the row
        // still renders in that case.
        val order = ordersById[item.orderId]
        val hasOrder = order != null
        // Without an order, onDetail becomes an empty lambda and hasOrder disables the click.
        // Keying remember on order keeps the same action across recompositions and builds a new
        // one only when the order value changes.
        val onDetail: () -> Unit = remember(order) { order?.let { DeliveredOrderOpenAction(it, detailOrder) } ?: {} }
        // Clickable comes before the paddings, so the padded area is part of the tap target.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(
                        enabled = hasOrder,
                        onClick = onDetail,
                    ).padding(horizontal = 16.dp)
                    .padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // With a parent, two lines appear, parent then item name, in the same style;
                // without one, only the item name is shown.
                val parent = item.parentName
                if (parent != null) {
                    Text(
                        text = parent,
                        color = Color.label,
                        style = AppFont.subheadline.weight(FontWeight.SemiBold),
                    )
                    Text(
                        text = item.itemName,
                        color = Color.label,
                        style = AppFont.subheadline.weight(FontWeight.SemiBold),
                    )
                } else {
                    Text(
                        text = item.itemName,
                        color = Color.label,
                        style = AppFont.subheadline.weight(FontWeight.SemiBold),
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "Bestellung #${item.orderNumber}",
                        color = Color.secondaryLabel,
                        style = AppFont.caption,
                    )
                    // The table segment appears only when tableLabel is non-null, and its text
                    // comes from KitchenView.tableWithSector with the item's sector.
                    item.tableLabel?.let { tableLabel ->
                        Text(
                            text = "· ${KitchenView.tableWithSector(item.sector, tableLabel)}",
                            color = Color.secondaryLabel,
                            style = AppFont.caption,
                        )
                    }
                    // Quantity is shown only above one, so 3 shows "· 3×" and 1 shows nothing.
                    if (item.quantity > 1) {
                        Text(
                            text = "· ${item.quantity}×",
                            color = Color.secondaryLabel,
                            style = AppFont.caption,
                        )
                    }
                }
                // The order's creator name wins; when the order is missing or that name is null,
                // the item's employeeName is used. The line is skipped when the chosen name is
                // null or blank.
                val waiterName = order?.creatorDisplayName ?: item.employeeName
                if (!waiterName.isNullOrBlank()) {
                    Text(
                        text = "Aufgenommen von $waiterName",
                        color = Color.secondaryLabel,
                        style = AppFont.caption,
                        maxLines = 1,
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            // With indication set to null below, this remembered interaction source gives the
            // button no press ripple.
            val recallInteraction = remember { MutableInteractionSource() }
            // The action is rebuilt only when item or onRecall changes; recalledIds is passed in
            // but is not a key.
            val recallOnClick = remember(item, onRecall) { DeliveredOrderRecallAction(item, onRecall, recalledIds) }
            // RoundedCornerShape(50) rounds by 50 percent, giving a pill. The clip comes before
            // background so the fill follows the rounded shape.
            Row(
                modifier =
                    Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Color.accentColor)
                        .clickable(
                            interactionSource = recallInteraction,
                            indication = null,
                            onClick = recallOnClick,
                        ).padding(horizontal = 14.dp)
                        .padding(vertical = 9.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SymbolIcon("arrow.uturn.left", size = 12.dp, tint = Color.White)
                Text(
                    text = "Zurückholen",
                    color = Color.White,
                    style = AppFont.caption.weight(FontWeight.SemiBold),
                    maxLines = 1,
                )
            }
        }
    }
}
