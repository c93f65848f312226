package ch.dranera.taporder

import android.content.Context
import android.nfc.NfcAdapter
import android.os.Build
import ch.dranera.taporder.core.AppPrefs
import com.stripe.stripeterminal.Terminal
import com.stripe.stripeterminal.external.models.DeviceType
import com.stripe.stripeterminal.external.models.DiscoveryConfiguration
import com.stripe.stripeterminal.external.models.TerminalErrorCode

/**
 * Tap-to-Pay-Tauglichkeit des Geräts:
 *  - kein NFC → `unsupportedHardware` (Handy) bzw. `notIPhone` (Tablet),
 *  - Android < 13 → `needsIOSUpdate`,
 *  - lehnt das bereits initialisierte Stripe-SDK das Gerät ab → je nach Fehlercode.
 *
 * `terminalPairingRejection()` liefert den Grund, warum sich ein Gerät nicht als
 * Terminal-Reader anmelden darf.
 */
object TapToPayDeviceSupport {

    enum class Status {
        supported, notIPhone, unsupportedHardware, needsIOSUpdate;

        val isSupported: Boolean get() = this == supported

        val title: String
            get() = when (this) {
                supported -> "Tap to Pay ist auf diesem Gerät möglich"
                notIPhone -> "Dieses Gerät kann kein Tap to Pay"
                unsupportedHardware -> "Dieses Gerät ist für Tap to Pay nicht geeignet"
                needsIOSUpdate -> "Android-Update nötig"
            }

        val text: String
            get() = when (this) {
                supported -> "Karte, Google Pay oder eine andere Wallet oben an das Gerät halten."
                notIPhone, unsupportedHardware ->
                    "Tap to Pay braucht ein Android-Handy mit NFC. Auf Tablets und auf diesem Handymodell ist es nicht möglich."
                needsIOSUpdate ->
                    "Bitte das Gerät auf Android 13 oder neuer aktualisieren (Einstellungen › System › Softwareupdate). Danach steht Tap to Pay zur Verfügung."
            }

        val icon: String
            get() = when (this) {
                supported -> "checkmark.seal.fill"
                notIPhone -> "ipad.and.iphone"
                unsupportedHardware -> "iphone.slash"
                needsIOSUpdate -> "arrow.down.circle.fill"
            }
    }

    /** Auf Android gibt es keine iPhone-Generation. */
    @Suppress("unused")
    private fun iPhoneGeneration(): Int? = null

    fun getStatus(): Status {
        val ctx = AppPrefs.context

        // Kein NFC → Tap to Pay unmöglich.
        if (NfcAdapter.getDefaultAdapter(ctx) == null) {
            // Grobe Abgrenzung: Smartphone (schmale sw-Größe) vs. Tablet.
            val smallestWidthDp = ctx.resources.configuration.smallestScreenWidthDp
            // Below 600 dp smallest width counts as a phone, e.g. 411 dp gives unsupportedHardware
            // and 800 dp gives notIPhone.
            val looksLikePhone = smallestWidthDp < 600
            return if (looksLikePhone) {
                Status.unsupportedHardware    // Handy ohne NFC
            } else {
                Status.notIPhone              // Tablet ohne NFC (= "kein Telefon")
            }
        }

        // Android-Version: Terminal erst ab Android 13.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return Status.needsIOSUpdate
        }

        // SDK befragen, falls bereits initialisiert. Vor SDK-Init können wir nur
        // NFC + Version bewerten → supported.
        if (Terminal.isInitialized()) {
            // Any exception from the SDK query is swallowed, and the method falls through to
            // supported.
            try {
                val config = DiscoveryConfiguration.TapToPayDiscoveryConfiguration(
                    StripeTapToPayService.isDebuggable
                )
                val support = Terminal.getInstance()
                    .supportsReadersOfType(DeviceType.TAP_TO_PAY_DEVICE, config)
                if (!support.isSupported) {
                    // A null error yields a null code and so unsupportedHardware.
                    val code = support.error?.errorCode
                    return when (code) {
                        TerminalErrorCode.TAP_TO_PAY_UNSUPPORTED_ANDROID_VERSION,
                        TerminalErrorCode.ANDROID_API_LEVEL_ERROR -> Status.needsIOSUpdate
                        else -> Status.unsupportedHardware
                    }
                }
            } catch (_: Exception) {
                // Ohne Beweis weder notIPhone noch unsupportedHardware.
            }
        }
        // Reached when the SDK is not initialized, when it accepts the device, or when the query
        // threw.
        return Status.supported
    }

    /**
     * Prüfung vor dem Anmelden des Geräts als Terminal-Reader: null = Tap to Pay möglich,
     * sonst der Grund als Text.
     */
    fun terminalPairingRejection(): String? {
        val ctx = AppPrefs.context
        val adapter = NfcAdapter.getDefaultAdapter(ctx)

        // Kein NFC → Stripe kann auf diesem Gerät nie eine Karte lesen.
        if (adapter == null) {
            // Unlike getStatus, there is no phone/tablet split here; every device without NFC gets
            // the same text.
            return "Dieses Handy unterstützt Tap to Pay nicht: kein NFC."
        }

        // Android-Version: Terminal-SDK ab Android 13.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return "Android-Version zu alt (mind. Android 13) – bitte das Handy aktualisieren."
        }

        // SDK konfigurieren und befragen.
        StripeTapToPayService.shared.configureTerminalIfNeeded()
        // configureTerminalIfNeeded runs first so the SDK can be asked. If it is still not
        // initialized, only the NFC and version checks apply.
        if (Terminal.isInitialized()) {
            try {
                val config = DiscoveryConfiguration.TapToPayDiscoveryConfiguration(
                    StripeTapToPayService.isDebuggable
                )
                val support = Terminal.getInstance()
                    .supportsReadersOfType(DeviceType.TAP_TO_PAY_DEVICE, config)
                if (!support.isSupported) {
                    val code = support.error?.errorCode
                    return when (code) {
                        TerminalErrorCode.TAP_TO_PAY_UNSUPPORTED_ANDROID_VERSION,
                        TerminalErrorCode.ANDROID_API_LEVEL_ERROR ->
                            "Android-Version zu alt (mind. Android 13) – bitte das Handy aktualisieren."
                        // Same text as the later isEnabled check, so users see one message
                        // whichever check catches it first.
                        TerminalErrorCode.TAP_TO_PAY_NFC_DISABLED ->
                            "NFC ist ausgeschaltet – in den Einstellungen einschalten und den Code erneut scannen."
                        TerminalErrorCode.TAP_TO_PAY_DEVICE_TAMPERED,
                        TerminalErrorCode.TAP_TO_PAY_INSECURE_ENVIRONMENT ->
                            "Tap to Pay ist auf diesem Handy gesperrt: das Gerät gilt als unsicher (Root, entsperrter Bootloader oder Entwickleroptionen)."
                        else ->
                            "Dieses Handy unterstützt Tap to Pay nicht (Modell von Stripe nicht zugelassen)."
                    }
                }
            } catch (_: Exception) {
                // Abfrage fehlgeschlagen → keine harte Verweigerung.
            }
        }

        // NFC abgeschaltet → das Gerät kann erst mal keine Zahlungen annehmen.
        if (!adapter.isEnabled) {
            // This runs after the SDK query, so an SDK rejection wins over disabled NFC. A failed
            // query also ends up here. The adapter is non-null because of the early return.
            return "NFC ist ausgeschaltet – in den Einstellungen einschalten und den Code erneut scannen."
        }

        // null means the device may be registered as a reader.
        return null
    }
}
