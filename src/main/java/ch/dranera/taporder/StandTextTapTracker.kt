package ch.dranera.taporder

import androidx.compose.ui.input.pointer.PointerId

/** Merkt sich den aktuell verfolgten Zeiger. */
class StandTextTapTracker {
    /**
     * Null means no pointer is tracked; it starts that way.
     */
    var pointer: PointerId? = null
}
