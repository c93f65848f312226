/*
 * Returned from a Compose DisposableEffect so that leaving composition unregisters the held
 * listener from AppPrefs.standard.
 */
package ch.dranera.taporder.core

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

class AppStorageListenerDisposable(
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        AppPrefs.standard.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
