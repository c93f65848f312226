/*
 * Carries a page id, grid dimensions and an optional colour string.
 */
package ch.dranera.taporder

internal data class StandPageDraft(
    val pageId: Int,
    val columns: Int,
    val rows: Int,
    val color: String?
)
