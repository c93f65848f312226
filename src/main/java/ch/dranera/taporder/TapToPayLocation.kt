package ch.dranera.taporder

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.nfc.NfcAdapter
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import ch.dranera.taporder.core.AppPrefs

/**
 * Standort-Berechtigung für Tap to Pay.
 */
class TapToPayLocation private constructor() {

    private val context: Context get() = AppPrefs.context

    /** Erlaubnis für den genauen Standort erteilt? */
    val isAuthorized: Boolean
        get() = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Standortdienste aktiv (GPS oder Netzwerk)? Ohne LocationManager oder bei Fehlern
     * wird true angenommen.
     */
    val isLocationServicesEnabled: Boolean
        get() {
            // A missing LocationManager is treated as enabled.
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                ?: return true
            return try {
                // Either provider is enough.
                lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            } catch (_: Exception) {
                true
            }
        }

    /**
     * Fordert die Standort-Berechtigung an — nur auf Geräten mit NFC, nur mit aktiver
     * Activity und höchstens einmal (in den Prefs gemerkt), damit eine Ablehnung nicht
     * zu wiederholten Dialogen führt.
     */
    fun prepare() {
        // Without NFC, Tap to Pay is impossible, so no prompt is shown.
        if (NfcAdapter.getDefaultAdapter(context) == null) return
        if (isAuthorized) return
        val activity = CurrentActivityTracker.activity ?: return  // kein Activity-Kontext jetzt
        // This is checked after the activity lookup, so a call without an activity does not use up
        // the single request.
        if (hasAsked) return
        // Set before the request and never reset here. A dismissed or denied dialog is not shown
        // again.
        hasAsked = true
        // isAuthorized checks only the fine permission. If only coarse is granted, the state stays
        // unauthorized without a new prompt.
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ),
            REQUEST_CODE,
        )
    }

    private var hasAsked: Boolean
        get() = AppPrefs.standard.getBoolean(askedKey, false)
        set(value) = AppPrefs.standard.edit().putBoolean(askedKey, value).apply()

    companion object {
        /** Request-Code für den Permission-Dialog (`onRequestPermissionsResult`). */
        const val REQUEST_CODE = 31377
        private const val askedKey = "ttp.locationAsked"

        // The constructor is private, so this is the only instance.
        val shared = TapToPayLocation()
    }
}
