/*
 * Draws ChatRow for one partner, with the name LoginWebSocketService.nameFor returns for the
 * partner's id.
 */
package ch.dranera.taporder

import androidx.compose.runtime.Composable

internal class ChatPartnerRowContent(
    private val partner: ChatPartnerModel,
    private val loginWebSocketService: LoginWebSocketService,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        ChatRow(partner, loginWebSocketService.nameFor(partner.id))
    }
}
