/*
 * Groups open-table overview entries under an optional section title.
 */
package ch.dranera.taporder

internal data class OpenTableSection(val title: String?, val tables: List<TableOverviewEntry>)
