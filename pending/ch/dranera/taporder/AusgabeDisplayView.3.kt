package ch.dranera.taporder

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.ultraThinMaterial
import ch.dranera.taporder.core.weight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ---- Helpers ----
private fun readOrders(ordersState: MutableState<List<DisplayOrder>>): List<DisplayOrder> {
    return ordersState.value
}

private fun readTitle(titleState: MutableState<String>): String {
    return titleState.value
}

private fun readFlagA(flagState: MutableState<Boolean>): Boolean {
    return flagState.value
}

private fun writeFlagA(flagState: MutableState<Boolean>, value: Boolean) {
    flagState.value = value
}

private fun readFlagB(flagState: MutableState<Boolean>): Boolean {
    return flagState.value
}

private fun writeFlagB(flagState: MutableState<Boolean>, value: Boolean) {
    flagState.value = value
}

private fun readFlagC(flagState: MutableState<Boolean>): Boolean {
    return flagState.value
}

private fun writeFlagC(flagState: MutableState<Boolean>, value: Boolean) {
    flagState.value = value
}

private fun readOrderA(orderState: MutableState<DisplayOrder?>): DisplayOrder? {
    return orderState.value
}

private fun readOrderB(orderState: MutableState<DisplayOrder?>): DisplayOrder? {
    return orderState.value
}

private fun sendDeliver(
    ds: DisplayRelaySocket,
    orders: MutableState<List<DisplayOrder>>,
    selected: MutableState<DisplayOrder?>,
    pendingUnpaid: MutableState<DisplayOrder?>,
    order: DisplayOrder,
) {
    Haptics.success()
    ds.sendDeliver(order.id)
    // The order leaves the local list right after the deliver message is sent. Clearing both
    // states closes the modal and any unpaid prompt.
    writeOrders(orders, readOrders(orders).filter { it.id != order.id })
    writeOrderA(selected, null)
    writeOrderB(pendingUnpaid, null)
}

internal fun disconnectSelf(
    ds: DisplayRelaySocket,
    locked: MutableState<Boolean>,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
) {
    // A host lock only raises the locked flag. The display neither leaves nor dismisses.
    if (ds.lockedByHost) {
        Haptics.warning()
        writeFlagA(locked, true)
        return
    }
    Haptics.warning()
    ds.leaveAsDisplay()
    // Stop and dismiss run 300 ms after leaveAsDisplay, after this function has returned.
    scope.launch {
        delay(300)
        ds.stop()
        onDismiss()
    }
}

internal fun attemptClose(
    ds: DisplayRelaySocket,
    locked: MutableState<Boolean>,
    onDismiss: () -> Unit,
) {
    if (ds.lockedByHost) {
        Haptics.warning()
        writeFlagA(locked, true)
        return
    }
    onDismiss()
}

@Composable
private fun orderDeliverPanel(
    remembered: MutableState<DisplayOrder?>,
    ds: DisplayRelaySocket,
    selected: MutableState<DisplayOrder?>,
    pendingUnpaid: MutableState<DisplayOrder?>,
    orders: MutableState<List<DisplayOrder>>,
    visibilityScope: AnimatedVisibilityScope,
) {
    // Falls back to remembered, so the panel still has an order after selected is cleared. With
    // neither set, nothing is drawn.
    val readA = readOrderA(selected) ?: remembered.value
    if (readA == null) return
    val order = readA
    AusgabeDeliverModal(
        order = order,
        onDismiss = {
            writeOrderA(selected, null)
        },
        onDeliver = {
            if (order.paid == false && ds.unpaidNoticeByHost) {
                // Orders with paid == false are held in pendingUnpaid instead of being delivered,
                // but only when the host asks for an unpaid notice. A null paid value delivers
                // directly.
                Haptics.warning()
                writeOrderB(pendingUnpaid, order)
            } else {
                sendDeliver(ds, orders, selected, pendingUnpaid, order)
            }
        },
    )
}

private fun deliverAction(
    order: DisplayOrder,
    ds: DisplayRelaySocket,
    orders: MutableState<List<DisplayOrder>>,
    selected: MutableState<DisplayOrder?>,
    pendingUnpaid: MutableState<DisplayOrder?>,
) {
    sendDeliver(ds, orders, selected, pendingUnpaid, order)
}

// Runs [action] once a press has been held for [minimumDuration] seconds.
@Composable
fun Modifier.displayLongPressGesture(minimumDuration: Double, action: () -> Unit): Modifier {
    // The handler reads the latest action through this state, so a new action lambda does not
    // restart gesture detection.
    val current = rememberUpdatedState(action)
    val key = remember(minimumDuration, current) {
        PointerInputEventHandler {
            awaitEachGesture {
                // Presses that child elements have already consumed still start the timer.
                awaitFirstDown(requireUnconsumed = false)
                var released = false
                // The timeout is minimumDuration in milliseconds, so 0.8 gives 800 ms. A release
                // or cancel inside that window sets released and skips the action. If the timeout
                // passes first, the action fires while the finger is still down.
                withTimeoutOrNull((minimumDuration * 1000).toLong()) {
                    waitForUpOrCancellation()
                    released = true
                }
                if (!released) {
                    current.value()
                }
            }
        }
    }
    // A change of minimumDuration restarts the pointer input with the new handler.
    return pointerInput(minimumDuration, key)
}

@Composable
fun AusgabeDisplayHeader(
    title: String,
    showDisconnect: Boolean = false,
    onDisconnect: () -> Unit = {},
    onClose: () -> Unit,
) {
    val longPressAction = remember(onClose) { { onClose() } }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.ultraThinMaterial)
            .displayLongPressGesture(minimumDuration = 0.8, action = longPressAction)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            style = AppFont.title2.weight(FontWeight.ExtraBold),
        )
        Spacer(Modifier.weight(1f))
        if (showDisconnect) {
            CardTerminalDisconnectCapsule(
                accessibilityLabel = "Verbindung trennen",
                systemImage = "link.badge.minus",
                filled = false,
                accessibilityHint = "Verbindung trennen",
                onClick = onDisconnect,
            )
        }
    }
}
