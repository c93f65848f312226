/*
 * Draws the lazy-list item at index i as a room bubble, and the cast throws unless it is a
 * RoomMessageModel.
 */
package ch.dranera.taporder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class RoomMessageItem(
    private val items: List<Any?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        RoomBubble(message = items[i] as RoomMessageModel)
    }
}
