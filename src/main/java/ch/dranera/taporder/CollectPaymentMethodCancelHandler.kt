package ch.dranera.taporder

import com.stripe.stripeterminal.external.callable.Cancelable

import kotlinx.coroutines.CompletionHandler

/**
 * Bricht eine laufende Kartenaufnahme ab, sobald die aktive Coroutine storniert wird.
 */
internal class CollectPaymentMethodCancelHandler(private val cancelable: Cancelable) :
    CompletionHandler {
    /**
     * The cause is ignored; cancel is requested whatever made the handler fire.
     */
    override fun invoke(cause: Throwable?) {
        cancelable.cancel(CollectPaymentMethodCancelCallback())
    }
}
