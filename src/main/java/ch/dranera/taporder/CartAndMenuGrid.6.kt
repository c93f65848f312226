package ch.dranera.taporder

import ch.dranera.taporder.core.bold
import ch.dranera.taporder.core.AppFont
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.background
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppAnimations
import kotlinx.coroutines.flow.collectLatest

val menuGridNeverDragging: State<Boolean> = mutableStateOf(false)

/**
 * Tap / hold detection for a tile: releasing within [slop] before [holdMillis] is a tap,
 * holding longer is a long press. [onPressChange] brackets every gesture.
 */
private fun Modifier.tileTapAndHold(
    onPressChange: (Boolean) -> Unit,
    onTap: () -> Unit,
    onLongPress: () -> Unit,
    key: Any?,
    slop: Dp,
    holdMillis: Long,
): Modifier = composed {
    // The pointerInput block restarts only when key changes, so these keep it calling the latest
    // lambdas without restarting.
    val currentOnPressChange by rememberUpdatedState(onPressChange)
    val currentOnTap by rememberUpdatedState(onTap)
    val currentOnLongPress by rememberUpdatedState(onLongPress)
    pointerInput(key) {
        val slopPx = slop.toPx()
        awaitEachGesture {
            // Consumed downs are accepted too, so a parent that consumes the down still lets the
            // tile see the gesture.
            val down = awaitFirstDown(requireUnconsumed = false)
            // true: released in time, false: moved past the slop, null: held past the timeout
            val outcome = withTimeoutOrNull(holdMillis) {
                var result: Boolean? = null
                while (result == null) {
                    // Only the pointer from the first down is tracked, and extra fingers are
                    // ignored.
                    val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
                    result = when {
                        // A pointer missing from the event counts as released, which makes it a
                        // tap.
                        change == null || !change.pressed -> true
                        (change.position - down.position).getDistance() > slopPx -> false
                        else -> null
                    }
                }
                result
            }
            // The press flag is raised only once the outcome is known, so a tap shows true then
            // false back to back, a drag past the slop does the same with no callback, and a long
            // press stays pressed until release.
            currentOnPressChange(true)
            when (outcome) {
                null -> {
                    currentOnLongPress()
                    // Keeps the gesture, and with it the pressed state, open until the finger
                    // lifts or the gesture is cancelled.
                    waitForUpOrCancellation()
                }
                true -> currentOnTap()
                false -> {}
            }
            currentOnPressChange(false)
        }
    }
}

/**
 * Visual-only tile press-down scale, driven by whether [itemId] is the pressed item.
 * Scale updates are held back while [isPageDragging] is true.
 */
@Composable
fun rememberTilePressScale(
    itemId: Int,
    pressedItemId: Int?,
    isPageDragging: State<Boolean>,
): State<Float> {
    val anim = remember { Animatable(1f) }
    val spring = remember { AppAnimations.springSpec(0.25, 1.0) }
    val pressed = pressedItemId == itemId
    // Each change of pressed restarts the effect, so the new target is snapped to unless a drag is
    // running at that moment.
    LaunchedEffect(pressed) {
        var firstCollection = true
        // collectLatest cancels a running animateTo when dragging flips, and while dragging
        // nothing moves. When the drag ends, the scale animates to the target.
        snapshotFlow { isPageDragging.value }.collectLatest { dragging ->
            if (!dragging) {
                val target = if (pressed) Motion.TILE_PRESS_SCALE else 1f
                if (firstCollection) {
                    // Snap on the first emission, animate on later ones.
                    anim.snapTo(target)
                } else {
                    anim.animateTo(target, spring)
                }
            }
            // Cleared even when the first value is "dragging", so a press made mid-drag animates
            // once the drag ends.
            firstCollection = false
        }
    }
    return anim.asState()
}

