/*
 * Tracks whether the app holds the camera and location runtime permissions and drives requests for
 * them. Each status is derived from three inputs: the system grant check, an "asked" flag stored
 * in AppPrefs, and the rationale check on the tracked activity. The statuses are held in Compose
 * state, so readers recompose whenever refreshStatuses writes them. A request goes to the most
 * recently bound launcher, or else to ActivityCompat on the tracked activity, and onRequestResult
 * then re-reads both statuses. Types that are already denied send the user to the app's system
 * settings page instead.
 */
package ch.dranera.taporder

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import ch.dranera.taporder.core.AppPrefs
import ch.dranera.taporder.core.systemGreen
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.systemRed

class AppPermissionCenter {
    companion object {
        /**
         * One instance per process, created on first access, which registers the activity tracker
         * and reads the initial statuses.
         */
        val shared: AppPermissionCenter by lazy { AppPermissionCenter() }
        /**
         * Request code passed to ActivityCompat.requestPermissions when no launcher is bound.
         */
        const val REQUEST_CODE = 31378
        /**
         * Prefix of the boolean AppPrefs key recording that a type was requested, e.g.
         * perm.asked.camera.
         */
        private const val askedKeyPrefix = "perm.asked."
    }

    enum class PermissionState {
        authorized,
        denied,
        restricted,
        notDetermined,
        unknown;

        val label: String
            get() = when (this) {
                authorized -> "Aktiv"
                denied -> "Abgelehnt"
                restricted -> "Eingeschraenkt"
                notDetermined -> "Noch offen"
                unknown -> "Unbekannt"
            }

        val color: Color
            get() = when (this) {
                authorized -> Color.systemGreen
                denied, restricted -> Color.systemRed
                notDetermined, unknown -> Color.systemOrange
            }
    }

    enum class PermissionType(val rawValue: String) {
        camera("camera"),
        location("location");

        val id: String
            get() = rawValue

        val title: String
            get() = when (this) {
                camera -> "Kamera"
                location -> "Standort"
            }

        val purpose: String
            get() = when (this) {
                camera -> "Wird fuer Aztec-Login-Scans und QR-Zahlungen verwendet."
                location -> "Wird fuer Tap to Pay benoetigt."
            }

        val consequenceWhenDisabled: String
            get() = when (this) {
                camera -> "Ohne Kamera kann kein Login-Token gescannt werden."
                location -> "Ohne Standort kann Tap to Pay auf diesem Ger\u00e4t fehlschlagen."
            }

        /**
         * Location asks for fine and coarse together in one request, while mapLocationStatus
         * checks the two separately.
         */
        val manifestPermissions: Array<String>
            get() = when (this) {
                camera -> arrayOf(Manifest.permission.CAMERA)
                location -> arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            }

        companion object {
            val allCases: List<PermissionType> = listOf(camera, location)

            /**
             * Returns null when no case has that raw value.
             */
            fun fromRaw(raw: String): PermissionType? {
                return allCases.firstOrNull { it.rawValue == raw }
            }
        }
    }

    /**
     * Only refreshStatuses writes these, so they reflect the system only as of the last refresh.
     */
    var cameraState: PermissionState by mutableStateOf(PermissionState.notDetermined)
        private set
    var locationState: PermissionState by mutableStateOf(PermissionState.notDetermined)
        private set

    private val context: Context
        get() = AppPrefs.context

    /**
     * Stack of launchers where the last bound one is used, so a newer binder overrides an older
     * one until it unbinds.
     */
    private val launchers = mutableListOf<(Array<String>) -> Unit>()
    internal val launcher: ((Array<String>) -> Unit)?
        get() = launchers.lastOrNull()

    /**
     * The tracker is set up before the first refresh because status mapping reads
     * CurrentActivityTracker.activity.
     */
    init {
        CurrentActivityTracker.ensureRegistered()
        refreshStatuses()
    }

    /**
     * Removing first moves an already-bound launcher to the top instead of listing it twice.
     */
    internal fun bindLauncher(launch: (Array<String>) -> Unit) {
        launchers.remove(launch)
        launchers.add(launch)
    }

    /**
     * After unbinding, launcher falls back to the previously bound one, if any.
     */
    internal fun unbindLauncher(launch: (Array<String>) -> Unit) {
        launchers.remove(launch)
    }

    fun state(type: PermissionType): PermissionState = when (type) {
        PermissionType.camera -> cameraState
        PermissionType.location -> locationState
    }

    fun refreshStatuses() {
        cameraState = mapCameraStatus()
        locationState = mapLocationStatus()
    }

    fun requestPermission(type: PermissionType) {
        when (type) {
            PermissionType.camera -> requestCameraPermission()
            PermissionType.location -> requestLocationPermission()
        }
    }

