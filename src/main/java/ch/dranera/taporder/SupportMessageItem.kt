/*
 * Draws the lazy-list item at index i as a support bubble. The service's own account key is passed
 * in on each composition, and the cast throws unless the item is a SupportMessageModel.
 */
package ch.dranera.taporder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class SupportMessageItem(
    private val items: List<Any?>,
    private val loginWebSocketService: LoginWebSocketService,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        SupportBubble(
            message = items[i] as SupportMessageModel,
            ownAccountKey = loginWebSocketService.ownAccountKey,
        )
    }
}
