/*
 * Table entry whose asOpenTable substitutes a zeroed OpenTableModel when no open table exists.
 */
package ch.dranera.taporder

internal data class TableOverviewEntry(val number: String, val name: String?, val sector: String?, val open: OpenTableModel?) {
    fun asOpenTable(): OpenTableModel = open ?: OpenTableModel(number, name, sector, 0, 0.0, 0.0, null, null, null)
}
