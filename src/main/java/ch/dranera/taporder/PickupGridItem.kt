/*
 * Renders one pickup-number tile in a lazy grid, wrapping the chip in a scale-and-fade visibility
 * animation and a 250 ms placement animation. The shared appeared set decides whether a freshly
 * composed tile starts shown or pops in. The leaving map turns the tile toward its exit, and
 * pruneLeaving, after the same 250 ms, drops the row and clears both marks.
 */
package ch.dranera.taporder

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntOffset

/** One animated grid tile: pops in unless its key was already shown, plays the pop-out while the
 *  entry is marked [leaving] (the pruner removes the row once it lands), and animates any change of
 *  placement within the grid. */
@Composable
fun LazyGridItemScope.PickupGridItem(
    items: List<PickupNumberEntry>,
    index: Int,
    appeared: HashSet<String>,
    column: ColumnScope,
    leaving: MutableState<Map<String, Int>>,
    emphasis: Boolean,
    tint: Color,
    fontSize: State<Float>,
) {
    val entry = items[index]
    // Remembered per composition of the tile: a key already in appeared starts visible, so
    // scrolling back or recomposing does not replay the pop-in.
    val state = remember { MutableTransitionState(entry.key in appeared) }
    appeared.add(entry.key)
    // Reassigned on every recomposition; a key in leaving starts the exit, whose 250 ms matches
    // pruneLeaving's delay.
    state.targetState = entry.key !in leaving.value
    // animateItem gets null fades, so only AnimatedVisibility animates appearance and the grid
    // animates moves.
    val motion = tween<IntOffset>(250, easing = EaseInOut)
    with(column) {
        AnimatedVisibility(
            visibleState = state,
            modifier = Modifier.animateItem(fadeInSpec = null, placementSpec = motion, fadeOutSpec = null),
            enter = scaleIn(animationSpec = tween(250, easing = EaseInOut)) +
                fadeIn(animationSpec = tween(250, easing = EaseInOut)),
            exit = scaleOut(animationSpec = tween(250, easing = EaseInOut)) +
                fadeOut(animationSpec = tween(250, easing = EaseInOut)),
            label = "pickupNumber",
        ) {
            PickupNumberChip(entry, emphasis, tint, fontSize)
        }
    }
}
