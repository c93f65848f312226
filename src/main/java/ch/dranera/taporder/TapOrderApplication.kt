/*
 * Application entry point that sets up preferences and the Stripe Terminal delegate in the main
 * process and skips both in the Tap to Pay process.
 */
package ch.dranera.taporder

import android.app.Application
import ch.dranera.taporder.core.AppPrefs
import com.stripe.stripeterminal.TerminalApplicationDelegate
import com.stripe.stripeterminal.taptopay.TapToPay

class TapOrderApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Im separaten Tap-to-Pay-Prozess nichts initialisieren.
        if (TapToPay.isInTapToPayProcess()) {
            // super.onCreate has already run, so this process still gets the base Application
            // setup.
            return
        }
        // Einstellungen vor dem Terminal initialisieren.
        AppPrefs.init(this)
        TerminalApplicationDelegate.onCreate(this)
    }
}
