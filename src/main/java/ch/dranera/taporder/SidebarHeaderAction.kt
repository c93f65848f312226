/*
 * A sidebar header button with an icon, an accessibility label and a click callback.
 */
package ch.dranera.taporder

data class SidebarHeaderAction(
    val icon: String,
    val accessibilityLabel: String,
    val onClick: () -> Unit,
)
