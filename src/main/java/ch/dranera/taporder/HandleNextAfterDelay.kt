/*
 * Pauses 200 ms, then forwards all eighteen arguments positionally to handleNext, adding no logic
 * of its own, so this parameter list must track handleNext's signature.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import java.util.UUID

private suspend fun handleNextAfterDelay(
    loginWebSocketService: LoginWebSocketService,
    appHints: AppHintsModel?,
    cart: MutableState<List<CartLine>>,
    activeSwipeLineId: MutableState<UUID?>,
    stockClampMessage: MutableState<String?>,
    ageConfirmedForCart: MutableState<AgeCheckConfirmation?>,
    ageGate: MutableState<AgeGateRequest?>,
    tableNumber: MutableState<String>,
    continueToPaymentAfterTable: MutableState<Boolean>,
    eventId: Int,
    flowRoute: MutableState<CheckoutFlowRoute>,
    showFlow: MutableState<Boolean>,
    tableTabsEnabled: Boolean,
    tableIdentifier: String,
    scope: CoroutineScope,
    checkingTable: MutableState<Boolean>,
    tableGateGeneration: MutableState<Int>,
    showTableChoice: MutableState<Boolean>,
) {
    // If the coroutine is cancelled during this pause, delay throws and handleNext never runs.
    delay(200L)
    // Because the arguments are positional, swapping two parameters of the same type, such as the
    // four MutableState<Boolean> ones, would still compile.
    handleNext(
        loginWebSocketService,
        appHints,
        cart,
        activeSwipeLineId,
        stockClampMessage,
        ageConfirmedForCart,
        ageGate,
        tableNumber,
        continueToPaymentAfterTable,
        eventId,
        flowRoute,
        showFlow,
        tableTabsEnabled,
        tableIdentifier,
        scope,
        checkingTable,
        tableGateGeneration,
        showTableChoice,
    )
}
