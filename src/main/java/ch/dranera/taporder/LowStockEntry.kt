/*
 * Data record joining a name, a left count and an item id.
 */
package ch.dranera.taporder

data class LowStockEntry(val name: String, val left: Int, val itemId: Int)
