/*
 * One swipe button: label, image name, tint and click handler.
 */
package ch.dranera.taporder

import androidx.compose.ui.graphics.Color

internal data class OrdersSwipeAction(
    val title: String,
    val systemImage: String,
    val tint: Color,
    val onClick: () -> Unit,
)
