/*
 * Describes one menu page with its items and colors, plus an optional grid size of its own.
 */
package ch.dranera.taporder

data class MenuPageModel(
    val id: Int,
    val name: String,
    val color: String?,
    val bgColor: String?,
    val sectionColor: String?,
    val items: List<MenuItemModel>,
    val gridColumns: Int? = null,
    val gridRows: Int? = null,
) {
    /**
     * The page's own count is used only when both dimensions are set, so gridColumns 3 with
     * gridRows null returns menuColumns.
     */
    fun columns(menuColumns: Int): Int = gridColumns?.takeIf { gridRows != null } ?: menuColumns
    fun rows(menuRows: Int): Int = gridRows?.takeIf { gridColumns != null } ?: menuRows
    val hasOwnGrid: Boolean get() = gridColumns != null && gridRows != null
}
