package ch.dranera.taporder

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Tab strip that lists the menu pages and reports which one the user picked.
@Composable
fun MenuOrderPageTabs(
    pages: List<MenuPageModel>,
    selectedPageId: State<Int?>,
    onSelect: (MenuPageModel) -> Unit
) {
    // Id of the tab the user last tapped; once the committed page matches it, the tabs are told so.
    val selectedTab = remember { mutableStateOf<Int?>(null) }
    val committedId = menuOrderCurrentPage(pages, selectedPageId.value)?.id
    // False before any tap and while a tapped page is not yet the committed one, so every tab
    // hears only of selections the state has taken up.
    val isLive = selectedTab.value != null && selectedTab.value == committedId

    // Keyed on onSelect so a new callback replaces the wrapper. Otherwise taps would still reach
    // the old callback.
    val onSelectRemembered = remember(onSelect) {
        { page: MenuPageModel ->
            selectedTab.value = page.id
            onSelect(page)
        }
    }
    // Up to six tabs split the width equally through weight. More than six keep their own width
    // and scroll instead, since weight needs a bounded width and horizontalScroll removes that
    // bound.
    if (pages.size <= 6) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            pages.forEach { page ->
                key(page.id) {
                    val pageID = committedId != null && committedId == page.id
                    // Gives each tab a stable click lambda until the page or the callback changes.
                    val onClick = remember(onSelectRemembered, page) { { onSelectRemembered(page) } }
                    MenuOrderPageTabButton(
                        page,
                        pageID,
                        isLive,
                        onClick,
                        Modifier.weight(1f)
                    )
                }
            }
        }
    } else {
        // Padding comes after horizontalScroll, so the 16dp inset sits inside the scrolled content
        // and moves with the tabs.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            pages.forEach { page ->
                key(page.id) {
                    val pageID = committedId != null && committedId == page.id
                    val onClick = remember(onSelectRemembered, page) { { onSelectRemembered(page) } }
                    MenuOrderPageTabButton(
                        page,
                        pageID,
                        isLive,
                        onClick
                    )
                }
            }
        }
    }
}

/**
 * Resolved current page: the page with the selected id, otherwise the first page.
 * Only an empty page list has no current page.
 */
internal fun menuOrderCurrentPage(pages: List<MenuPageModel>, selectedPageId: Int?): MenuPageModel? =
    if (selectedPageId != null) pages.firstOrNull { it.id == selectedPageId } ?: pages.firstOrNull()
    else pages.firstOrNull()
