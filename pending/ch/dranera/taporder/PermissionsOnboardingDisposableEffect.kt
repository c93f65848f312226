/*
 * Cleans up the permissions onboarding when it leaves composition. dispose() detaches the
 * lifecycle observer from its owner, then unbinds the launch callback from the permission center.
 */
package ch.dranera.taporder

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Entfernt den Onboarding-Lifecycle-Observer und löst den Launcher beim Verlassen des Compose-Flusses. */
private class PermissionsOnboardingDisposableEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val center: AppPermissionCenter,
    private val launch: (Set<RequestedRuntimePermission>) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        // Without this removal, the lifecycle owner keeps a reference to the observer after the
        // effect is disposed.
        lifecycleOwner.lifecycle.removeObserver(observer)
        center.unbindLauncher(launch)
    }
}
