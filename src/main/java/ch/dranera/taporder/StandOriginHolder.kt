/*
 * Holds a mutable Offset that starts at Offset.Zero.
 */
package ch.dranera.taporder

import androidx.compose.ui.geometry.Offset

internal class StandOriginHolder {
    var origin: Offset = Offset.Zero
}
