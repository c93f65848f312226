/*
 * Wraps a chosen open table and uses its number as the selection id.
 */
package ch.dranera.taporder

data class TableSelection(val table: OpenTableModel) {
    val id: String get() = table.number
}
