/*
 * Reports a twint payment with no tip: it waits 50 ms, then calls onPaid once with an empty photo
 * list.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlinx.coroutines.delay

private suspend fun twintFullPayment(
    selection: Map<UUID, Int>,
    amountDue: Double,
    appliedBons: MutableState<List<BonRedemptionDraft>>,
    bonQuote: MutableState<BonQuote>,
    walletDraft: MutableState<WalletRedemptionDraft>,
    walletQuote: MutableState<WalletQuote>,
    barRelay: BarRelaySocket?,
    onPaid: (Map<UUID, Int>, String, Double, List<PaymentPhotoPayload>, List<BonRedemptionDraft>, BonQuote, WalletRedemptionDraft, WalletQuote, PaymentPartDraft) -> Unit
) {
    delay(50)
    // The method string "twint" is passed both to onPaid and to moneyPart, and the tip is 0.0 in
    // each of them.
    onPaid(selection, "twint", 0.0, emptyList(), appliedBons.value, bonQuote.value, walletDraft.value, walletQuote.value, moneyPart(amountDue, barRelay, "twint", 0.0))
}
