/*
 * Reports a card payment with no tip: it waits 50 ms, then calls onPaid once with an empty photo
 * list.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlinx.coroutines.delay

private suspend fun cardFullPayment(
    selection: Map<UUID, Int>,
    appliedBons: MutableState<List<BonRedemptionDraft>>,
    bonQuote: MutableState<BonQuote>,
    walletDraft: MutableState<WalletRedemptionDraft>,
    walletQuote: MutableState<WalletQuote>,
    amountDue: Double,
    barRelay: BarRelaySocket?,
    onPaid: (Map<UUID, Int>, String, Double, List<PaymentPhotoPayload>, List<BonRedemptionDraft>, BonQuote, WalletRedemptionDraft, WalletQuote, PaymentPartDraft) -> Unit
) {
    delay(50)
    // The four states are read after the delay, so edits made during the pause are included, and
    // the tip is 0.0 both here and in the money part.
    onPaid(selection, "card", 0.0, emptyList(), appliedBons.value, bonQuote.value, walletDraft.value, walletQuote.value, moneyPart(amountDue, barRelay, "card", 0.0))
}
