package ch.dranera.taporder

import kotlinx.coroutines.delay

// Entfernt die Kartenbelastung nach 1,4 s, sofern noch dieselbe Belastung aktiv ist.
internal suspend fun BarMainViewState.clearCardChargeAfterSetupRelay(chargeId: String) {
    // Cancelling during the 1.4 s wait leaves the charge item in place.
    delay(1400)
    if (cardChargeId == chargeId) cardChargeItem = null
}
