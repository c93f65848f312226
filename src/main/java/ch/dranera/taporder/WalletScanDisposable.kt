package ch.dranera.taporder

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class WalletScanDisposable(
    private val relay: BarRelaySocket?,
    private val phoneScanId: MutableState<String?>,
    private val phoneBusyStation: MutableState<String?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Only a scan with an id is cancelled on the relay; local scan state is cleared either
        // way.
        val sid = phoneScanId.value
        if (sid != null) relay?.sendScanCancel(sid)
        finishPhoneScan(relay, phoneScanId, phoneBusyStation)
    }
}

/** Ends a phone scan locally: no scan id is awaited and no station blocks the phone any more. */
fun finishPhoneScan(relay: BarRelaySocket?, phoneScanId: MutableState<String?>, phoneBusyStation: MutableState<String?>) {
    phoneScanId.value = null
    phoneBusyStation.value = null
}
