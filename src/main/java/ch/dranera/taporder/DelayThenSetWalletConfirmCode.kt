/*
 * Waits 300 milliseconds, then writes the given code into the Compose state holder.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun delayThenSetWalletConfirmCode(
    code: String,
    walletConfirmCode: MutableState<String>
) {
    delay(300L)
    walletConfirmCode.value = code
}
