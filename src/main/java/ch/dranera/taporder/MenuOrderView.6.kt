package ch.dranera.taporder

import ch.dranera.taporder.core.systemBackground
import ch.dranera.taporder.core.tertiaryLabel
import ch.dranera.taporder.core.secondarySystemBackground
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.key
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.background
import androidx.compose.ui.layout.layoutId
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.systemOrange
import java.util.UUID
import kotlin.math.roundToInt

/**
 * Error state with a warning icon, a headline and the message, centred as one group in the
 * available height.
 */
@Composable
internal fun MenuOrderErrorView(message: String) {
    Column(
        modifier = Modifier.fillMaxWidth().fillMaxHeight(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This spacer and the one at the end share the leftover height equally, so the group sits
        // vertically centred.
        Spacer(Modifier.weight(1f))
        SymbolIcon("exclamationmark.triangle.fill", size = 36.dp, tint = Color.systemOrange)
        Text(
            "Speisekarte konnte nicht geladen werden",
            style = AppFont.headline,
            color = Color.label,
            textAlign = TextAlign.Center,
        )
        Text(
            message,
            style = AppFont.subheadline,
            color = Color.secondaryLabel,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 24.dp),
        )
        Spacer(Modifier.weight(1f))
    }
}

/** Loaded body: menu panel and cart panel, stacked or side by side depending on the available size. */
@Composable
internal fun MenuOrderLoadedContent(
    menu: MenuDataModel,
    cart: List<CartLine>,
    activeSwipeLineId: UUID?,
    selectedPageId: MutableState<Int?>,
    pageDrag: Animatable<Float, AnimationVector1D>,
    isPageDragging: MutableState<Boolean>,
    cartSplitRatio: MutableState<Float>,
    cartResize: CartResizeState,
    prepStats: Map<Int, ItemPrepStat>,
    onIncrement: (CartLine) -> Unit,
    onRemove: (CartLine) -> Unit,
    onClear: () -> Unit,
    onOpenDetail: (CartLine) -> Unit,
    onEditQuantity: (CartLine) -> Unit,
    onDeleteAll: (CartLine) -> Unit,
    onTapItem: (MenuItemModel) -> Unit,
    onLongPressItem: (MenuItemModel) -> Unit,
    isAtLimit: (MenuItemModel) -> Boolean = { false },
    hiddenItemIds: Set<Int> = emptySet(),
    banners: List<CartHintBannerModel> = emptyList(),
    headerAccessory: (@Composable () -> Unit)? = null,
) {
    val pages = menu.pages
    val density = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Compact only when strictly taller than wide; a square area uses the side-by-side layout.
        val compact = maxWidth < maxHeight

        val menuPanel: @Composable () -> Unit = {
            MenuPanel(
                menu = menu,
                pages = pages,
                selectedPageId = selectedPageId.value,
                onSelectPage = { selectedPageId.value = it },
                pageDrag = pageDrag,
                cartItemCount = cart.sumOf { it.quantity },
                isPageDragging = isPageDragging,
                headerAccessory = headerAccessory,
                prepStats = prepStats,
                onTapItem = onTapItem,
                onLongPressItem = onLongPressItem,
                isAtLimit = isAtLimit,
                hiddenItemIds = hiddenItemIds,
            )
        }

        if (compact) {
            // Menu on top, banners and cart below, split by cartSplitRatio.
            val availH = with(density) { maxHeight.toPx() }
            // Keyed on the pixel height, so the resize state hears about new bounds only when the
            // height changes, not on every recomposition.
            LaunchedEffect(availH) { cartResize.onBoundsChanged(availH) }
            // The split ratio is read during composition, so a change to cartSplitRatio recomposes
            // and re-runs the measure block below.
            val ratio = cartSplitRatio.value.toFloat()
            Layout(
                content = {
                    menuPanel()
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal)),
                    ) {
                        CartHintBanners(banners)
                        CartPanel(
                            lines = cart,
                            activeSwipeLineId = activeSwipeLineId,
                            onIncrement = onIncrement,
                            onRemove = onRemove,
                            onClear = onClear,
                            onOpenDetail = onOpenDetail,
                            onEditQuantity = onEditQuantity,
                            onDeleteAll = onDeleteAll,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    SplitDragHandle(modifier = Modifier.layoutId(0))
                },
                modifier = Modifier.fillMaxSize(),
            ) { measurables, constraints ->
                val totalH = constraints.maxHeight
                // The handle height is rounded to whole pixels so it can be compared with the
                // integer cart height.
                val dragPx = with(density) { SPLIT_DRAG_HEIGHT.toPx() }.roundToInt()
                // For example, totalH 1000 and ratio 0.3 give cartH 300 and menuH 700. The
                // coerceIn keeps a ratio outside 0..1 from giving a negative or oversized height.
                val cartH = (totalH * ratio).roundToInt().coerceIn(0, totalH)
                val menuH = (totalH - cartH).coerceAtLeast(0)
                // End the drag once the cart is less than twice the handle height.
                if (cartH < 2 * dragPx) cartResize.endDrag()
                // Children tagged with layoutId 0 are skipped, so this finds the first untagged
                // child. first throws if every child is tagged.
                val contentIdx = measurables.indices.first { measurables[it].layoutId != 0 }
                val handleIdx = 1 - contentIdx
                val menuP = measurables[contentIdx].measure(
                    Constraints.fixed(constraints.maxWidth, menuH),
                )
                // The cart takes the height the menu leaves.
                val cartP = measurables[handleIdx].measure(
                    Constraints.fixed(
                        constraints.maxWidth,
                        (totalH - menuP.height).coerceAtLeast(0),
                    ),
                )
                // The layout always takes the full incoming size. The second placeable starts
                // right where the first one ends.
                layout(constraints.maxWidth, totalH) {
                    menuP.placeRelative(0, 0)
                    cartP.placeRelative(0, menuP.height)
                }
            }
        } else {
            // Side by side: menu, banners and the resizable cart column.
            val handleW = 8.dp
            val handlePx = with(density) { handleW.toPx() }
            // Keyed on the pixel width, the counterpart of the height key in the compact branch.
            LaunchedEffect(maxWidth) {
                cartResize.onBoundsChanged(with(density) { maxWidth.toPx() })
            }
            // This fraction applies to the width of the cart Layout only, not to the whole row.
            val cartFraction = cartSplitRatio.value.toFloat()
            Row(Modifier.fillMaxSize()) {
                // The row weights are 1.6 : 0.75 : 1, so the menu gets about 1.6 / 3.35 ≈ 48% of
                // the row width.
                Box(Modifier.weight(1.6f).fillMaxHeight()) { menuPanel() }
                BannerHost(banners, Modifier.weight(0.75f).fillMaxHeight())
                Layout(
                    content = {
                        CartHintBanners(banners)
                        CartPanel(
                            lines = cart,
                            activeSwipeLineId = activeSwipeLineId,
                            onIncrement = onIncrement,
                            onRemove = onRemove,
                            onClear = onClear,
                            onOpenDetail = onOpenDetail,
                            onEditQuantity = onEditQuantity,
                            onDeleteAll = onDeleteAll,
                            modifier = Modifier.weight(1f),
                        )
                        SplitDragHandle(
                            modifier = Modifier.width(handleW).fillMaxHeight().layoutId(0),
                        )
                    },
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                ) { measurables, constraints ->
                    val totalW = constraints.maxWidth
                    // For example, totalW 400 and fraction 0.75 give cartW 300, which leaves 100
                    // px for the second placeable. A fraction above 1 is capped at the full width.
                    val cartW = (totalW * cartFraction).roundToInt().coerceAtMost(totalW)
                    // End the drag when the boundary comes within a handle width of either edge.
                    if (kotlin.math.abs(cartW - totalW) < handlePx.roundToInt() ||
                        cartW < handlePx.roundToInt()
                    ) cartResize.endDrag()
                    val contentIdx = measurables.indices.first { measurables[it].layoutId != 0 }
                    val handleIdx = 1 - contentIdx
                    val contentP = measurables[contentIdx].measure(
                        Constraints.fixed(cartW, constraints.maxHeight),
                    )
                    // This child takes whatever width the first one leaves, never less than zero.
                    val handleP = measurables[handleIdx].measure(
                        Constraints.fixed((totalW - cartW).coerceAtLeast(0), constraints.maxHeight),
                    )
                    layout(totalW, constraints.maxHeight) {
                        contentP.placeRelative(0, 0)
                        // placeRelative mirrors these x positions in right-to-left layouts.
                        handleP.placeRelative(contentP.width, 0)
                    }
                }
            }
        }
    }
}

