/*
 * After the delay, either raises an app update gate or opens the cash desk, depending on the
 * scanned user.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun enterCashDeskAfterDelay(
    delayMs: Long,
    user: ScannedLoginUser,
    appUpdateGate: MutableState<AppUpdateGate?>,
    showCashDesk: MutableState<Boolean>
) {
    delay(delayMs)
    // When an update is required, showCashDesk is left unchanged.
    if (user.updateRequired) {
        appUpdateGate.value = AppUpdateGate(user.minAppBuild, user.updateHard)
    } else {
        showCashDesk.value = true
    }
}
