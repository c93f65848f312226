/*
 * Lays out the variant overlay as a grid of equal tiles. Tile sizes come from the constraints of
 * the surrounding BoxWithConstraints, and slots are filled in row-major order from model.variants,
 * with empty spacers in any slots left over. Each tile draws a MenuItemCell and scales with a
 * press animation driven by the shared pressed-id state. Taps and long presses go to
 * variantOverlayOnPress and variantOverlayOnLongPress together with the pending and selected-id
 * states. In selection mode, selected variants get an accent border and a checkmark badge drawn
 * over the cell.
 */
package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.accentColor

/** Stabile, nie aktive Drag-Quelle für die Tastendruck-Animation der Varianten-Kacheln. */
private val menuGridNeverDragging: State<Boolean> = mutableStateOf(false)

/**
 * Raster des Varianten-Overlays: [rows] Zeilen mit je [columns] Kacheln, gleichmäßig
 * auf den verfügbaren Platz verteilt; freie Plätze bleiben leer. Ausgewählte Varianten
 * bekommen im Auswahlmodus einen Rahmen und ein Häkchen.
 */
@Composable
private fun BoxWithConstraintsScope.variantOverlayContent(
    columns: Int,
    rows: Int,
    model: MenuItemModel,
    selectionMode: Boolean,
    isItemInActiveAnnouncement: (MenuItemModel) -> Boolean,
    onVariantPress: (MenuItemModel) -> Unit,
    onVariantLongPress: (MenuItemModel) -> Unit,
    selectedIdsState: MutableState<Set<Int>>,
    pressedIdState: MutableState<Int?>,
    pendingState: MutableState<*>,
    prepStats: Map<Int, ItemPrepStat>,
) {
    // Clamping to at least one keeps the tile-size divisions below from dividing by zero and makes
    // the loops run at least once; for example, columns = 0 gives a single column.
    val columnCount = maxOf(1, columns)
    val rowCount = maxOf(1, rows)
    val gap = 10.dp
    val outerPadding = 12.dp
    // Padding is subtracted on both sides because the Column below applies the same outerPadding
    // on every edge.
    val availableWidth = maxWidth - 2f * outerPadding
    val availableHeight = maxHeight - 2f * outerPadding
    // Gaps fall only between tiles, so there are columnCount - 1 of them. Example: maxWidth 400dp
    // leaves 376dp, and with 3 columns each tile is (376 - 20) / 3 ≈ 118.7dp wide. The clamp stops
    // the size going negative when the space is smaller than the padding plus the gaps.
    val tileWidth = ((availableWidth - (columnCount - 1) * gap) / columnCount).coerceAtLeast(0.dp)
    val tileHeight = ((availableHeight - (rowCount - 1) * gap) / rowCount).coerceAtLeast(0.dp)

    Column(
        modifier = Modifier.fillMaxSize().padding(outerPadding),
        verticalArrangement = Arrangement.spacedBy(gap),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only rowCount * columnCount slots exist, so any variants beyond that count are never
        // shown.
        for (row in 0 until rowCount) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                for (column in 0 until columnCount) {
                    // Row-major index: with 3 columns, row 1 column 2 gives slot 5.
                    val index = row * columnCount + column
                    if (index < model.variants.size) {
                        // Keying by itemId ties the remembered press-scale state to the variant
                        // rather than to the slot position when the variant list changes.
                        key(model.variants[index].itemId) {
                            val variant = model.variants[index]
                            // Selection marks appear only in selection mode, so ids left in the
                            // selected set are not drawn outside it.
                            val isSelected = selectionMode &&
                                variantOverlaySelectedIds(selectedIdsState).contains(variant.itemId)
                            val isActive = isItemInActiveAnnouncement(variant)
                            // The drag source passed here is the file-level state that is always
                            // false, so the scale reacts only to the pressed id.
                            val pressScale = rememberTilePressScale(
                                variant.itemId,
                                variantOverlayPressedId(pressedIdState),
                                menuGridNeverDragging,
                            )
                            Box(
                                modifier = Modifier
                                    .size(tileWidth, tileHeight)
                                    .graphicsLayer {
                                        // The same factor on both axes scales the tile uniformly,
                                        // around its centre by default for graphicsLayer.
                                        scaleX = variantOverlayScale(pressScale)
                                        scaleY = variantOverlayScale(pressScale)
                                    }
                                    .tileTapAndHold(
                                        variant.itemId,
                                        { pressed ->
                                            setVariantOverlayPressedId(
                                                pressedIdState,
                                                if (pressed) variant.itemId else null,
                                            )
                                        },
                                        {
                                            // isActive is the value read during this composition.
                                            // It is passed on so the press handler sees the same
                                            // state the cell displays.
                                            variantOverlayOnPress(
                                                variant,
                                                isActive,
                                                selectionMode,
                                                onVariantPress,
                                                pendingState,
                                                selectedIdsState,
                                            )
                                        },
                                        { variantOverlayOnLongPress(variant, onVariantLongPress, pendingState) },
                                    ),
                            ) {
                                // Sold-out variants are drawn at 60% opacity but stay in the grid
                                // and still receive the tap handlers.
                                MenuItemCell(
                                    item = variant,
                                    prepStat = prepStats[variant.itemId],
                                    cardWidth = tileWidth,
                                    cardHeight = tileHeight,
                                    isItemInActiveAnnouncement = isActive,
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .alpha(if (variant.isSoldOut) 0.6f else 1.0f),
                                )
                                // The border and badge are declared after the cell, so the Box
                                // draws them on top of it.
                                if (isSelected) {
                                    Box(
                                        Modifier
                                            .fillMaxSize()
                                            .border(3.dp, Color.accentColor, RoundedCornerShape(12.dp))
                                    )
                                    Box(
                                        modifier = Modifier
                                            .align(Alignment.TopEnd)
                                            .padding(6.dp)
                                            .size(20.dp)
                                            .background(Color.White, CircleShape)
                                    ) {
                                        SymbolIcon(
                                            "checkmark.circle.fill",
                                            size = 20.dp,
                                            tint = Color.accentColor,
                                        )
                                    }
                                }
                            }
                        }
                    } else {
                        // Row is only as wide as its children, and the Column centres each row.
                        // Without this spacer, a partly filled last row would be narrower, get
                        // centred, and shift its tiles out of line with the columns above.
                        Spacer(Modifier.size(tileWidth, tileHeight))
                    }
                }
            }
        }
    }
}