/** Height of the drag handle between menu and cart in the stacked layout. */
internal val SPLIT_DRAG_HEIGHT = 18.dp

/** Grabber between menu and cart: a short rounded bar centred in its area. */
@Composable
internal fun SplitDragHandle(modifier: Modifier = Modifier) {
    Box(modifier.background(Color.secondarySystemBackground), contentAlignment = Alignment.Center) {
        Box(
            Modifier
                .size(width = 36.dp, height = 5.dp)
                .clip(RoundedCornerShape(50))
                .background(Color.tertiaryLabel),
        )
    }
}

/** The active hint banners above the cart; nothing when there are none. */
@Composable
internal fun CartHintBanners(banners: List<CartHintBannerModel>) {
    if (banners.isEmpty()) return
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        banners.forEach { banner -> key("banner-${banner.id}") { CartHintBanner(banner.kind, banner.text) } }
    }
}

/** Column of hint banners beside the cart in the side-by-side layout; scrolls when they don't fit. */
@Composable
internal fun BannerHost(banners: List<CartHintBannerModel>, modifier: Modifier = Modifier) {
    Column(
        modifier.verticalScroll(rememberScrollState()).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        banners.forEach { banner -> key("banner-${banner.id}") { CartHintBanner(banner.kind, banner.text) } }
    }
}

