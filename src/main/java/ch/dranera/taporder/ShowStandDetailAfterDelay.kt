package ch.dranera.taporder

import kotlinx.coroutines.delay

/** Öffnet nach kurzer Verzögerung das Detailmenü mit vorausgewählter Variante. */
internal suspend fun showStandDetailAfterDelay(
    state: BarMainViewState,
    parent: MenuItemModel,
    variantId: Int,
) {
    // Waits 300 ms. If cancelled, neither the item nor the preselected variant is set.
    delay(300)
    state.standDetailItem = parent
    state.detailPreselectedVariantId = variantId
}
