/*
 * Builds one stand layout page from a server JSON object and answers which grid cells are taken.
 * Positions are zero-based cell indices below columns times rows. Tiles flagged outsideGrid are
 * kept but skipped by position lookups, and blocked positions count as taken.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.anyList
import ch.dranera.taporder.core.value

import org.json.JSONArray
import org.json.JSONObject

data class StandLayoutPage(
    val pageId: Int,
    val name: String,
    val sortOrder: Int,
    val gridColumns: Int?,
    val gridRows: Int?,
    val columns: Int,
    val rows: Int,
    val color: String?,
    val tiles: List<StandLayoutTile>,
    val blockedPositions: Set<Int>
) {
    val id: Int get() = pageId

    /**
     * Each side is clamped to at least 1, so 0 columns and 3 rows give 3 cells.
     */
    val capacity: Int get() = columns.coerceAtLeast(1) * rows.coerceAtLeast(1)

    /** True when the page defines its own grid. */
    val hasOwnGrid: Boolean get() = gridColumns != null && gridRows != null

    /**
     * If several in-grid tiles share a position, the first in list order wins.
     */
    fun tile(at: Int): StandLayoutTile? =
        tiles.firstOrNull { !it.outsideGrid && it.gridPosition == at }

    val outsideTiles: List<StandLayoutTile> get() = tiles.filter { it.outsideGrid }

    fun isBlocked(position: Int): Boolean = position in blockedPositions

    fun isFree(position: Int): Boolean =
        position in 0 until capacity && tile(position) == null && !isBlocked(position)

    /**
     * Uses the same test as isFree in ascending order, so cell 0 taken and cell 1 blocked yields
     * 2. It is null when the page is full.
     */
    val firstFreePosition: Int?
        get() = (0 until capacity).firstOrNull { tile(it) == null && !isBlocked(it) }

    companion object {
        /** null on a malformed page object. */
        fun parse(raw: Any?, menuColumns: Int, menuRows: Int): StandLayoutPage? {
            val m = raw as? JSONObject ?: return null
            val id = BonJSON.intVal(m.value("page_id"))
            if (id <= 0) return null
            val grid = StandGridLimits.columns(m.value("grid_columns"))
            val gridRows = StandGridLimits.rows(m.value("grid_rows"))
            // Width falls back from columns to grid_columns to the menu width clamped to 1:
            // grid_columns 4 alone gives 4, and none with menuColumns 0 gives 1. Rows follow the
            // same chain, and items or blocked entries that do not parse are dropped.
            return StandLayoutPage(
                pageId = id,
                name = BonJSON.trimmedOrNil(m.value("name")).orEmpty(),
                sortOrder = BonJSON.intVal(m.value("sort_order")),
                gridColumns = grid,
                gridRows = gridRows,
                columns = StandGridLimits.columns(m.value("columns")) ?: grid ?: menuColumns.coerceAtLeast(1),
                rows = StandGridLimits.rows(m.value("rows")) ?: gridRows ?: menuRows.coerceAtLeast(1),
                color = BonJSON.trimmedOrNil(m.value("color")),
                tiles = (m.value("items") as? JSONArray)?.anyList().orEmpty()
                    .mapNotNull { StandLayoutTile.parse(it) },
                blockedPositions = (m.value("blocked_positions") as? JSONArray)?.anyList().orEmpty()
                    .mapNotNull { BonJSON.optInt(it) }.toSet()
            )
        }
    }
}
