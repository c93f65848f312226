package ch.dranera.taporder

import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.models.TerminalException

/** Leerer Einweg-[Callback] für den Abbruch der Kartenaufnahme – Fehler unkritisch. */
internal class CollectPaymentMethodForPaymentCancelCallback : Callback {
    override fun onSuccess() = Unit
    /**
     * Errors from cancelling are swallowed without logging; success needs no action either.
     */
    override fun onFailure(e: TerminalException) = Unit
}
