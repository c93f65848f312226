/*
 * Holds a dialog button's title, role and click action; the role defaults to Default and the
 * action to a no-op.
 */
package ch.dranera.taporder.core

data class AlertButton(
    val title: String,
    val role: Role = Role.Default,
    val onClick: () -> Unit = {}
) {
    enum class Role { Default, Cancel, Destructive }
}
