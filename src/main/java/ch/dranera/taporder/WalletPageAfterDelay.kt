/*
 * After 350 ms, clears the initial wallet code, resets the swipe flag, and then shows the wallet
 * page.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState

suspend fun walletPageAfterDelay(walletInitialCode: MutableState<String?>, walletOpenedBySwipe: MutableState<Boolean>, showWalletPage: MutableState<Boolean>) {
    kotlinx.coroutines.delay(350)
    walletInitialCode.value = null
    walletOpenedBySwipe.value = false
    showWalletPage.value = true
}
