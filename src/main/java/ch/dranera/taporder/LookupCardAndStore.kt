package ch.dranera.taporder

import androidx.compose.runtime.MutableState

/**
 * Reads a card through the service and stores the lookup result in [readCard].
 */
internal suspend fun lookupCardAndStore(
    service: StripeTapToPayService,
    readCard: MutableState<CardLookupResult?>
) {
    // The state is set only after the lookup returns, then drives recomposition.
    readCard.value = service.lookupCard()
}
