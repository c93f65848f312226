package ch.dranera.taporder

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Dp

/// A frosted rectangle with rounded corners. Bounds are in root coordinates.
data class GlassRegion(val boundsInRoot: Rect, val cornerRadius: Dp)
