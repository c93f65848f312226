/*
 * Suspends 300 ms, then triggers a light haptic and shows the sidebar.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import ch.dranera.taporder.core.Haptics

suspend fun closeOrdersAfterDelay(showSidebar: MutableState<Boolean>) {
    kotlinx.coroutines.delay(300)
    Haptics.light()
    showSidebar.value = true
}
