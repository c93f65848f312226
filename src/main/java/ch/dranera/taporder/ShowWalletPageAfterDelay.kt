/*
 * Waits 200 ms, then sets the flag that shows the wallet page.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun showWalletPageAfterDelay(showWalletPage: MutableState<Boolean>) {
    delay(200)
    showWalletPage.value = true
}
