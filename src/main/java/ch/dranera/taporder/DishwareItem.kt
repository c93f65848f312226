/*
 * Immutable dishware record: nullable order point, extra-cost flag and amount, quantity bounds.
 */
package ch.dranera.taporder

data class DishwareItem(
    val id: Int,
    val name: String,
    val orderPoint: Int?,
    val hasExtraCost: Boolean,
    val extraCost: Double,
    val minQty: Int,
    val maxQty: Int,
)
