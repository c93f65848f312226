package ch.dranera.taporder

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/** A lifted item: from a slot of a page, or from the pool (pageId 0, position -1). */
internal data class StandItemDrag(val itemId: Int, val pageId: Int, val position: Int)

/** Where a dragged item lands: a slot of the shown page, a page tab, or the pool of unplaced items. */
internal sealed class StandDropTarget {
    data class Slot(val pageId: Int, val position: Int) : StandDropTarget()
    data class Tab(val pageId: Int) : StandDropTarget()
    object Pool : StandDropTarget()
}

/**
 * The running item and page drags of the stand layout editor: the pointer, and the bounds the
 * board's slots, the page tabs and the pool report (all in root coordinates), to find the drop
 * target at lift-off.
 */
internal class StandDragController {
    var drag by mutableStateOf<StandItemDrag?>(null)
    /** The page id of a dragged tab. */
    var pageDrag by mutableStateOf<Int?>(null)
    var pointer by mutableStateOf(Offset.Zero)

    val slots = HashMap<StandSlotRef, Rect>()
    val tabs = HashMap<Int, Rect>()
    var pool: Rect? = null

    /** A slot of [pageId] below [board] slots, else a tab of [pageIds], else the pool; null elsewhere. */
    fun targetAt(point: Offset, pageId: Int?, board: Int, pageIds: Set<Int>): StandDropTarget? {
        val slot = slots.entries.firstOrNull { (ref, rect) -> ref.pageId == pageId && ref.position < board && rect.contains(point) }
        if (slot != null) return StandDropTarget.Slot(slot.key.pageId, slot.key.position)
        pageTabAt(point, pageIds)?.let { return StandDropTarget.Tab(it) }
        return if (pool?.contains(point) == true) StandDropTarget.Pool else null
    }

    fun pageTabAt(point: Offset, pageIds: Set<Int>): Int? =
        tabs.entries.firstOrNull { (id, rect) -> id in pageIds && rect.contains(point) }?.key
}
