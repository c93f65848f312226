package ch.dranera.taporder

/** Verkaufsobjekt mit Bezeichnung und Preis. */
data class SaleVariant(
    val variantId: String,
    val name: String,
    val price: Double,
) {
    /**
     * Alias that always returns variantId, so both names give one value.
     */
    val id get() = variantId
}
