package ch.dranera.taporder

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class CartResizeState {
    /**
     * Compose state, so readers recompose when it changes; null until set.
     */
    var delta by mutableStateOf<Float?>(null)
}
