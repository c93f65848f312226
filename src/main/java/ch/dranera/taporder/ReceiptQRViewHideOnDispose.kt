package ch.dranera.taporder

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class ReceiptQRViewHideOnDispose(
    private val shownOnTerminal: MutableState<Boolean>,
    private val relay: BarRelaySocket,
) : DisposableEffectResult {
    /**
     * Runs when the composition leaves, hiding the code on the terminal if it was shown.
     */
    override fun dispose() {
        hideOnTerminalIfShown(shownOnTerminal, relay)
    }
}

/** Takes the receipt code off the terminal if this screen put it there; the flag is cleared first, so it is sent once. */
internal fun hideOnTerminalIfShown(shownOnTerminal: MutableState<Boolean>, relay: BarRelaySocket) {
    if (shownOnTerminal.value) {
        shownOnTerminal.value = false
        relay.sendReceipt("")
    }
}
