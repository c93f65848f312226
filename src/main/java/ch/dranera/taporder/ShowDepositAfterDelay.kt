/*
 * Suspends for 350 ms, then sets the deposit flag; cancelling during the wait leaves it unchanged.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun showDepositAfterDelay(showDeposit: MutableState<Boolean>) {
    delay(350)
    showDeposit.value = true
}
