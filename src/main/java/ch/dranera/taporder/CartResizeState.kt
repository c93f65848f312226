package ch.dranera.taporder

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class CartResizeState {
    /**
     * Compose state, so readers recompose when it changes; null until set.
     */
    var delta by mutableStateOf<Float?>(null)

    /** Size in px of the area the cart splits with the menu (height stacked, width side by side). */
    var bounds by mutableStateOf(0f)
        private set

    fun onBoundsChanged(px: Float) {
        bounds = px
    }

    /** Stops a running resize: the pending delta is dropped. */
    fun endDrag() {
        delta = null
    }
}
