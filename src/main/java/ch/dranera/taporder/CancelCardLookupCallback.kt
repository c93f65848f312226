/*
 * Receives the outcome of cancelling card lookup; nothing happens on success, and a failure is
 * only logged.
 */
package ch.dranera.taporder

import android.util.Log

import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.models.TerminalException

/** Einweg-[Callback] zum Abbruch der Kartenerkennung – Fehler werden nur geloggt. */
internal class CancelCardLookupCallback : Callback {
    override fun onSuccess() = Unit
    override fun onFailure(e: TerminalException) {
        // Warning only; the exception is not rethrown.
        Log.w("StripeTerminal", "[CardLookup] Abbruch fehlgeschlagen: ${e.errorMessage}")
    }
}
