/*
 * Suspends for 200 ms and then passes every argument, unchanged and in the same order, to the
 * supplied save function.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/// Waits briefly, then saves the edited order.
internal suspend fun saveAfterDelay(
    appHints: AppHintsModel,
    loginWebSocketService: LoginWebSocketService,
    order: ServerOrderModel,
    totalAmount: Double,
    cart: MutableState<List<CartLine>>,
    saving: MutableState<Boolean>,
    ageConfirmedForCart: MutableState<AgeCheckConfirmation>,
    baselineCart: MutableState<List<CartLine>>,
    ageGate: MutableState<AgeGateRequest>,
    save: (
        AppHintsModel, LoginWebSocketService, ServerOrderModel, Double,
        MutableState<List<CartLine>>, MutableState<Boolean>, MutableState<AgeCheckConfirmation>,
        MutableState<List<CartLine>>, MutableState<AgeGateRequest>
    ) -> Unit
) {
    // delay can be cancelled, so if the calling coroutine is cancelled during this wait, save is
    // never called.
    delay(200L)
    save(
        appHints, loginWebSocketService, order, totalAmount,
        cart, saving, ageConfirmedForCart, baselineCart, ageGate
    )
}
