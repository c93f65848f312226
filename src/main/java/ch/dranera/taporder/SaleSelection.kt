package ch.dranera.taporder

/** Ausgewählte Verkaufsposition. */
data class SaleSelection(
    val chairKey: String,
    val variantId: String,
    val price: Double,
    val sector: String,
    val tableNumber: String = "",
    val seatNumber: String = "",
    val seatLabel: String = "",
    val seatSector: String = "",
    /** Varianten-Bezeichnung für die Positionszeile. */
    val variantName: String = "",
    val fallbackLabel: String = "",
)
