package ch.dranera.taporder

import com.stripe.stripeterminal.external.callable.ReaderCallback
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.TerminalException

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.launch

/** Bridges the Stripe SDK connection callback to a coroutine [CancellableContinuation]. */
class ConnectionReaderCallback(
    private val service: StripeTapToPayService,
    private val pendingContinuation: CancellableContinuation<Unit>,
) : ReaderCallback {

    /**
     * Both callbacks move onto service.scope before touching any service state.
     */
    override fun onSuccess(reader: Reader) {
        service.scope.launch {
            // The reader's own label is ignored; the stored name is always the fixed text "Tap to
            // Pay".
            val name = "Tap to Pay"
            service.connectedReaderName = name
            service.succeedConnection()
        }
    }

    override fun onFailure(e: TerminalException) {
        service.scope.launch {
            // Only handle if this callback belongs to the connection attempt still waiting
            if (service.connectionContinuation !== pendingContinuation) return@launch
            // Any failure of the current attempt is recorded as a declined setup before the
            // attempt is failed.
            service.setupDeclined = true
            service.failConnection(e)
        }
    }
}
