/*
 * Shows a message banner at the top that can be tapped or swiped away upward. One Animatable holds
 * the vertical offset in dp. Drag deltas snap it, the drag end decides between dismissing and
 * sliding back, and a new title or text resets it. The dismiss and tap callbacks are read through
 * updated-state holders, so gestures started earlier call the latest lambdas.
 */
package ch.dranera.taporder

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.thickMaterial
import ch.dranera.taporder.core.weight
import kotlinx.coroutines.launch

/**
 * In-app banner for an incoming message at the top of the screen. A tap calls [onTap] (by default
 * it dismisses the banner); an upward swipe past 60 dp dismisses it; a shorter swipe slides it back.
 */
@Composable
fun TopNotificationBanner(title: String, text: String, onDismiss: () -> Unit, modifier: Modifier = Modifier, onTap: () -> Unit = onDismiss) {
    // The offset stays at 0 or below, because the drag handler clamps every new value with
    // coerceAtMost(0f).
    val wischY = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // The drag-stop coroutine and the click use these holders, so a recomposed onDismiss or onTap
    // takes effect without restarting gestures.
    val currentOnDismiss = rememberUpdatedState(onDismiss)
    val currentOnTap = rememberUpdatedState(onTap)
    // A new message resets the offset, so a half-swiped banner does not carry over to the next
    // title or text.
    LaunchedEffect(title, text) { topNotificationBannerReset(wischY) }
    // Each drag delta launches a snap to the current value plus the delta. Dragging downward from
    // rest therefore stays at 0.
    Column(
        modifier = modifier
            .statusBarsPadding()
            .padding(12.dp)
            .offset(y = wischY.value.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.thickMaterial)
            .draggable(
                state = rememberDraggableState { delta ->
                    scope.launch { topNotificationBannerSnapTo(wischY, (wischY.value + delta).coerceAtMost(0f)) }
                },
                orientation = Orientation.Vertical,
                onDragStopped = {
                    if (wischY.value < -60f) {
                        // The threshold compares the offset value used as dp, so a swipe that ends
                        // at -61 dismisses and one at -59 slides back. The slide-in and dismiss
                        // helpers run one after the other inside the drag-stop coroutine.
                        topNotificationBannerSlideIn(wischY)
                        topNotificationBannerDismiss(wischY, currentOnDismiss)
                    } else {
                        // Any shorter swipe returns the banner to its resting offset.
                        topNotificationBannerSlideBack(wischY)
                    }
                },
            )
            .clickable { currentOnTap.value() }
            .padding(14.dp),
    ) {
        Text(title, style = AppFont.subheadline.weight(FontWeight.SemiBold))
        // Long texts are cut at three lines.
        Text(text, color = Color.secondaryLabel, style = AppFont.subheadline, maxLines = 3)
    }
}
