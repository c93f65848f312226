/*
 * Draws a ChatRow for the partner, using whatever service.nameFor returns for that partner's id.
 */
package ch.dranera.taporder

import androidx.compose.runtime.Composable

private class MessagesSearchResultsListPartnerRow(
    private val p: ChatPartnerModel,
    private val service: LoginWebSocketService,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        ChatRow(p, service.nameFor(p.id))
    }
}
