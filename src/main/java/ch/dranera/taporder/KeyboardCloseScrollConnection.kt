/*
 * Clears keyboard focus whenever a nested scroll from user input moves vertically, and only
 * watches the scroll without using any of it.
 */
package ch.dranera.taporder

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

/// Schliesst die Tastatur, sobald der Nutzer vertikal scrollt.
class KeyboardCloseScrollConnection(private val focusManager: FocusManager) : NestedScrollConnection {
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        if (source == NestedScrollSource.UserInput && available.y != 0f) {
            focusManager.clearFocus()
        }
        // Returning zero uses none of the delta, so the scrolling child still gets the full
        // scroll.
        return Offset.Zero
    }
}