@Composable
fun MenuGridView(
    page: MenuPageModel,
    columns: Int,
    rows: Int,
    onTap: (MenuItemModel) -> Unit,
    prepStats: Map<Int, ItemPrepStat> = emptyMap(),
    isPageDragging: State<Boolean> = menuGridNeverDragging,
    onLongPress: ((MenuItemModel) -> Unit)? = null,
    showImages: Boolean = false,
    isAtLimit: (MenuItemModel) -> Boolean = { false },
    hiddenItemIds: Set<Int> = emptySet(),
    modifier: Modifier = Modifier
) {
    var pressedItemId by remember { mutableStateOf<Int?>(null) }
    var selectedItemId by remember { mutableStateOf<Int?>(null) }
    val gridItems = remember(page.items) {
        HashMap<Int, MenuItemModel>(page.items.size * 2).apply {
            // First item wins when several share a grid position.
            page.items.forEach { if (!containsKey(it.gridPosition)) put(it.gridPosition, it) }
        }
    }
    // Clamped so a zero or negative layout still gives a 1×1 grid.
    val effectiveColumns = maxOf(1, page.columns(columns))
    val effectiveRows = maxOf(1, page.rows(rows))
    val gap = 8.dp
    val outer = 10.dp

    // Tile at a flat grid cell index, or null when the cell is empty or its item is hidden.
    fun item(gridIndex: Int): MenuItemModel? {
        val model = gridItems[gridIndex] ?: return null
        if (model.itemId in hiddenItemIds) return null
        return model
    }

    BoxWithConstraints(modifier.fillMaxSize()) {
        val viewConfiguration = LocalViewConfiguration.current
        val tapSlop = with(LocalDensity.current) { viewConfiguration.touchSlop.toDp() }

        Column(
            Modifier
                .padding(outer)
                .fillMaxSize(),
        ) {
            for (r in 0 until effectiveRows) {
                Row(
                    if (r > 0) Modifier.padding(top = gap).fillMaxWidth().weight(1f)
                    else Modifier.fillMaxWidth().weight(1f),
                ) {
                    for (c in 0 until effectiveColumns) {
                        // Row-major index, for example r = 2, c = 1 with 4 columns gives 9,
                        // matched against gridPosition.
                        val gridIndex = (r * effectiveColumns) + c
                        val menuItem = item(gridIndex)
                        if (menuItem != null) {
                            val itemId = menuItem.itemId
                            val overLimit = isAtLimit(menuItem)
                            val stats = prepStats[itemId]
                            val isPressed = pressedItemId == itemId
                            val scale = rememberTilePressScale(itemId, pressedItemId, isPageDragging)
                            key(itemId, gridIndex) {
                                Box(
                                    Modifier
                                        .then(if (c > 0) Modifier.padding(start = gap) else Modifier)
                                        .weight(1f)
                                        .fillMaxHeight()
                                        .graphicsLayer {
                                            scaleX = scale.value
                                            scaleY = scale.value
                                            clip = false
                                        }
                                        .clip(RoundedCornerShape(10.dp))
                                        .tileTapAndHold(
                                            onPressChange = { pressed -> pressedItemId = if (pressed) itemId else null },
                                            onTap = {
                                                selectedItemId = null
                                                if (!overLimit) onTap(menuItem)
                                            },
                                            onLongPress = {
                                                selectedItemId = itemId
                                                onLongPress?.invoke(menuItem)
                                            },
                                            key = itemId,
                                            slop = tapSlop,
                                            holdMillis = viewConfiguration.longPressTimeoutMillis,
                                        ),
                                ) {
                                    MenuItemTile(
                                        item = menuItem,
                                        stats = stats,
                                        isPressed = isPressed,
                                        contentAlpha = if (overLimit) 0.65f else 1f,
                                        showImageBg = showImages,
                                        modifier = Modifier.fillMaxSize(),
                                    )
                                    // The selected-name label is hidden while the page is being
                                    // dragged.
                                    if (selectedItemId == itemId && !isPageDragging.value) {
                                        SelectedTileInfo(menuItem.name, Modifier.align(Alignment.BottomCenter).padding(8.dp))
                                    }
                                }
                            }
                        } else {
                            // Empty or hidden cells keep the same weight and gap so the columns
                            // stay aligned.
                            Spacer(
                                if (c > 0) Modifier.padding(start = gap).weight(1f).fillMaxHeight()
                                else Modifier.weight(1f).fillMaxHeight(),
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Motion constants of the menu grid. */
object Motion {
    /** Scale of a menu tile while it is held down. */
    const val TILE_PRESS_SCALE = 0.94f
}

/**
 * One tile of [MenuGridView]: the menu cell sized to the space it gets, faded by [contentAlpha]
 * (items at their stock limit) and darkened slightly while pressed.
 */
@Composable
fun MenuItemTile(
    item: MenuItemModel,
    stats: ItemPrepStat?,
    isPressed: Boolean,
    contentAlpha: Float,
    showImageBg: Boolean,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier.graphicsLayer { alpha = contentAlpha }) {
        MenuItemCell(item, stats, maxWidth.value, maxHeight.value, showImageBg, false, Modifier.fillMaxSize())
        if (isPressed) {
            Box(
                Modifier
                    .matchParentSize()
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.Black.copy(alpha = 0.06f)),
            )
        }
    }
}

/** Full name of a long-pressed tile, shown over its lower edge (names on tiles may be cut). */
@Composable
fun SelectedTileInfo(name: String, modifier: Modifier = Modifier) {
    Text(
        text = name,
        style = AppFont.caption.bold(),
        color = Color.White,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        textAlign = TextAlign.Center,
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Color.Black.copy(alpha = 0.72f))
            .padding(horizontal = 8.dp, vertical = 4.dp),
    )
}
