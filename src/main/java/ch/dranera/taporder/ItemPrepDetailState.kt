/*
 * Tracks loading of one item's prep detail; detail is non-null only in Loaded, while Loading and
 * Failed keep the item id.
 */
package ch.dranera.taporder

sealed class ItemPrepDetailState {
    object Idle : ItemPrepDetailState()
    data class Loading(val itemId: Int) : ItemPrepDetailState()
    data class Loaded(val value: ItemPrepDetail) : ItemPrepDetailState()
    data class Failed(val itemId: Int, val message: String) : ItemPrepDetailState()

    val detail: ItemPrepDetail?
        get() = (this as? Loaded)?.value
}
