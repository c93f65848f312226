/*
 * Waits 300 ms, fires a light haptic, then sets the sidebar state to true.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import ch.dranera.taporder.core.Haptics
import kotlinx.coroutines.delay

suspend fun closePrepTimesSidebar(showSidebar: MutableState<Boolean>) {
    delay(300)
    Haptics.light()
    showSidebar.value = true
}
