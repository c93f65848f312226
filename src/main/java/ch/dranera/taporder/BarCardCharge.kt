package ch.dranera.taporder

/** Un chargement de la carte du bar. */
data class BarCardCharge(
    val id: String,
    val kind: String,
    val amount: Double,
)
