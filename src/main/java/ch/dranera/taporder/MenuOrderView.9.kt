package ch.dranera.taporder

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

private const val MENU_PAGE_TURN_VELOCITY_DP = 110

@Composable
internal fun BoxWithConstraintsScope.menuPagerAreaContent(
    menuPages: List<MenuPageModel>,
    currentPageIndex: MutableState<Int>,
    pageDrag: Animatable<Float, AnimationVector1D>,
    menuPagerPages: State<List<MenuPageModel>>,
    scope: CoroutineScope,
    isDraggingPage: MutableState<Boolean>,
    contents: MenuPagerGridContents,
) {
    val widthPx = constraints.maxWidth.toFloat()
    val widthDp = maxWidth
    val pageCount = menuPages.size
    val currentPage = menuOrderCurrentPage(menuPages, currentPageIndex.value)
    // If no page matches the current id, the window is anchored at index 0.
    val scrollAnchorIndex = menuPages.indexOfFirst { it.id == currentPage?.id }.takeIf { it >= 0 } ?: 0
    val scrollAnchorIndexState = rememberUpdatedState(scrollAnchorIndex)
    // Previous, current and next page, wrapping around; a single page sits alone in the middle slot.
    val windowEntries = if (pageCount == 1) {
        listOf(MenuPagerWindowEntry(1, menuPages[0]))
    } else {
        listOf(
            MenuPagerWindowEntry(0, menuPages[(scrollAnchorIndex - 1 + pageCount) % pageCount]),
            MenuPagerWindowEntry(1, menuPages[scrollAnchorIndex]),
            MenuPagerWindowEntry(2, menuPages[(scrollAnchorIndex + 1) % pageCount]),
        )
    }
    // With several pages the row is shifted one page width left so the middle slot is visible.
    val rowOffset = if (pageCount == 1) 0f else -widthPx
    Row(
        modifier = Modifier
            .fillMaxHeight()
            .wrapContentWidth(align = Alignment.Start, unbounded = true)
            .offset { IntOffset((pageDrag.value + rowOffset).roundToInt(), 0) }
            .menuPagerGesture(
                width = widthPx,
                pages = menuPagerPages,
                currentIndex = scrollAnchorIndexState,
                pageDrag = pageDrag,
                scope = scope,
                onDraggingChanged = { isDraggingPage.value = it },
                onSelectPage = { currentPageIndex.value = it },
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        windowEntries.forEach { entry ->
            Box(
                modifier = Modifier
                    .width(widthDp)
                    .fillMaxHeight(),
                contentAlignment = Alignment.TopStart,
            ) {
                contents.contentFor(entry, pageCount)?.invoke()
            }
        }
    }
}

fun Modifier.menuPagerGesture(
    width: Float,
    pages: State<List<MenuPageModel>>,
    currentIndex: State<Int>,
    pageDrag: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    onDraggingChanged: (Boolean) -> Unit,
    onSelectPage: (Int) -> Unit,
): Modifier = pointerInput(width, pages, currentIndex) {
    val decay = exponentialDecay<Float>()
    val touchSlop = 18.dp.toPx()
    val velocityThreshold = MENU_PAGE_TURN_VELOCITY_DP.dp.toPx()
    val reboundVelocity = 80.dp.toPx()
    awaitEachGesture {
        menuPagerGestureDrag(
            pages = pages,
            touchSlop = touchSlop,
            onDraggingChanged = onDraggingChanged,
            widthPx = width,
            scope = scope,
            currentPageIndex = currentIndex,
            decay = decay,
            velocityThreshold = velocityThreshold,
            reboundVelocity = reboundVelocity,
            pageDrag = pageDrag,
            onSelectPage = onSelectPage,
        )
    }
}

private suspend fun AwaitPointerEventScope.menuPagerGestureDrag(
    pages: State<List<MenuPageModel>>,
    touchSlop: Float,
    onDraggingChanged: (Boolean) -> Unit,
    widthPx: Float,
    scope: CoroutineScope,
    currentPageIndex: State<Int>,
    decay: DecayAnimationSpec<Float>,
    velocityThreshold: Float,
    reboundVelocity: Float,
    pageDrag: Animatable<Float, AnimationVector1D>,
    onSelectPage: (Int) -> Unit,
) {
    val menuPages = pages.value
    // With zero or one page, no drag is tracked.
    if (menuPages.size <= 1) return
    // Requiring an unconsumed down means presses already claimed by page content never start a
    // page drag.
    val down = awaitFirstDown(requireUnconsumed = true)
    val velocityTracker = VelocityTracker()
    var dragStarted = false
    var totalDrag = 0f

    while (true) {
        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: return
        if (!change.pressed) break
        val dragDelta = change.positionChange().x
        totalDrag += dragDelta
        velocityTracker.addPosition(change.uptimeMillis, change.position)
        // Pointer changes are consumed only once the net horizontal movement passes the 18 dp
        // slop, so taps and small moves still reach the page content.
        if (!dragStarted && kotlin.math.abs(totalDrag) > touchSlop) {
            dragStarted = true
            onDraggingChanged(true)
            change.consume()
        } else if (dragStarted) {
            change.consume()
        }
        if (dragStarted) {
            val toward = totalDrag < 0f
            scope.launch {
                // The offset is clamped to one page width on the side of the net drag: [-width, 0]
                // while the total is leftward, [0, width] otherwise.
                pageDrag.snapTo((pageDrag.value + dragDelta).coerceIn(if (toward) -widthPx else 0f, if (toward) 0f else widthPx))
            }
        }
    }

    if (!dragStarted) return

    onDraggingChanged(false)
    val velocity = velocityTracker.calculateVelocity().x
    val toward = totalDrag < 0f
    // At index 0 dragging left, or at the last index dragging right, the settle target is offset 0
    // instead of a full page width.
    val isCyclicalHop = currentPageIndex.value == 0 && toward || currentPageIndex.value == menuPages.lastIndex && !toward
    val targetOffset = if (isCyclicalHop) 0f else if (toward) -widthPx else widthPx
    // A settle animation runs only when the offset is more than half a pixel from the target.
    val peeking = kotlin.math.abs(pageDrag.value - targetOffset) > 0.5f
    // Example with 4 pages at index 0: dragging left gives (0 + 1) % 4 = 1, and dragging right
    // gives (0 - 1 + 4) % 4 = 3.
    val targetPage = (currentPageIndex.value + if (toward) 1 else -1 + menuPages.size) % menuPages.size
    // Release velocity is scaled by reboundVelocity and clamped to ±1. Example: -400 px/s with
    // reboundVelocity 200 px gives 2, clamped to 1.
    val decayVelocity = (-velocity / reboundVelocity).coerceIn(-1f, 1f)
    val slowFraction = pageDrag.value / widthPx
    // The page changes only when the adjusted drag fraction is at least 0.15 and the release speed
    // does not exceed velocityThreshold. Otherwise this is null and the index is kept.
    val dragElapsed = ((slowFraction.takeIf { it in -1f..1f } ?: 0f) to targetPage)
        .takeIf { (if (it.first >= 0f == toward) it.first else it.first + (if (toward) -1f else 1f)) >= 0.15f }
        ?.second?.takeUnless { kotlin.math.abs(velocity) > velocityThreshold }

    scope.launch {
        when {
            peeking && velocity != 0f && kotlin.math.abs(velocity) < velocityThreshold ->
                pageDrag.animateDecay(decayVelocity, decay)
            peeking ->
                pageDrag.animateTo(targetOffset, menuPagerSettle(velocity, 80.dp.toPx(), velocityThreshold), velocity)
        }
        if (dragElapsed != null) {
            onSelectPage(dragElapsed)
        }
        // The offset returns to 0 after the index update, so the rebuilt window shows the selected
        // page in the middle slot.
        pageDrag.snapTo(0f)
    }
}

private fun menuPagerSettle(
    velocity: Float,
    reboundVelocity: Float,
    velocityThreshold: Float,
): SpringSpec<Float> {
    val speed = kotlin.math.abs(velocity)
    // Stiffness is MediumLow for slow and fast releases, and Medium between reboundVelocity and
    // velocityThreshold.
    val stiffness = when {
        speed < reboundVelocity -> Spring.StiffnessMediumLow
        speed < velocityThreshold -> Spring.StiffnessMedium
        else -> Spring.StiffnessMediumLow
    }
    return spring(
        dampingRatio = Spring.DampingRatioLowBouncy,
        stiffness = stiffness,
    )
}
