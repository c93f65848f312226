package ch.dranera.taporder

import ch.dranera.taporder.core.AppPrefs

/**
 * Kiosk pairing lock: texts and the stored flag telling whether the lock is active.
 */
object KitchenPairingLock {

    /**
     * Renaming this key orphans the stored flag, so the lock reads as inactive until it is set
     * again.
     */
    const val storageKey = "kitchenPairingLock"

    const val hostOfflineExitSeconds: Long = 30L

    const val hostOfflineExitText = "Anzeige verlassen"

    const val lockedActionText = "Kopplung geschützt – am Ausgabe-Gerät trennen"

    const val displayLockedText = "Kopplung geschützt – am Ausgabe-Gerät trennen"

    const val hintText =
        "Gekoppelte Geräte können die Anzeige nicht selbst verlassen. Trennen nur hier."

    /** Reads the stored flag; any failure counts as inactive. */
    val isActive: Boolean
        get() = try {
            // A missing key reads as false, so the lock stays off until the flag is stored.
            AppPrefs.standard.getBoolean(storageKey, false)
        } catch (_: Exception) {
            false
        }
}
