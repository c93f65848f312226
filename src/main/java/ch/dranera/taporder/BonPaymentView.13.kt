package ch.dranera.taporder

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import ch.dranera.taporder.core.AlertButton
import ch.dranera.taporder.core.AppAlertDialog
import ch.dranera.taporder.core.OnChange
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
fun PaymentBonHandlers(
    service: LoginWebSocketService,
    awaitingBonResult: MutableState<Boolean>,
    awaitingResumeQuote: MutableState<Boolean>,
    bonQuote: MutableState<BonQuote?>,
    failureMessage: MutableState<String?>,
    onSucceeded: () -> Unit,
    onFailed: (message: String, code: String?) -> Unit,
    onNoReply: (String) -> Unit,
    content: @Composable () -> Unit
) {
    // The flag check makes this act once: whichever of timeout, overlay tap or disconnect comes
    // first ends the wait, and later calls do nothing.
    fun giveUpWaiting(message: String) {
        if (awaitingBonResult.value) {
            awaitingBonResult.value = false
            service.resetMarkPaidState()
            onNoReply(message)
        }
    }

    Box {
        content()
        // Overlay covering the content while the bon result is pending.
        if (awaitingBonResult.value) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .zIndex(95f)
            ) {
                BonBusyOverlay {
                    giveUpWaiting("Keine Rückmeldung vom Server. Bitte in den Bestellungen prüfen, ob die Zahlung angekommen ist; sonst erneut abschliessen.")
                }
            }
        }
    }

    // Results arriving while nothing is pending are ignored.
    OnChange(service.markPaidState) { state ->
        if (!awaitingBonResult.value) return@OnChange
        when (state) {
            is MarkPaidState.Succeeded -> {
                awaitingBonResult.value = false
                onSucceeded()
            }
            is MarkPaidState.Failed -> {
                awaitingBonResult.value = false
                // The failure code is read from the service at the moment the failure arrives.
                onFailed(state.message, service.markPaidFailureCode)
            }
            else -> {}
        }
    }

    // Keyed on the flag, so the 20-second timer starts when waiting begins and is cancelled as
    // soon as a result, timeout or disconnect clears the flag.
    LaunchedEffect(awaitingBonResult.value) {
        if (!awaitingBonResult.value) return@LaunchedEffect
        delay(20_000)
        if (!isActive) return@LaunchedEffect
        giveUpWaiting("Keine Rückmeldung vom Server. Bitte in den Bestellungen prüfen, ob die Zahlung angekommen ist; sonst erneut abschliessen.")
    }

    OnChange(service.connectionState) { state ->
        if (!awaitingBonResult.value) return@OnChange
        // Any state other than Connected ends the wait, since a reply can no longer arrive on this
        // connection.
        if (state != LoginWebSocketService.ConnectionState.Connected) {
            giveUpWaiting("Verbindung unterbrochen. Keine Rückmeldung vom Server. Bitte in den Bestellungen prüfen, ob die Zahlung angekommen ist; sonst erneut abschliessen.")
        }
    }

    OnChange(service.bonQuoteState) { state ->
        if (!awaitingResumeQuote.value) return@OnChange
        when (state) {
            is BonQuoteState.Ready -> {
                awaitingResumeQuote.value = false
                bonQuote.value = state.quote
                // Resetting after consuming the quote leaves the service ready for the next quote
                // request.
                service.resetBonQuoteState()
            }
            is BonQuoteState.Failed -> {
                awaitingResumeQuote.value = false
                // A failed quote shows no message; the quote is simply left unset.
                service.resetBonQuoteState()
            }
            else -> {}
        }
    }

    // Shown while a failure message is set; both OK and dismissal clear it.
    AppAlertDialog(
        visible = failureMessage.value != null,
        title = "Bon nicht eingelöst",
        message = failureMessage.value.orEmpty(),
        buttons = listOf(
            AlertButton("OK", AlertButton.Role.Cancel) { failureMessage.value = null }
        ),
        onDismiss = { failureMessage.value = null }
    )
}
