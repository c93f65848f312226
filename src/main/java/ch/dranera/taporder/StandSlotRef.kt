/*
 * Pairs a page id with a position to address one slot; equal pairs compare equal.
 */
package ch.dranera.taporder

data class StandSlotRef(val pageId: Int, val position: Int)
