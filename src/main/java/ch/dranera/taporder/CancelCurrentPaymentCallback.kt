/*
 * Receives the outcome of cancelling card collection; success needs no action, and a failure is
 * only logged.
 */
package ch.dranera.taporder

import android.util.Log

import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.models.TerminalException

/** Einweg-[Callback] zum Abbruch der Kartenaufnahme – Fehler werden nur geloggt. */
internal class CancelCurrentPaymentCallback : Callback {
    override fun onSuccess() = Unit
    override fun onFailure(e: TerminalException) {
        // Warning only; the exception is not rethrown.
        Log.w("StripeTerminal", "Abbruch der Kartenaufnahme fehlgeschlagen: ${e.errorMessage}")
    }
}
