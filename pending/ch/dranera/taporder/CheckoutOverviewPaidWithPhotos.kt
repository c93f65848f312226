/*
 * After a 50 ms wait, hands selection, photos and the values produced by the checkout* helpers to
 * onPaid. The payment method and the 0.0 amount are also handed to checkoutMoneyPart.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlinx.coroutines.delay

internal suspend fun checkoutOverviewPaidWithPhotos(
    onPaid: (Map<UUID, Int>, String, Double, List<PaymentPhotoPayload>, List<BonRedemptionDraft>, BonQuote?, WalletRedemptionDraft?, WalletQuote?, PaymentPartDraft?) -> Unit,
    selection: Map<UUID, Int>,
    photos: List<PaymentPhotoPayload>,
    wertkartePaymentMethod: MutableState<String>,
    appliedBons: MutableState<List<BonRedemptionDraft>>,
    bonQuote: MutableState<BonQuote?>,
    walletDraft: MutableState<WalletRedemptionDraft?>,
    walletQuote: MutableState<WalletQuote?>,
    amountDue: Double,
    barRelay: BarRelaySocket,
) {
    // Because it suspends, this wait can be cancelled, and onPaid is then skipped.
    delay(50L)
    // Each argument is evaluated after the delay, so changes to the state holders during the wait
    // are picked up. A non-empty photos list sets hasPhotos to true.
    onPaid(
        selection,
        checkoutPaymentMethod(wertkartePaymentMethod),
        0.0,
        photos,
        checkoutAppliedBons(appliedBons),
        checkoutBonQuote(bonQuote),
        checkoutWalletDraft(walletDraft),
        checkoutWalletQuote(walletQuote),
        checkoutMoneyPart(amountDue, barRelay, checkoutPaymentMethod(wertkartePaymentMethod), 0.0, hasPhotos = photos.isNotEmpty()),
    )
}
