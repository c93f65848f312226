/*
 * Cleanup result for a Compose disposable effect: on disposal, service mode locks orientation to
 * the ALL mask, and other modes change nothing.
 */
package ch.dranera.taporder

import androidx.compose.runtime.DisposableEffectResult
import ch.dranera.taporder.core.AppOrientationLock
import ch.dranera.taporder.core.OrientationMask

class OrientationLockOnDispose(private val mode: StaffMode) : DisposableEffectResult {
    override fun dispose() {
        if (mode == StaffMode.service) {
            AppOrientationLock.shared.lock(OrientationMask.ALL)
        }
    }
}
