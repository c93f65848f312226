package ch.dranera.taporder

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readCashFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeCashFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readTwintFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeTwintFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readCardFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeCardFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readWertkarteFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeWertkarteFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun readSelectedMethod(state: MutableState<String>): String = state.value

private fun readCardSocket(state: MutableState<BarRelaySocket?>): BarRelaySocket? = state.value
private fun readTwintSocket(state: MutableState<BarRelaySocket?>): BarRelaySocket? = state.value

private fun methodAllowed(
    cardAvailable: Boolean,
    cardTerminal: BarRelaySocket?,
    service: LoginWebSocketService,
    amount: Double,
    method: String,
): Boolean {
    if (method == "card") {
        // A bar relay terminal that reports no card support rules card out; otherwise card
        // needs either the relay terminal or Tap to Pay on this device.
        if (cardAvailable && cardTerminal?.terminalCardCapable == false) return false
        // An unknown capability (null terminal or null flag) still counts as relay card support
        // whenever card is available; only an explicit false excludes it.
        val barRelayCard = cardAvailable && cardTerminal?.terminalCardCapable != false
        if (!TapToPayDeviceSupport.status.isSupported && !barRelayCard) return false
    }
    // Events without settings put no limits on any method, so a missing settings object allows
    // everything.
    return service.eventSettings?.allowsMethod(method, amount) ?: true
}

private fun startWertkarteFlow(
    pinEnabled: Boolean,
    startPayment: (method: String, tipAmount: Double, photos: List<PaymentPhotoPayload>) -> Unit,
    selectedMethod: MutableState<String>,
    showWertkarteView: MutableState<Boolean>,
    method: String,
) {
    // The method is stored before branching because the PIN view later reads it back to record the
    // payment.
    writeSelectedMethod(selectedMethod, method)
    if (pinEnabled) {
        writeWertkarteFlag(showWertkarteView, true)
    } else {
        // Without a PIN step, payment starts at once with no tip and no photos.
        startPayment(method, 0.0, emptyList())
    }
}

@Composable
private fun cashContent(
    amount: Double,
    scope: CoroutineScope,
    startPayment: (method: String, tipAmount: Double, photos: List<PaymentPhotoPayload>) -> Unit,
    showCashView: MutableState<Boolean>,
) {
    CashPaymentView(amount) { paid, tipAmount ->
        writeCashFlag(showCashView, false)
        if (paid) scope.launch { startPayment("cash", tipAmount, emptyList()) }
    }
}

private fun closeTwint(
    showTwintView: MutableState<Boolean>,
    twintSocket: MutableState<BarRelaySocket?>,
) {
    writeTwintFlag(showTwintView, false)
    // Clearing the socket here makes the next opening of the Twint view read the current relay
    // connection instead of a stale one.
    writeTwintSocket(twintSocket, null)
}

@Composable
private fun twintContent(
    amount: Double,
    twintLabel: String?,
    tipPercent: String?,
    scope: CoroutineScope,
    startPayment: (method: String, tipAmount: Double, photos: List<PaymentPhotoPayload>) -> Unit,
    twintSocket: MutableState<BarRelaySocket?>,
    showTwintView: MutableState<Boolean>,
) {
    // The socket is captured once per composition of this view, so clearing or replacing it later
    // cannot switch the open view between relay and in-app Twint.
    val connectedTwint = remember { readTwintSocket(twintSocket) }
    if (connectedTwint != null) {
        BarRelayChargeView(
            socket = connectedTwint,
            method = "twint",
            amount = amount,
            tipAmount = twintLabel ?: "",
            tipPercentLabel = tipPercent,
            onClose = { success ->
                closeTwint(
                    showTwintView,
                    twintSocket,
                )
                if (success) scope.launch { startPayment("twint", 0.0, emptyList()) }
            },
        )
    } else {
        TwintPaymentView(
            amount = amount,
            tipPercentLabel = twintLabel,
            onConfirm = { paid, tipAmount ->
                closeTwint(showTwintView, twintSocket)
                if (paid) scope.launch { startPayment("twint", tipAmount, emptyList()) }
            },
        )
    }
}

private fun closeCard(
    showCardView: MutableState<Boolean>,
    cardSocket: MutableState<BarRelaySocket?>,
) {
    writeCardFlag(showCardView, false)
    writeCardSocket(cardSocket, null)
}

@Composable
private fun cardContent(
    amount: Double,
    tipPercent: String?,
    scope: CoroutineScope,
    startPayment: (method: String, tipAmount: Double, photos: List<PaymentPhotoPayload>) -> Unit,
    cardSocket: MutableState<BarRelaySocket?>,
    showCardView: MutableState<Boolean>,
) {
    // Captured once like the Twint socket, so the card view keeps its relay or Tap to Pay mode
    // until it closes.
    val connectedCard = remember { readCardSocket(cardSocket) }
    if (connectedCard != null) {
        BarRelayChargeView(
            socket = connectedCard,
            method = "card",
            amount = amount,
            tipPercentLabel = tipPercent,
            onClose = { success ->
                closeCard(
                    showCardView,
                    cardSocket,
                )
                if (success) scope.launch { startPayment("card", 0.0, emptyList()) }
            },
        )
    } else {
        StripeTapToPayView(
            amount,
            "Tap to Pay",
            autoStart = false,
            onConfirm = { paid, tipAmount ->
                closeCard(showCardView, cardSocket)
                if (paid) scope.launch { startPayment("card", tipAmount, emptyList()) }
            },
        )
    }
}

@Composable
private fun wertkarteContent(
    amount: Double,
    pinEnabled: Boolean,
    scope: CoroutineScope,
    startPayment: (method: String, tipAmount: Double, photos: List<PaymentPhotoPayload>) -> Unit,
    selectedMethod: MutableState<String>,
    showWertkarteView: MutableState<Boolean>,
) {
    WertkartePaymentView(
        amount = amount,
        photoCashEnabled = pinEnabled,
        onConfirm = { success, photos ->
            writeWertkarteFlag(showWertkarteView, false)
            if (success) scope.launch { startPayment(readSelectedMethod(selectedMethod), 0.0, photos) }
        },
    )
}
