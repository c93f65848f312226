/*
 * Maps page ids to composable content and picks between two maps according to the pager slot.
 */
package ch.dranera.taporder

import androidx.compose.runtime.Composable

class MenuPagerGridContents(
    val primary: Map<Int, @Composable () -> Unit>,
    val secondary: Map<Int, @Composable () -> Unit>,
) {
    /**
     * With exactly two pages, slot 2 reads secondary and every other case reads primary; an absent
     * id yields null.
     */
    fun contentFor(entry: MenuPagerWindowEntry, pageCount: Int): (@Composable () -> Unit)? =
        if (pageCount == 2 && entry.slot == 2) secondary[entry.page.id] else primary[entry.page.id]
}
