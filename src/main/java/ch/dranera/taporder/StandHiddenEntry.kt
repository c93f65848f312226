/*
 * Holds an item's id, name, optional price, a server flag and an optional item number.
 */
package ch.dranera.taporder

data class StandHiddenEntry(
    val itemId: Int,
    val name: String,
    val price: Double?,
    val server: Boolean,
    val itemNumber: String? = null
)
