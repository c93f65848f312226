/*
 * Reports a wallet checkout to onPaid with the method "wallet", a 0.0 amount, no photos and no
 * money part.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlinx.coroutines.delay

internal suspend fun checkoutOverviewWalletPaid(
    onPaid: (Map<UUID, Int>, String, Double, List<PaymentPhotoPayload>, List<BonRedemptionDraft>, BonQuote?, WalletRedemptionDraft?, WalletQuote?, PaymentPartDraft?) -> Unit,
    selection: Map<UUID, Int>,
    draft: WalletRedemptionDraft,
    quote: WalletQuote,
    appliedBons: MutableState<List<BonRedemptionDraft>>,
    bonQuote: MutableState<BonQuote?>,
) {
    delay(50L)
    // The bon values are read after the delay, so updates made during the wait are included.
    onPaid(
        selection,
        "wallet",
        0.0,
        emptyList(),
        appliedBons.value,
        bonQuote.value,
        draft,
        quote,
        null,
    )
}
