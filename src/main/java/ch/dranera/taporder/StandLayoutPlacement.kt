/*
 * Names one grid cell: a page id and a position on that page.
 */
package ch.dranera.taporder

data class StandLayoutPlacement(val pageId: Int, val gridPosition: Int)