/** The cart of the order screen: [CartView] with the swiped line highlighted. */
@Composable
internal fun CartPanel(
    lines: List<CartLine>,
    activeSwipeLineId: UUID?,
    onIncrement: (CartLine) -> Unit,
    onRemove: (CartLine) -> Unit,
    onClear: () -> Unit,
    onOpenDetail: (CartLine) -> Unit,
    onEditQuantity: (CartLine) -> Unit,
    onDeleteAll: (CartLine) -> Unit,
    modifier: Modifier = Modifier,
) {
    CartView(
        lines = lines,
        activeLineId = activeSwipeLineId,
        onIncrement = onIncrement,
        onRemove = onRemove,
        onClear = onClear,
        onOpenDetail = onOpenDetail,
        onEditQuantity = onEditQuantity,
        onDeleteAll = onDeleteAll,
        modifier = modifier,
    )
}

/**
 * The menu side of the order screen: page tabs (with more than one page) beside the optional
 * header accessory, then the swipeable pages of item tiles.
 */
@Composable
internal fun MenuPanel(
    menu: MenuDataModel,
    pages: List<MenuPageModel>,
    selectedPageId: Int?,
    onSelectPage: (Int) -> Unit,
    pageDrag: Animatable<Float, AnimationVector1D>,
    cartItemCount: Int,
    isPageDragging: MutableState<Boolean>,
    headerAccessory: (@Composable () -> Unit)?,
    prepStats: Map<Int, ItemPrepStat>,
    onTapItem: (MenuItemModel) -> Unit,
    onLongPressItem: (MenuItemModel) -> Unit,
    isAtLimit: (MenuItemModel) -> Boolean,
    hiddenItemIds: Set<Int>,
) {
    val currentSelected = rememberUpdatedState(selectedPageId)
    val currentOnSelect = rememberUpdatedState(onSelectPage)
    // The pager reads and writes the page as state; reads go to the caller's id (first page when
    // none is selected), writes to onSelectPage.
    val pageState = remember(pages) {
        object : MutableState<Int> {
            override var value: Int
                get() = currentSelected.value ?: pages.firstOrNull()?.id ?: 0
                set(v) { currentOnSelect.value(v) }
            override fun component1(): Int = value
            override fun component2(): (Int) -> Unit = { value = it }
        }
    }
    val selectedForTabs = remember { derivedStateOf { currentSelected.value } }
    Column(Modifier.fillMaxSize().background(Color.systemBackground)) {
        if (pages.size > 1 || headerAccessory != null) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) {
                    if (pages.size > 1) MenuOrderPageTabs(pages, selectedForTabs) { onSelectPage(it.id) }
                }
                headerAccessory?.invoke()
            }
        }
        if (pages.isEmpty()) {
            Spacer(Modifier.weight(1f))
            Text(
                "Keine Seite verfügbar.",
                color = Color.secondaryLabel,
                style = AppFont.subheadline,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )
            Spacer(Modifier.weight(1f))
        } else {
            MenuPagerArea(
                menu = menu,
                pages = pages,
                selectedPageId = pageState,
                pageDrag = pageDrag,
                isPageDragging = isPageDragging,
                prepStats = prepStats,
                onTapItem = onTapItem,
                onLongPressItem = onLongPressItem,
                isAtLimit = isAtLimit,
                hiddenItemIds = hiddenItemIds,
            )
        }
    }
}
