/*
 * Pairs an item name with a quantity as an immutable value with structural equality.
 */
package ch.dranera.taporder

data class StornoNoticeLine(
    val name: String,
    val quantity: Int,
)
