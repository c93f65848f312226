/*
 * Pairs a menu item and optional page id with a fresh random UUID string, so two targets for the
 * same item never compare equal.
 */
package ch.dranera.taporder

import java.util.UUID

data class SoldOutItemTarget(
    val item: MenuItemModel,
    val pageId: Int?,
    val id: String = UUID.randomUUID().toString()
)
