/*
 * Turns a layout JSON object into an immutable model of a stand's menu grid, pages, placed and
 * unplaced item ids, and an item catalog keyed by id. Parsing runs top-down: the grid size is read
 * first and passed into each page parse, then catalog entries and id lists are read. After
 * parsing, the lookups resolve ids against the catalog and search pages for where an item sits.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.anyList
import ch.dranera.taporder.core.value
import org.json.JSONArray
import org.json.JSONObject

data class StandLayout(
    val roleKey: String?,
    val roleLabel: String?,
    val layoutKey: String?,
    val pageGridEnabled: Boolean,
    val menuColumns: Int,
    val menuRows: Int,
    val pages: List<StandLayoutPage>,
    val unplaced: List<Int>,
    val released: List<Int>,
    val catalog: Map<Int, StandLayoutCatalogEntry>,
    val outputPoints: List<StandOutputPoint> = emptyList()
) {
    /**
     * This is a linear scan. If several pages share an id, the one earliest in the list is
     * returned, and null is returned when none matches.
     */
    fun page(pageId: Int): StandLayoutPage? = pages.firstOrNull { it.pageId == pageId }

    fun entry(itemId: Int): StandLayoutCatalogEntry? = catalog[itemId]

    /** Editor pool: unplaced, then released. */
    val pool: List<StandLayoutCatalogEntry>
        get() = (unplaced + released).mapNotNull { catalog[it] }

    /** Placement lookup for one menu item id. */
    fun placement(itemId: Int): StandLayoutPlacement? {
        // Pages are searched in list order and the first matching tile wins, so an item tiled on
        // two pages reports only the earlier page.
        for (p in pages) {
            p.tiles.firstOrNull { it.itemId == itemId }?.let {
                return StandLayoutPlacement(p.pageId, it.gridPosition)
            }
        }
        return null
    }

    companion object {
        fun parse(raw: Any?): StandLayout? {
            val obj = raw as? JSONObject ?: return null
            val grid = obj.value("menu_grid") as? JSONObject
            // When optInt yields null, columns fall back to 2 and rows to 4. Any smaller value is
            // raised to 1, so columns 0 or -3 both become 1.
            val columns = maxOf(1, BonJSON.optInt(grid?.value("columns")) ?: 2)
            val rows = maxOf(1, BonJSON.optInt(grid?.value("rows")) ?: 4)
            val pages = (obj.value("pages") as? JSONArray)?.anyList().orEmpty()
            // Each page is parsed against the clamped grid size, and pages that fail to parse are
            // left out.
            val parsedPages = pages.mapNotNull { StandLayoutPage.parse(it, columns, rows) }

            val catalogRaw = (obj.value("catalog") as? JSONArray)?.anyList().orEmpty()
            val entries = catalogRaw.mapNotNull { StandLayoutCatalogEntry.parse(it) }
            // associateBy keeps the last catalog entry when two share an item id. A missing
            // page_grid_enabled key means true.
            return StandLayout(
                roleKey = BonJSON.trimmedOrNil(obj.value("role_key")),
                roleLabel = BonJSON.trimmedOrNil(obj.value("role_label")),
                layoutKey = BonJSON.trimmedOrNil(obj.value("layout_key")),
                pageGridEnabled = obj.value("page_grid_enabled")?.let { BonJSON.boolVal(it) } ?: true,
                menuColumns = columns,
                menuRows = rows,
                pages = parsedPages,
                unplaced = parseIds(obj.value("unplaced")),
                released = parseIds(obj.value("released")),
                catalog = entries.associateBy { it.itemId },
                outputPoints = StandOutputPoint.parseList(obj.value("output_points"))
            )
        }

        private fun parseIds(value: Any?): List<Int> {
            val list = (value as? JSONArray)?.anyList().orEmpty()
            // Ids at or below zero are discarded. Order and duplicates are kept.
            return list.map { BonJSON.intVal(it) }.filter { it > 0 }
        }
    }
}
