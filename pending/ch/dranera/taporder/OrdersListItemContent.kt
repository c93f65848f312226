/*
 * Renders one order row of a lazy list per invoke call, taking the order from items by index. When
 * grouping by payment, it also inserts a header wherever the unpaid flag differs from the previous
 * entry of anzeigeListe. The constructor holds callbacks and shared swipe state. Invoke builds the
 * swipe actions the order allows, hands them to OrdersSwipeActionRow, and lets swipeRowContent
 * draw the row body.
 */
package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.bold
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.secondarySystemGroupedBackground
import ch.dranera.taporder.core.systemBlue
import ch.dranera.taporder.core.systemRed

// UI Composable-Inhalt für die Bestell-Zeilen im LazyColumn-Listenkörper.
internal class OrdersListItemContent(
    private val items: List<ServerOrderModel>,
    private val groupsByPayment: Boolean,
    private val anzeigeListe: List<ServerOrderModel>,
    private val onResumePayment: ((ServerOrderModel) -> Unit)?,
    private val onStorno: (ServerOrderModel) -> Unit,
    private val onEditOrder: ((ServerOrderModel) -> Unit)?,
    private val openSwipeRowKey: MutableState<String?>,
    private val highlightedOrderId: Int?,
    private val onOpenDetail: (ServerOrderModel) -> Unit,
    private val standMode: Boolean,
    private val resumeButtonTitle: String,
    private val onOpenOrder: (ServerOrderModel) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
                    val order = items[index]
                    // Gruppenüberschrift beim Wechsel zwischen offenen und bezahlten Bestellungen
                    if (groupsByPayment && (index == 0 || anzeigeListe[index - 1].isUnpaid != order.isUnpaid)) {
                        // A header appears at index 0 and wherever the unpaid flag flips; entries
                        // unpaid, unpaid, paid get headers at index 0 and 2 only.
                        val headerLabel = when {
                            order.isUnpaid -> "Offen"
                            // Any cancelled order anywhere in anzeigeListe, paid or not, switches
                            // the paid header text.
                            anzeigeListe.any { it.isCancelled } -> "Bezahlt & storniert"
                            else -> "Bezahlt"
                        }
                        // Counts every entry with the same unpaid flag regardless of position, so
                        // three unpaid orders give "Offen (3)".
                        val headerCount = anzeigeListe.count { it.isUnpaid == order.isUnpaid }
                        Text(
                            text = "$headerLabel ($headerCount)",
                            color = Color.secondaryLabel,
                            style = AppFont.subheadline.bold(),
                            modifier = Modifier.padding(start = 4.dp, top = if (index == 0) 0.dp else 8.dp, bottom = 6.dp),
                        )
                    }
                    // Resuming is offered only for unpaid orders and only when a resume callback
                    // was supplied.
                    val resumable = order.isUnpaid && onResumePayment != null
                    // Cancelled orders get no trailing action; remember keys on onStorno and
                    // order, so the lambda is rebuilt only when either changes.
                    val trailingActions = buildList {
                        if (!order.isCancelled) add(
                            OrdersSwipeAction("Stornieren", "xmark.octagon", Color.systemRed, remember(onStorno, order) { { onStorno(order) } })
                        )
                    }
                    // Needs both an editable order and a non-null onEditOrder, otherwise
                    // leadingActions stays empty.
                    val leadingActions = buildList {
                        if (order.isEditable && onEditOrder != null) add(
                            OrdersSwipeAction("Bearbeiten", "pencil", Color.systemBlue, remember(onEditOrder, order) { { onEditOrder(order) } })
                        )
                    }
                    // Alpha comes before clip and background, so dimming covers the rounded
                    // background too.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            // Bezahlt-Bestellungen visuell abgeschwächt (70% opacity)
                            .alpha(if (groupsByPayment && !order.isUnpaid) 0.7f else 1f)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color.secondarySystemGroupedBackground),
                    ) {
                        // Every row from this instance shares one openSwipeRowKey state, keyed by
                        // the order id string.
                        OrdersSwipeActionRow(
                            rowKey = order.id.toString(),
                            openRowKey = openSwipeRowKey,
                            leadingActions = leadingActions,
                            trailingActions = trailingActions,
                            rowBackground = rowBackground(order, highlightedOrderId),
                            onContentTap = remember(onOpenDetail, order) { { onOpenDetail(order) } },
                        ) {
                            swipeRowContent(order, standMode, resumable, resumeButtonTitle, onOpenOrder)
                        }
                    }
    }
}
