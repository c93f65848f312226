package ch.dranera.taporder

import androidx.compose.ui.unit.dp

/**
 * Geteilte Kachel-Maße der Zahlungsseiten. Für die Zeilen-Kacheln wählt
 * wide die größere Variante.
 */
internal object PaymentTileMetrics {
    // Höhe einer Raster-Kachel.
    val gridTileHeight = 96.dp
    // Icon-Höhe im Raster.
    val gridIconHeight = 30.dp
    // Icon-Kasten der Zeilen-Kacheln.
    fun rowIconBox(wide: Boolean) = if (wide) 46.dp else 32.dp
    // Höhe einer Zeilen-Kachel.
    fun rowHeight(wide: Boolean) = if (wide) 98.dp else 66.dp
    // Eckenradius einer Zeilen-Kachel.
    fun rowCornerRadius(wide: Boolean) = if (wide) 16.dp else 12.dp
}
