package ch.dranera.taporder

import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.models.TerminalException

/** Einweg-[Callback] für die Abbruch-Rückmeldung – Erfolg und Fehler benötigen keine Aktion. */
internal class CollectPaymentMethodCancelCallback : Callback {
    override fun onSuccess() = Unit
    /**
     * A failed cancel is dropped silently, not even logged.
     */
    override fun onFailure(e: TerminalException) = Unit
}
