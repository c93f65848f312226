/*
 * Reports a twint payment that carries a tip: it waits 50 ms, then calls onPaid once with an empty
 * photo list.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlinx.coroutines.delay

private suspend fun twintTipPayment(
    selection: Map<UUID, Int>,
    tip: Double,
    appliedBons: MutableState<List<BonRedemptionDraft>>,
    bonQuote: MutableState<BonQuote>,
    walletDraft: MutableState<WalletRedemptionDraft>,
    walletQuote: MutableState<WalletQuote>,
    amountDue: Double,
    barRelay: BarRelaySocket?,
    onPaid: (Map<UUID, Int>, String, Double, List<PaymentPhotoPayload>, List<BonRedemptionDraft>, BonQuote, WalletRedemptionDraft, WalletQuote, PaymentPartDraft) -> Unit
) {
    delay(50)
    // The states are read after the delay, and the tip reaches both onPaid and moneyPart alongside
    // "twint".
    onPaid(selection, "twint", tip, emptyList(), appliedBons.value, bonQuote.value, walletDraft.value, walletQuote.value, moneyPart(amountDue, barRelay, "twint", tip))
}
