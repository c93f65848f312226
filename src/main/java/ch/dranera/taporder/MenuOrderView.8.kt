package ch.dranera.taporder

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier

@Composable
fun ColumnScope.MenuPagerArea(
    menu: MenuDataModel,
    pages: List<MenuPageModel>,
    selectedPageId: MutableState<Int>,
    pageDrag: Animatable<Float, AnimationVector1D>,
    isPageDragging: MutableState<Boolean>,
    prepStats: Map<Int, ItemPrepStat>,
    onTapItem: (MenuItemModel) -> Unit,
    onLongPressItem: (MenuItemModel) -> Unit,
    isAtLimit: (MenuItemModel) -> Boolean = { false },
    hiddenItemIds: Set<Int> = emptySet(),
) {
    // Coroutines launched on this scope are cancelled when the pager area leaves composition.
    val pageScope = rememberCoroutineScope()
    // Every page's grid content reads its parameters through rememberUpdatedState, so
    // the grids only need to be rebuilt when the page ids change.
    val currentPages = rememberUpdatedState(pages)
    val currentColumns = rememberUpdatedState(menu.gridColumns)
    val currentRows = rememberUpdatedState(menu.gridRows)
    val currentPrepStats = rememberUpdatedState(prepStats)
    val currentOnTapItem = rememberUpdatedState(onTapItem)
    val currentOnLongPressItem = rememberUpdatedState(onLongPressItem)
    val currentIsAtLimit = rememberUpdatedState(isAtLimit)
    val currentHiddenItemIds = rememberUpdatedState(hiddenItemIds)
    // Keyed on list equality, so a new pages list with the same ids in the same order keeps every
    // grid and its state. Any change to the ids or their order rebuilds them all.
    val pageIds = remember(pages) { pages.map { it.id } }
    // One movable grid per page id. With exactly two pages a second, separate set of
    // grids is built for the pager positions; otherwise that set stays empty.
    val contents = remember(pageIds) {
        val perPage = pageIds.associateWith { pageId ->
            pagerAreaGridContent(currentPages, currentColumns, currentRows, currentOnTapItem,
                currentPrepStats, isPageDragging, currentOnLongPressItem, currentIsAtLimit,
                currentHiddenItemIds, pageId)
        }
        MenuPagerGridContents(
            perPage,
            if (pageIds.size == 2) {
                pageIds.associateWith { pageId ->
                    pagerAreaGridContent(currentPages, currentColumns, currentRows, currentOnTapItem,
                        currentPrepStats, isPageDragging, currentOnLongPressItem, currentIsAtLimit,
                        currentHiddenItemIds, pageId)
                }
            } else emptyMap(),
        )
    }

    BoxWithConstraints(
        // Takes the remaining height of the column without forcing it as a minimum,
        // and fills the width.
        modifier = Modifier.fillMaxWidth().weight(1f, fill = false)
    ) { menuPagerAreaContent(pages, selectedPageId, pageDrag, currentPages, pageScope, isPageDragging, contents) }
}

/**
 * Not composable itself, since it is called inside remember. The returned movable content reads
 * the State holders on each recomposition; only pageId is fixed per instance.
 */
private fun pagerAreaGridContent(
    pages: State<List<MenuPageModel>>,
    columns: State<Int>,
    rows: State<Int>,
    onTap: State<(MenuItemModel) -> Unit>,
    prepStats: State<Map<Int, ItemPrepStat>>,
    isPageDragging: MutableState<Boolean>,
    onLongPress: State<(MenuItemModel) -> Unit>,
    isAtLimit: State<(MenuItemModel) -> Boolean>,
    hiddenItemIds: State<Set<Int>>,
    pageId: Int,
): @Composable () -> Unit = movableContentOf {
    // A page id missing from the latest list renders nothing rather than throwing.
    val page = pages.value.find { it.id == pageId } ?: return@movableContentOf
    // Remembered wrappers that always forward to the latest callbacks.
    MenuGridView(
        page = page,
        columns = columns.value,
        rows = rows.value,
        onTap = remember(onTap) { { item -> onTap.value(item) } },
        prepStats = prepStats.value,
        isPageDragging = isPageDragging,
        onLongPress = remember(onLongPress) { { item -> onLongPress.value(item) } },
        isAtLimit = remember(isAtLimit) { { item -> isAtLimit.value(item) } },
        hiddenItemIds = hiddenItemIds.value,
    )
}
