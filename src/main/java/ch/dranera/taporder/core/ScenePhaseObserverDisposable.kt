/*
 * On disposal removes the observer from the owner's lifecycle, so a DisposableEffect that added it
 * stops receiving events after leaving composition.
 */
package ch.dranera.taporder.core

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ScenePhaseObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
