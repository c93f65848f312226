/*
 * Lays out the loaded order screen as a vertical split, with the cart on top, a thin divider, and
 * the menu pages below. The cart's share of the height is read from cartSplitRatio and animated,
 * and the menu area takes whatever height is left. While the user drags the cart's resize handle,
 * the offset is kept in resizeState. When the drag ends, that offset is turned into a new ratio
 * that is clamped and committed. CartResizeGuide reads the same resizeState and is drawn last, so
 * it sits on top of both areas.
 */
package ch.dranera.taporder

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppAnimations
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.separator
import java.util.UUID
import kotlin.math.max
import kotlin.math.min

@Composable
fun MenuOrderLoadedContent(
    cartSplitRatio: MutableState<Float>,
    resizeState: CartResizeState,
    cartEntries: List<CartEntryModel>,
    lastChangedEntryId: UUID?,
    onDecrement: (CartEntryModel) -> Unit,
    onIncrement: (CartEntryModel) -> Unit,
    onClearCart: () -> Unit,
    onRemove: (CartEntryModel) -> Unit,
    onSingleTap: (CartEntryModel) -> Unit,
    onDoubleTap: (CartEntryModel) -> Unit,
    calculationActions: List<CalculationActionModel>,
    onEditModifiers: (CartEntryModel, UUID) -> Unit,
    menuPages: List<MenuPageModel>,
    selectedPageId: MutableState<Int>,
    menuData: MenuDataModel,
    pageOffset: Animatable<Float, AnimationVector1D>,
    expandedMenuItemId: MutableState<UUID?>,
    itemCounts: Map<UUID, Int>,
    onAddToCart: (MenuItemModel) -> Unit,
    onFavoriteToggle: (UUID) -> Unit,
    onShowDeleteMenuItemAlert: (MenuItemModel) -> Unit,
    favoriteIds: Set<UUID>,
) {
    val density = LocalDensity.current

    // The constraints provide the measured height that the split is based on, and the guide placed
    // after the Column overlays it.
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
    ) {
        val totalHeight = with(density) { constraints.maxHeight.toDp() }
        // Drag end only changes the target value, so the cart glides to its new size instead of
        // jumping there.
        val animatedCartRatio by animateFloatAsState(
            targetValue = cartSplitRatio.value,
            animationSpec = AppAnimations.appStandard,
            label = "cartSplitRatio",
        )
        // For example, with totalHeight 800dp and a ratio of 0.4, the cart gets 320dp and the menu
        // gets 480dp.
        val cartHeight = totalHeight * animatedCartRatio
        val menuHeight = (totalHeight - cartHeight)

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
        ) {
            // Warenkorb
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(cartHeight),
                contentAlignment = Alignment.TopStart,
            ) {
                CartView(
                    cartEntries,
                    lastChangedEntryId,
                    onDecrement,
                    onIncrement,
                    onClearCart,
                    onRemove,
                    onSingleTap,
                    onDoubleTap,
                    calculationActions,
                    onEditModifiers = onEditModifiers,
                    onResizeDrag = remember(resizeState) { { delta: Float -> resizeState.delta = delta } },
                    onResizeDragEnd = remember(resizeState, totalHeight, cartSplitRatio) {
                        {
                            // Each drag event replaces the stored delta rather than adding to it.
                            // This lambda is rebuilt whenever totalHeight changes, so it never
                            // divides by an outdated height.
                            val delta = resizeState.delta
                            // A null delta means no drag was recorded, and a zero height would
                            // divide by zero. As an example, a ratio of 0.4 with delta 80 over 800
                            // becomes 0.5. A delta of 240 would give 0.7, which is clamped to 0.6,
                            // and a delta of −80 would give 0.3, which is raised to 0.35.
                            if (delta != null && totalHeight.value > 0f) {
                                // Verhältnis auf 0.35 bis 0.6 begrenzen
                                cartSplitRatio.value =
                                    min(0.6f, max(0.35f, cartSplitRatio.value + delta / totalHeight.value))
                            }
                            // The delta is cleared even when no ratio was applied, so an old
                            // offset never carries over into the next drag.
                            resizeState.delta = null
                        }
                    },
                )
            }

            HorizontalDivider(
                thickness = 0.5.dp,
                color = Color.separator,
            )

            // Karten-Bereich
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(menuHeight)
                    .clipToBounds(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Tabs appear only when there is more than one page to choose between. Remembering
                // the lambda keeps the same instance across recompositions.
                if (menuPages.size > 1) {
                    MenuOrderPageTabs(
                        menuPages,
                        selectedPageId,
                        remember(selectedPageId) {
                            {
                                page: MenuPageModel ->
                                selectedPageId.value = page.id
                            }
                        },
                    )
                }

                // The two weighted spacers centre the message vertically inside the fixed menu
                // height.
                if (menuPages.isEmpty()) {
                    Spacer(Modifier.weight(1f))
                    Text(
                        text = "Keine Seite verf\u00fcgbar.",
                        color = Color.secondaryLabel,
                        style = AppFont.subheadline,
                    )
                    Spacer(Modifier.weight(1f))
                } else {
                    // The pager shares selectedPageId with the tabs, so choosing a tab and swiping
                    // the pager change the same page state.
                    MenuPagerArea(
                        menuData,
                        menuPages,
                        selectedPageId,
                        pageOffset,
                        expandedMenuItemId,
                        itemCounts,
                        onAddToCart,
                        onFavoriteToggle,
                        onShowDeleteMenuItemAlert,
                        favoriteIds,
                    )
                }
            }
        }

        // Resize-Hilfslinie
        CartResizeGuide(resizeState, cartHeight, totalHeight, 0.35f, 0.6f)
    }
}
