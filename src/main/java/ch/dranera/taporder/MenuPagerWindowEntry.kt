/*
 * Pairs a menu page with the pager slot it occupies.
 */
package ch.dranera.taporder

data class MenuPagerWindowEntry(val slot: Int, val page: MenuPageModel)
