/*
 * Sets showWalletPage after suspending 350 ms; cancelling earlier leaves it unchanged.
 */
package ch.dranera.taporder

import kotlinx.coroutines.delay

internal suspend fun BarMainViewState.showWalletPageAfterDelay() {
    delay(350)
    showWalletPage = true
}
