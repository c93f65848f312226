package ch.dranera.taporder

import com.stripe.stripeterminal.external.models.ConnectionStatus

/** Schliesst den Verbindungsaufbau ab, sobald der Status CONNECTED ist. */
internal fun connectionStatusChanged(status: ConnectionStatus, service: StripeTapToPayService) {
    // Other statuses, such as NOT_CONNECTED and CONNECTING, are ignored here.
    if (status == ConnectionStatus.CONNECTED) service.succeedConnection()
}
