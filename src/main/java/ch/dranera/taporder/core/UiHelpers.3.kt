package ch.dranera.taporder.core

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.zIndex

// MARK: - Full Screen Cover

@Composable
fun FullScreenCover(
    visible: Boolean,
    modifier: Modifier = Modifier,
    zIndex: Float = 10f,
    background: Color = Color.systemBackground,
    content: @Composable () -> Unit
) {
    // The offset lambda returns the full height, so the cover rises from the bottom edge and
    // leaves downward.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier.fillMaxSize().zIndex(zIndex),
        enter = slideInVertically(animationSpec = AppAnimations.appStandardIntOffset) { it },
        exit = slideOutVertically(animationSpec = AppAnimations.appStandardIntOffset) { it }
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(background)
                // Swallow touches so they don't reach the content underneath.
                .pointerInput(Unit) {
                    detectTapGestures { }
                }
        ) {
            content()
        }
    }
}

@Composable
fun <T : Any> FullScreenCoverItem(
    item: T?,
    modifier: Modifier = Modifier,
    zIndex: Float = 10f,
    background: Color = Color.systemBackground,
    content: @Composable (T) -> Unit
) {
    // Keeps the last non-null item so the content stays visible while the cover slides out.
    val cached = remember { mutableStateOf(item) }
    // Only non-null items are cached, so setting item to null leaves the last one in place. The
    // inequality check keeps composition from writing the same value again.
    if (item != null && cached.value != item) {
        cached.value = item
    }

    // Visibility follows the live item, not the cache, so a null item starts the exit slide while
    // the cached content stays drawn.
    FullScreenCover(
        visible = item != null,
        modifier = modifier,
        zIndex = zIndex,
        background = background
    ) {
        // Null only if item has never been non-null.
        cached.value?.let { visibleItem ->
            content(visibleItem)
        }
    }
}
