/*
 * Suspends for 350 milliseconds, then sets showWalletPage to true; cancelling skips it.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun serviceWalletOpenDelay(showWalletPage: MutableState<Boolean>) {
    delay(350)
    showWalletPage.value = true
}