    /**
     * Asks in one dialog for every type whose cached state is notDetermined or unknown. Only when
     * none is pending does it open settings for a denied or restricted type, and otherwise it just
     * refreshes.
     */
    fun requestAllPermissions() {
        val pending = PermissionType.allCases.filter { state(it) == PermissionState.notDetermined || state(it) == PermissionState.unknown }
        // Merges the names without duplicates, e.g. both types pending gives CAMERA,
        // ACCESS_FINE_LOCATION and ACCESS_COARSE_LOCATION once each.
        val missing = pending
            .flatMap { it.manifestPermissions.toList() }
            .distinct()
            .toTypedArray()
        if (missing.isNotEmpty()) {
            // Flags are stored before launching so later mapping can tell a refused type from one
            // never asked.
            pending.forEach { markAsked(it) }
            launchRequest(missing)
            return
        }
        PermissionType.allCases.firstOrNull { state(it) == PermissionState.denied || state(it) == PermissionState.restricted }?.let {
            openSystemSettings()
            return
        }
        refreshStatuses()
    }

    /**
     * Uses the live status rather than cameraState, so a stale cached value cannot pick the
     * branch.
     */
    private fun requestCameraPermission() {
        when (mapCameraStatus()) {
            PermissionState.notDetermined -> {
                markAsked(PermissionType.camera)
                launchRequest(PermissionType.camera.manifestPermissions)
            }
            PermissionState.denied, PermissionState.restricted -> openSystemSettings()
            PermissionState.authorized, PermissionState.unknown -> refreshStatuses()
        }
    }

    private fun requestLocationPermission() {
        when (mapLocationStatus()) {
            PermissionState.notDetermined -> {
                markAsked(PermissionType.location)
                launchRequest(PermissionType.location.manifestPermissions)
            }
            PermissionState.denied, PermissionState.restricted -> openSystemSettings()
            PermissionState.authorized, PermissionState.unknown -> refreshStatuses()
        }
    }

    /**
     * Tries the bound launcher first, then the tracked activity with REQUEST_CODE. With neither
     * available it only refreshes, and no dialog appears.
     */
    private fun launchRequest(perms: Array<String>) {
        if (perms.isEmpty()) {
            refreshStatuses()
            return
        }
        launcher?.invoke(perms) ?: run {
            val activity = CurrentActivityTracker.activity
            if (activity != null) {
                ActivityCompat.requestPermissions(activity, perms, REQUEST_CODE)
                return
            }
            refreshStatuses()
        }
    }

    /**
     * Ignores the per-permission map and re-derives both states from the system.
     */
    internal fun onRequestResult(result: Map<String, Boolean>) {
        refreshStatuses()
    }

    /**
     * NEW_TASK lets the application context start the details screen when no activity is tracked,
     * and any exception is swallowed, so the caller sees no effect.
     */
    private fun openSystemSettings() {
        try {
            val uri = Uri.fromParts("package", context.packageName, null)
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(uri)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            CurrentActivityTracker.activity?.startActivity(intent) ?: context.startActivity(intent)
        } catch (_: Exception) {
        }
    }

    private fun isGranted(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    private fun hasAsked(type: PermissionType): Boolean {
        return AppPrefs.standard.getBoolean(askedKeyPrefix + type.rawValue, false)
    }

    private fun markAsked(type: PermissionType) {
        AppPrefs.standard.edit().putBoolean(askedKeyPrefix + type.rawValue, true).apply()
    }

    /**
     * Checked in order: all granted gives authorized, never asked gives notDetermined, no activity
     * gives unknown. A rationale for any permission gives notDetermined, so it can be asked again.
     * Otherwise the result is denied, as after a refusal the system will not show again.
     */
    private fun mapRuntimeStatus(type: PermissionType, perms: Array<String>): PermissionState {
        if (perms.all { isGranted(it) }) return PermissionState.authorized
        if (!hasAsked(type)) return PermissionState.notDetermined
        val activity = CurrentActivityTracker.activity ?: return PermissionState.unknown
        val shouldRationale = perms.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
        return if (shouldRationale) PermissionState.notDetermined else PermissionState.denied
    }

    private fun mapCameraStatus(): PermissionState {
        return mapRuntimeStatus(PermissionType.camera, PermissionType.camera.manifestPermissions)
    }

    /**
     * Fine alone counts as authorized. Coarse-only is reported as restricted, which routes
     * requestLocationPermission to settings. Otherwise only the fine permission decides the
     * asked/rationale outcome.
     */
    private fun mapLocationStatus(): PermissionState {
        if (isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) return PermissionState.authorized
        // Nur ungefaehrer Standort erlaubt
        if (isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) return PermissionState.restricted
        return mapRuntimeStatus(PermissionType.location, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
    }
}
