package ch.dranera.taporder

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path

/** One bar of the splash/welcome mark: its outline, authored on a 512×512 grid and scaled to [size]. */
abstract class SplashBarShape {
    abstract fun path(size: Size): Path
}
