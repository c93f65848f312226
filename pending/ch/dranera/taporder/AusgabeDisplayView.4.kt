package ch.dranera.taporder

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.systemGreen
import kotlin.math.ceil

@Composable
fun AusgabeDisplayEmptyState(modifier: androidx.compose.ui.Modifier = androidx.compose.ui.Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The two weighted spacers center the icon and text vertically.
        Spacer(Modifier.weight(1f))
        SymbolIcon(
            "checkmark.seal",
            size = 64.dp,
            tint = Color.systemGreen
        )
        Text(
            text = "Aktuell keine fertigen Bestellungen",
            color = Color.secondaryLabel,
            style = AppFont.title2
        )
        Spacer(Modifier.weight(1f))
    }
}

@Composable
fun AusgabeDisplayFillingGrid(orders: List<DisplayOrder>, width: Dp, height: Dp, onSelect: (DisplayOrder) -> Unit) {
    val itemCount = orders.size
    val horizontalPadding = 16.dp
    val spacing = 14.dp
    val columnCount = AusgabeDisplayView.columnCount(itemCount, width)
    // A partly filled last row still counts, so 7 orders in 3 columns give 3 rows.
    val rowCount = ceil(itemCount.toDouble() / columnCount).toInt()
    // Width left after both side paddings and the gaps between columns, shared evenly. For
    // example, 1000dp and 3 columns give (1000 - 32 - 28) / 3 ≈ 313dp.
    val cardWidth = (width - (horizontalPadding * 2) - (spacing * (columnCount - 1))) / columnCount
    // The same padding is subtracted vertically because padding(horizontalPadding) insets all four
    // sides. max keeps the gap count from going negative when there are no rows.
    val rawCardHeight = (height - (horizontalPadding * 2) - (spacing * kotlin.math.max(0, rowCount - 1))) / rowCount
    val minimumTileHeight = 170.dp
    // Tiles that would get too small keep the minimum height and the grid scrolls instead.
    val shouldScroll = rawCardHeight < minimumTileHeight
    val cardHeight = if (shouldScroll) minimumTileHeight else rawCardHeight

    // When scrolling, the column only fills the width so its height can exceed the viewport.
    Column(
        modifier = (if (shouldScroll) Modifier.fillMaxWidth().verticalScroll(rememberScrollState()) else Modifier.fillMaxSize())
            .padding(horizontalPadding),
        verticalArrangement = Arrangement.spacedBy(spacing),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        for (row in 0 until rowCount) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(spacing),
                verticalAlignment = Alignment.Top
            ) {
                for (column in 0 until columnCount) {
                    // Orders fill row by row: with 3 columns, row 1 and column 2 map to index 5.
                    val index = row * columnCount + column
                    if (index < itemCount) {
                        val order = orders[index]
                        AusgabeDisplayOrderCard(
                            order,
                            cardWidth,
                            cardHeight,
                            Modifier
                                .size(cardWidth, cardHeight)
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null
                                ) { onSelect(order) }
                        )
                    } else {
                        // Empty slots in the last row keep it as wide as the full rows, so the
                        // centered column keeps its cards under the ones above.
                        Spacer(Modifier.size(cardWidth, cardHeight))
                    }
                }
            }
        }
    }
}
