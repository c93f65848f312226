/*
 * Builds the item lambda for a lazy list where each index draws one stock row as part of a grouped
 * card. The first row gets rounded top corners, and the row at rows.lastIndex gets rounded bottom
 * corners. For example, with three rows, index 0 is rounded on top, index 2 on the bottom and
 * index 1 not at all, while a single row is rounded on all four corners. Rows after the first
 * start with an inset divider. The row content receives a refill callback only when one is
 * allowed.
 */
package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import ch.dranera.taporder.core.secondarySystemGroupedBackground
import ch.dranera.taporder.core.separator

/**
 * The lambda reads items by index, so items must cover every index the list requests. isLast is
 * judged against rows, not items. A tap on the refill callback sets refillItem to that row's item.
 */
fun StockViewItemContent(items: List<StockRowSpec>, rows: List<StockRowSpec>, eventId: Int, service: LoginWebSocketService, showSoldOutToggle: Boolean, canRefill: Boolean, refillItem: MutableState<MenuItemModel?>): @Composable LazyItemScope.(Int) -> Unit =
    { i: Int ->
                        val spec = items[i]
                        val isFirst = i == 0
                        val isLast = i == rows.lastIndex
                        val shape = RoundedCornerShape(
                            topStart = if (isFirst) 10.dp else 0.dp,
                            topEnd = if (isFirst) 10.dp else 0.dp,
                            bottomStart = if (isLast) 10.dp else 0.dp,
                            bottomEnd = if (isLast) 10.dp else 0.dp,
                        )
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .clip(shape)
                                .background(Color.secondarySystemGroupedBackground)
                        ) {
                            // The divider is drawn inside the clipped, filled column, so it looks
                            // like an inset line between rows of the same card.
                            if (!isFirst) {
                                HorizontalDivider(
                                    modifier = Modifier.padding(start = 16.dp),
                                    thickness = 0.5.dp,
                                    color = Color.separator,
                                )
                            }
                            // The 44dp minimum height, with 8dp vertical padding, keeps short rows
                            // at a uniform touch height.
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 44.dp)
                                    .padding(horizontal = 16.dp, vertical = 8.dp),
                                contentAlignment = Alignment.CenterStart,
                            ) {
                                // The callback is passed only if canRefill is true and the item
                                // has refillable stock, and null otherwise. remember(spec) keeps
                                // the same lambda instance across recompositions until spec
                                // changes.
                                row(
                                    spec.item,
                                    spec.isVariant,
                                    eventId,
                                    service,
                                    showSoldOutToggle,
                                    if (canRefill && spec.item.hasRefillableStock) {
                                        // capture `spec` im Lambda
                                        remember(spec) { { refillItem.value = spec.item } }
                                    } else null,
                                )
                            }
                        }
                    }
