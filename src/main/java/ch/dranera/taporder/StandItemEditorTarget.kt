/*
 * Describes what the item editor opens: an existing item or null, plus an optional placement. Its
 * id defaults to System.nanoTime, so separately created targets with equal fields usually differ.
 */
package ch.dranera.taporder

internal data class StandItemEditorTarget(
    val item: StandItemModel?,
    val placePageId: Int? = null,
    val placePosition: Int? = null,
    val placedOnPageId: Int? = null,
    val id: Long = System.nanoTime()
)
