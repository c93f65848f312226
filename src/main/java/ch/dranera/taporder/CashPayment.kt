/*
 * Reports a cash payment with a tip: it waits 50 ms, then calls onPaid once with no photos.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlinx.coroutines.delay

private suspend fun cashPayment(
    selection: Map<UUID, Int>,
    tip: Double,
    appliedBons: MutableState<List<BonRedemptionDraft>>,
    bonQuote: MutableState<BonQuote>,
    walletDraft: MutableState<WalletRedemptionDraft>,
    walletQuote: MutableState<WalletQuote>,
    part: PaymentPartDraft,
    onPaid: (Map<UUID, Int>, String, Double, List<PaymentPhotoPayload>, List<BonRedemptionDraft>, BonQuote, WalletRedemptionDraft, WalletQuote, PaymentPartDraft) -> Unit
) {
    delay(50)
    // The caller supplies part ready-made, and it is passed on unchanged, so the tip here does not
    // shape it.
    onPaid(selection, "cash", tip, emptyList(), appliedBons.value, bonQuote.value, walletDraft.value, walletQuote.value, part)
}
