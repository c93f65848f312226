package ch.dranera.taporder

/**
 * Saalplan-Sicht für den Verkauf: Sitze, Verkaufsobjekte je Sektor
 * ([variantsBySector]) und Zahlungsoptionen einer Veranstaltung.
 */
data class SaleSeatmap(
    val sessionRef: String,
    val sessionLabel: String,
    val basePrice: Double,
    val currency: String,
    val roomPlan: RoomPlanData?,
    val seats: List<SaleSeat>,
    val seatByKey: Map<String, SaleSeat>,
    /** Verkaufsobjekte je Sektor. */
    val variantsBySector: Map<String, List<SaleVariant>>,
    val paymentMethods: List<String>,
    val twintQrPath: String?,
    val wertkarteConfirmPhoto: Boolean,
    val collectOnDevice: Boolean = false,
) {
    /** Freie und eigene Sitze sind kaufbar. */
    val sellableFreeKeys: Set<String>
        get() = seats.filter { it.sellable && (!it.sold || it.mine) }.map { it.chairKey }.toSet()

    /**
     * Seats sold to others only; sold seats marked mine are left out here so they stay in
     * sellableFreeKeys. Both sets are rebuilt from seats on every access.
     */
    val soldKeys: Set<String>
        get() = seats.filter { it.sold && !it.mine }.map { it.chairKey }.toSet()
}
