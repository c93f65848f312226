/*
 * Lays out menu tiles in a fixed grid inside the space of a BoxWithConstraints, sizing every cell
 * from that space and filling slots row by row. Each slot with an item gets a tile that scales
 * while pressed. A tap on the tile clears the current selection, warns when the item's limit is
 * reached, or forwards the tap. A hold marks the item as selected. All tiles write to the single
 * shared pressedId and selectedId states, so each state holds at most one item id. Slots without
 * an item get same-sized placeholders.
 */
package ch.dranera.taporder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.Haptics

// Left-out copy: private, uncalled alternative of the MenuGridView body (CartAndMenuGrid.6.kt is the one in the build).
// Lays out the visible menu items as a rows x columns grid of equally sized tiles.
@Composable
private fun BoxWithConstraintsScope.menuGridContent(
    padding: Dp, gap: Dp, columns: Int, rows: Int,
    isLimitReached: (MenuItemModel) -> Boolean,
    isPageDragging: State<Boolean>,
    prepStats: Map<Int, ItemPrepStat>,
    isActive: Boolean,
    onItemTap: (MenuItemModel) -> Unit,
    onItemSelect: ((MenuItemModel) -> Unit)?,
    items: Map<Int, MenuItemModel>,
    visibleIds: Set<Int>,
    pressedId: MutableState<Int?>,
    selectedId: MutableState<Int?>
) {
    val availableWidth = maxWidth - padding * 2
    val availableHeight = maxHeight - padding * 2
    // Each cell's width is the space left after the (columns - 1) gaps, split evenly and floored
    // at 20.dp. For example, 400.dp across 3 columns with an 8.dp gap gives (400 - 16) / 3 =
    // 128.dp. Because of the floor, cells can be larger than the frame allows when space is tight.
    val cellWidth = maxOf(20.dp, (availableWidth - gap * (columns - 1)) / columns)
    val cellHeight = maxOf(20.dp, (availableHeight - gap * (rows - 1)) / rows)

    // The frame size is coerced to zero or more because twice the padding can exceed the incoming
    // maxWidth or maxHeight.
    Column(
        modifier = Modifier
            .padding(padding)
            .size(availableWidth.coerceAtLeast(0.dp), availableHeight.coerceAtLeast(0.dp)),
        verticalArrangement = Arrangement.spacedBy(gap),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        repeat(rows) { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The slot index is row * columns + column, so with 3 columns, row 1, column 2 is
                // slot 5. When menuItemAt yields null for a slot, the else branch draws a
                // placeholder.
                repeat(columns) { column ->
                    val item = menuItemAt(items, visibleIds, row * columns + column)
                    if (item != null) {
                        // Keying by itemId ties the remembered press-scale state to the item
                        // rather than to the grid position when the visible items change.
                        key(item.itemId) {
                            // This value is read during composition, and the onTap lambda below
                            // uses this captured value.
                            val limitReached = isLimitReached(item)
                            val pressScale = rememberTilePressScale(
                                itemId = item.itemId,
                                pressedId = readPressedId(pressedId),
                                isPageDragging = isPageDragging
                            )
                            // Layer the press scale onto the already-fixed cell size.
                            val cellModifier = Modifier
                                .size(cellWidth, cellHeight)
                                .graphicsLayer {
                                    // The scale is read inside the graphicsLayer block, so it is
                                    // applied at the layer level while the cell keeps its fixed
                                    // layout size.
                                    scaleX = readPressScale(pressScale)
                                    scaleY = readPressScale(pressScale)
                                }
                                .tileTapAndHold(
                                    itemId = item.itemId,
                                    onPressChanged = { pressed ->
                                        writePressedId(pressedId, if (pressed) item.itemId else null)
                                    },
                                    onTap = {
                                        val selected = readSelectedId(selectedId)
                                        if (selected != null && selected == item.itemId) {
                                            // A tap on the already selected tile only clears the
                                            // selection. It does not add the item or warn, even
                                            // when the item's limit is reached.
                                            writeSelectedId(selectedId, null)
                                        } else if (limitReached) {
                                            // The limit check runs only after the selection check.
                                            // A blocked item gives warning haptics instead of
                                            // calling onItemTap.
                                            Haptics.warning()
                                        } else {
                                            onItemTap(item)
                                        }
                                    },
                                    onHold = {
                                        Haptics.light()
                                        writeSelectedId(selectedId, item.itemId)
                                        onItemSelect?.invoke(item)
                                    }
                                )
                            // The cell gets the same size as its modifier. The stat is null when
                            // prepStats has no entry for this item.
                            MenuItemCell(
                                model = item,
                                stat = prepStats[item.itemId],
                                width = cellWidth,
                                height = cellHeight,
                                isActive = isActive,
                                isLimitReached = limitReached,
                                modifier = cellModifier
                            )
                        }
                    } else {
                        // The placeholder keeps the rows aligned for slots that have no item.
                        EmptyMenuCell(Modifier.size(cellWidth, cellHeight))
                    }
                }
            }
        }
    }
}

