package ch.dranera.taporder

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.dranera.taporder.core.AlertButton
import ch.dranera.taporder.core.AppAlertDialog
import ch.dranera.taporder.core.OnChange

/**
 * Verdrahtet den Geräte-Abgleich (Freigabe übernehmen bzw. Anfrage abweisen)
 * für einen Bestellschritt-Bildschirm. onReleased führt die Aufräum-Schritte
 * des Bildschirms aus, onKeepOpen hält ihn offen, onCloseAfterRelease/
 * onCloseAfterDismiss schließen ihn nach dem jeweiligen Hinweis ("OK").
 * onBusyEnded wird gerufen, sobald busy endet.
 */
@Composable
internal fun PaymentTakeoverHandlers(
    service: LoginWebSocketService,
    ownOrderId: Int,
    busy: Boolean,
    released: MutableState<Boolean>,
    dismissed: MutableState<Boolean>,
    onReleased: () -> Unit,
    onKeepOpen: (Int) -> Unit,
    onBusyEnded: () -> Unit,
    onCloseAfterRelease: () -> Unit,
    onCloseAfterDismiss: () -> Unit,
    content: @Composable () -> Unit
) {
    content()

    // A null or empty name falls back to the generic wording, so the message never starts with a
    // blank subject.
    val requestedBy = service.releasedPaymentRequestedBy?.takeIf { it.isNotEmpty() } ?: "Ein anderes Gerät"
    val releasedBy = service.releasedPaymentBy?.takeIf { it.isNotEmpty() } ?: "Der Organisator"
    val takeoverMessage =
        "$requestedBy konnte an dieser " +
        "Bestellung nicht kassieren und hat eine Freigabe angefragt. " +
        "$releasedBy hat sie erteilt – " +
        "$requestedBy führt die " +
        "Zahlung jetzt weiter. Dieser Bildschirm wird deshalb geschlossen; bereits kassierte " +
        "Beträge bleiben gespeichert."

    // Freigabe für die eigene Bestellung: hat dieses Gerät die Übernahme selbst
    // angefragt, bleibt der Bildschirm offen (onKeepOpen), sonst onReleased.
    OnChange(service.releasedPaymentOrderId) { orderId ->
        if (orderId > 0 && orderId == ownOrderId) {
            // The screen stays open only when this device asked to take over this same order. Any
            // other device showing the order runs onReleased.
            if (service.takeoverRequestedOrderId == orderId) onKeepOpen(orderId)
            else onReleased()
        }
    }

    // Sobald busy endet, onBusyEnded melden.
    OnChange(busy) { isBusy ->
        if (!isBusy) onBusyEnded()
    }

    // Abweisung der eigenen Übernahme-Anfrage: Anfrage-Zustand zurücksetzen
    // und den Hinweis "Anfrage abgelehnt" zeigen.
    OnChange(service.dismissedTakeoverOrderId) { orderId ->
        if (orderId > 0 && orderId == ownOrderId && service.takeoverRequestedOrderId == orderId) {
            // Zero never passes the orderId > 0 check, so this reset does not run the branch a
            // second time.
            service.dismissedTakeoverOrderId = 0
            // Clearing the request id means the dismissal check above cannot match this order
            // again until a new request sets it.
            service.takeoverRequestedOrderId = 0
            service.takeoverRequestState = PaymentCommandState.Idle
            // This flag shows the rejection dialog. The dialog's dismiss callback sets it back to
            // false.
            dismissed.value = true
        }
    }

    // Hinweis, dass ein anderes Gerät die Zahlung übernimmt; "OK" schließt den Bildschirm.
    AppAlertDialog(released.value, "Ein anderes Gerät übernimmt", takeoverMessage,
        listOf(AlertButton("OK", AlertButton.Role.Cancel) { onCloseAfterRelease() })
    ) { released.value = false }

    // Ohne dismissedTakeoverBy der generische Text.
    AppAlertDialog(dismissed.value, "Anfrage abgelehnt",
        service.dismissedTakeoverBy?.let {
            "$it hat die Anfrage abgelehnt – die Bestellung bleibt beim anderen Gerät. Bitte dort nachfragen."
        } ?: "Die Anfrage wurde abgelehnt – die Bestellung bleibt beim anderen Gerät. Bitte dort nachfragen.",
        listOf(AlertButton("OK", AlertButton.Role.Cancel) { onCloseAfterDismiss() })
    ) { dismissed.value = false }
}
