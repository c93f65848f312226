/*
 * Waits 300 ms, then sets the detail item to the parent menu item and preselects the given variant
 * id.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun showDetailAfterDelay(
    parentItem: MenuItemModel,
    variantId: Int,
    detailItem: MutableState<MenuItemModel?>,
    detailPreselectedVariantId: MutableState<Int?>,
) {
    delay(300L)
    detailItem.value = parentItem
    detailPreselectedVariantId.value = variantId
}
