/*
 * After a 200 ms pause, calls oeffneZahlung with the given scope, flowRoute and showFlow;
 * cancellation during the pause skips that call.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private suspend fun openPaymentAfterDelay(
    scope: CoroutineScope,
    flowRoute: MutableState<CheckoutFlowRoute>,
    showFlow: MutableState<Boolean>,
) {
    delay(200L)
    oeffneZahlung(scope, flowRoute, showFlow)
}
