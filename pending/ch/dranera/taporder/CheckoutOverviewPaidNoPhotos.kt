/*
 * Reports a finished checkout to onPaid after a short wait. It passes each Compose state holder
 * through its matching checkout* helper and sends a fixed 0.0 as onPaid's third argument.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlinx.coroutines.delay

internal suspend fun checkoutOverviewPaidNoPhotos(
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
    // The wait can be cancelled, so if the calling coroutine is cancelled during these 50 ms,
    // onPaid is never called.
    delay(50L)
    // The payment method is read twice, once for onPaid and again for checkoutMoneyPart. hasPhotos
    // is false only when photos is empty.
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
