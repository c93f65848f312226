/*
 * Describes one seat with its sale state, price and sector, plus optional hold flags and labels.
 */
package ch.dranera.taporder

data class SaleSeat(
    val chairKey: String,
    val sold: Boolean,
    val sellable: Boolean,
    val price: Double,
    val sector: String,
    val sectorId: String,
    val held: Boolean = false,
    val mine: Boolean = false,
    val tableNumber: String? = null,
    val seatNumber: String? = null,
    val seatLabel: String? = null,
) {
    /**
     * Alias for chairKey.
     */
    val id get() = chairKey
}
