/*
 * Tears down the kitchen view when its disposable effect ends. It allows every orientation again,
 * then passes both relays and their titles to releasePairedDisplays, and only then stops the
 * display relay and the status relay.
 */
package ch.dranera.taporder

import androidx.compose.runtime.DisposableEffectResult
import ch.dranera.taporder.core.AppOrientationLock
import ch.dranera.taporder.core.OrientationMask

internal class KitchenViewDisposer(
    private val displayRelay: DisplayRelaySocket,
    private val statusRelay: DisplayRelaySocket,
    private val loginWebSocketService: LoginWebSocketService,
    private val displayTitle: String,
    private val statusTitle: String,
) : DisposableEffectResult {
    override fun dispose() {
        AppOrientationLock.shared.lock(OrientationMask.ALL)
        releasePairedDisplays(
            loginWebSocketService, displayRelay, displayTitle,
            statusRelay, statusTitle,
        )
        // The stops come after releasePairedDisplays, so that call still gets both relays while
        // they are running.
        displayRelay.stop()
        statusRelay.stop()
    }
}
