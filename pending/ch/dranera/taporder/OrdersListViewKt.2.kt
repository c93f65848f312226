package ch.dranera.taporder

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppAnimations
import ch.dranera.taporder.core.secondarySystemGroupedBackground
import ch.dranera.taporder.core.systemGroupedBackground
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@Composable
private fun OrdersSwipeActionRow(
    rowKey: String,
    openRowKey: MutableState<String?>,
    leading: List<OrdersSwipeAction>,
    trailing: List<OrdersSwipeAction>,
    rowBackground: Color? = null,
    onTap: () -> Unit,
    content: @Composable () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Every action gets one 80 dp cell. The rows below are sized as cell width times count.
    val cellWidth = 80.dp
    val density = LocalDensity.current
    val cellPx = with(density) { cellWidth.toPx() }
    // Pixel widths that bound the drag: the offset stays within -trailingWidth..leadingWidth.
    val leadingWidth = leading.size * cellPx
    val trailingWidth = trailing.size * cellPx
    val offsetX = remember { Animatable(0f) }
    val settleSpring = remember {
        AppAnimations.springSpec(0.35, 1.0)
    }

    // Close this row's swipe actions once it is no longer the open row.
    LaunchedEffect(openRowKey.value) {
        // Runs on every change of the open key. Rows already at rest skip the animation.
        if (openRowKey.value != rowKey && offsetX.value != 0f) {
            offsetX.animateTo(0f, settleSpring)
        }
    }

    // The action cells come first and the card after, so the card draws over them and reveals them
    // only when offset.
    Box(modifier = Modifier.fillMaxWidth()) {
        // Action cells sit behind the sliding row.
        Box(modifier = Modifier.matchParentSize()) {
            if (leading.isNotEmpty()) {
                Row(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .fillMaxHeight()
                        .width(cellWidth * leading.size),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (action in leading) {
                        OrdersSwipeActionCell(
                            action = action,
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                            onTap = {
                                leadingActionTap(
                                    scope, openRowKey, rowKey, action, offsetX, settleSpring
                                )
                            },
                        )
                    }
                }
            }
            if (trailing.isNotEmpty()) {
                Row(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight()
                        .width(cellWidth * trailing.size),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (action in trailing) {
                        OrdersSwipeActionCell(
                            action = action,
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                            onTap = {
                                trailingActionTap(
                                    scope, openRowKey, rowKey, action, offsetX, settleSpring
                                )
                            },
                        )
                    }
                }
            }
        }

        // Card content layer slides horizontally.
        val cardModifier = Modifier
            .offset { IntOffset(offsetX.value.roundToInt(), 0) }
            .fillMaxWidth()
            .then(
                if (rowBackground != null) {
                    // The opaque base under rowBackground keeps a translucent tint from showing
                    // the action cells through the card.
                    Modifier
                        .background(Color.systemGroupedBackground)
                        .background(rowBackground)
                } else {
                    Modifier.background(Color.secondarySystemGroupedBackground)
                }
            )
            .pointerInput(leadingWidth, trailingWidth) {
                // One tracker serves every drag of this handler. It is reset at end or cancel so
                // samples never carry into the next drag.
                val velocityTracker = VelocityTracker()
                detectHorizontalDragGestures(
                    onHorizontalDrag = { change, dragAmount ->
                        change.consume()
                        velocityTracker.addPosition(
                            change.uptimeMillis,
                            change.position,
                        )
                        val newOffset = (offsetX.value + dragAmount).coerceIn(-trailingWidth, leadingWidth)
                        scope.launch { offsetX.snapTo(newOffset) }
                    },
                    onDragEnd = {
                        val velocity = velocityTracker.calculateVelocity().x
                        val target = when {
                            // Opens past half the action width or on a fling faster than 500 px/s.
                            // With two leading cells at density 2, cellPx is 160 and leadingWidth
                            // 320, so the row opens once dragged past 160 px. With no leading
                            // actions leadingWidth is 0, so a rightward fling settles closed.
                            offsetX.value > leadingWidth * 0.5f || velocity > 500 -> leadingWidth
                            offsetX.value < -trailingWidth * 0.5f || velocity < -500 -> -trailingWidth
                            else -> 0f
                        }
                        velocityTracker.resetTracking()
                        if (target != 0f) {
                            // Only the row that settles open claims the key. Any other open row
                            // sees the change and closes itself through the effect above.
                            openRowKey.value = rowKey
                        } else if (openRowKey.value == rowKey) {
                            openRowKey.value = null
                        }
                        scope.launch {
                            offsetX.animateTo(target, settleSpring)
                        }
                    },
                    onDragCancel = {
                        velocityTracker.resetTracking()
                        scope.launch {
                            // A cancelled drag always settles closed, whatever the position, and
                            // releases the key if this row held it.
                            offsetX.animateTo(0f, settleSpring)
                        }
                        if (openRowKey.value == rowKey) openRowKey.value = null
                    },
                )
            }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) {
                // If any row currently has open swipe actions, a tap anywhere on the card
                // collapses the open row instead of triggering the tap.
                val anyOpen = openRowKey.value != null
                if (anyOpen) {
                    closeRowTap(offsetX, openRowKey, rowKey, scope, onTap, settleSpring)
                } else {
                    onTap()
                }
            }

        Box(modifier = cardModifier) {
            content()
        }
    }
}
