/*
 * Bundles an icon string, a title and a Compose color into one value.
 */
package ch.dranera.taporder

import androidx.compose.ui.graphics.Color

internal data class BarMethodConfig(val icon: String, val title: String, val color: Color)
