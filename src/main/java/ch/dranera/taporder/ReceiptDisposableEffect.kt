/*
 * Compose calls dispose when the effect leaves; it clears any set receipt order id and blanks the
 * relay, which is skipped if relay is null.
 */
package ch.dranera.taporder

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class ReceiptDisposableEffect(
    private val relay: BarRelaySocket?,
    private val terminalReceiptOrderIdState: MutableState<Int?>,
) : DisposableEffectResult {
    override fun dispose() {
        if (terminalReceiptOrderIdState.value != null) {
            terminalReceiptOrderIdState.value = null
            // An empty receipt clears what the relay is showing.
            relay?.sendReceipt("")
        }
    }
}
