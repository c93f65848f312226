/*
 * Holds a Compose Offset and a Float scale as one value.
 */
package ch.dranera.taporder

import androidx.compose.ui.geometry.Offset

data class RoomPlanFitTransform(
    val offset: Offset,
    val scale: Float,
)
