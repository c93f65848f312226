/*
 * Groups an item id, label and sample count; id mirrors itemId.
 */
package ch.dranera.taporder

data class PrepDetailTarget(
    val itemId: Int,
    val label: String,
    val samples: Int,
) {
    val id: Int get() = itemId
}
