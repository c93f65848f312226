/*
 * Models a selected item, either still in the unplaced pool or placed at a page position.
 */
package ch.dranera.taporder

internal sealed class StandLayoutSelection {
    abstract val itemId: Int

    data class Pool(override val itemId: Int) : StandLayoutSelection()
    data class Placed(
        override val itemId: Int,
        val pageId: Int,
        val position: Int
    ) : StandLayoutSelection()
}
