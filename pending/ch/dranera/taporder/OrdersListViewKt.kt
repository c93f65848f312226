package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.OnChange
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.systemGray
import ch.dranera.taporder.core.systemGroupedBackground
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.tertiaryLabel

@Composable
private fun content(
    loginWebSocketService: LoginWebSocketService,
    displayedOrders: List<ServerOrderModel>,
    filterBegriff: String,
    listState: LazyListState,
    highlightedOrderId: Int?,
    onResumePayment: (ServerOrderModel) -> Unit,
    onEditOrder: (ServerOrderModel) -> Unit,
    openSwipeRowKey: MutableState<String?>,
    onReload: () -> Unit,
    onOpenOrder: (ServerOrderModel) -> Unit,
    onOpenDetail: (ServerOrderModel) -> Unit,
    onStorno: (ServerOrderModel) -> Unit,
    resumeButtonTitle: String? = null,
    standMode: Boolean = false,
    groupsByPayment: Boolean = false     // unbezahlte zuerst
) {
    val state = loginWebSocketService.ordersLoadState

    // Idle and Loading share the spinner, so nothing blank is shown before the first load starts.
    when (state) {
        is OrdersLoadState.Idle, is OrdersLoadState.Loading -> {
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Spacer(Modifier.weight(1f))
                CircularProgressIndicator(Modifier.width(20.dp).height(20.dp), color = Color.systemGray, strokeWidth = 2.dp)
                Spacer(Modifier.height(8.dp))
                Text("Bestellungen werden geladen …", color = Color.secondaryLabel, style = AppFont.subheadline)
                Spacer(Modifier.weight(1f))
            }
        }
        is OrdersLoadState.Failed -> {
            Column(
                Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(Modifier.weight(1f))
                SymbolIcon("exclamationmark.triangle.fill", size = 34.dp, tint = Color.systemOrange)
                Text(state.message, color = Color.secondaryLabel, textAlign = TextAlign.Center, style = AppFont.body)
                // Clickable without indication, so the retry text shows no ripple.
                Box(
                    Modifier.padding(top = 4.dp).clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) { onReload() },
                    contentAlignment = Alignment.TopStart
                ) {
                    Text("Erneut versuchen", color = Color.accentColor, style = AppFont.body)
                }
                Spacer(Modifier.weight(1f))
            }
        }
        is OrdersLoadState.Loaded -> {
            // The empty hint differs depending on whether a filter term is active.
            if (displayedOrders.isEmpty()) {
                Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Spacer(Modifier.weight(1f))
                    SymbolIcon("tray", size = 40.dp, tint = Color.tertiaryLabel)
                    val hint = if (filterBegriff.isEmpty()) "Keine Bestellungen gefunden."
                               else "Kein Treffer für „$filterBegriff“. Mit „Suchen“ im ganzen Anlass nachschauen."
                    Text(hint, color = Color.secondaryLabel, textAlign = TextAlign.Center, style = AppFont.subheadline)
                    Spacer(Modifier.weight(1f))
                }
            } else {
                // Unbezahlte zuerst, Rest danach (Reihenfolge innerhalb bleibt).
                val shown = if (groupsByPayment)
                    // Two filters partition the list, so each order appears exactly once and keeps
                    // its relative order within its group.
                    displayedOrders.filter { it.isUnpaid } + displayedOrders.filter { !it.isUnpaid }
                else displayedOrders
                LazyColumn(
                    Modifier.fillMaxSize().background(Color.systemGroupedBackground),
                    state = listState,
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 20.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Keys must be unique, so duplicate order ids would make LazyColumn throw.
                    // Keying by id also keeps per-row state when grouping moves rows.
                    itemsIndexed(shown, key = { _, order -> order.id }) { _, order ->
                        val highlight = rowBackground(order, highlightedOrderId)
                        val shape = RoundedCornerShape(12.dp)
                        // Edit and cancel swipe actions exist only for unpaid orders. The trailing
                        // resume action appears only when a title is passed.
                        SwipeableRow(
                            modifier = highlight?.let { Modifier.background(it, shape) } ?: Modifier,
                            rowKey = order.id.toString(),
                            openRowKey = openSwipeRowKey,
                            shape = shape,
                            trailingAction = resumeButtonTitle,
                            onTrailingAction = { onResumePayment(order) },
                            leadingAction = if (order.isUnpaid) "Bearbeiten" else null,
                            onLeadingAction = { onEditOrder(order) },
                            leadingLongAction = if (order.isUnpaid) "Storno" else null,
                            onLeadingLongAction = { onStorno(order) },
                            // Stand-Modus: bestehende Orders read-only
                            showMenu = order.lifecycle_state != ServerOrderModel.LifecycleStateClosed && !standMode,
                            content = {
                                if (highlight != null) {
                                    // The highlight tint is applied both behind the row shape and
                                    // on the row content, so swiped content stays tinted.
                                    Row(Modifier.fillMaxWidth().background(highlight).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                        OrdersListRow(order, groupsByPayment, onOpenOrder, onOpenDetail)
                                    }
                                } else {
                                    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                        OrdersListRow(order, groupsByPayment, onOpenOrder, onOpenDetail)
                                    }
                                }
                            }
                        )
                    }
                }

                // Scrolle zur hervorgehobenen Zeile, sobald sie sich ändert.
                OnChange(highlightedOrderId) { id ->
                    if (id == null) return@OnChange
                    // Search `shown`, not `displayedOrders`, because grouping reorders rows and
                    // the index must match the LazyColumn position.
                    val index = shown.indexOfFirst { it.id == id }
                    // An id not in the current list, for example one removed by the filter, is
                    // ignored without scrolling.
                    if (index >= 0) listState.scrollToItemCentered(index)
                }
            }
        }
    }
}

private fun rowBackground(order: ServerOrderModel, highlightedOrderId: Int?): Color? {
    if (highlightedOrderId == null) return null
    // Only the highlighted order gets the translucent accent colour. All other rows return null
    // and get no background.
    return if (order.id == highlightedOrderId) Color.accentColor.copy(alpha = 0.14f) else null
}

// Zentriert die Zeile mit [index] in der sichtbaren Liste; ist die Zeile nicht sichtbar,
// wird ihre Höhe aus den sichtbaren Zeilen gemittelt.
private suspend fun LazyListState.scrollToItemCentered(index: Int) {
    // Viewport height in pixels, excluding the content padding offsets.
    val viewport = layoutInfo.viewportEndOffset - layoutInfo.viewportStartOffset
    // If the row isn't visible, its height is estimated as the integer average of the visible
    // rows. With no visible rows it is 0, which puts the row's top edge at mid-viewport.
    val measured = layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }?.size
        ?: layoutInfo.visibleItemsInfo.let { items ->
            if (items.isEmpty()) 0 else items.sumOf { it.size } / items.size
        }
    // The row's height is subtracted from the viewport and halved, then negated so the row sits
    // that far below the top edge. For example, an 800 px viewport and a 100 px row give an offset
    // of -350. A row taller than the viewport is clamped to 0 and aligns to the top.
    val offset = -((viewport - measured) / 2).coerceAtLeast(0)
    animateScrollToItem(index, scrollOffset = offset)
}
