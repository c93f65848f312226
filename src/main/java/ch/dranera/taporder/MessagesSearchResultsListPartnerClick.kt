/*
 * Click callback that passes the chat partner's id to onOpenPartner.
 */
package ch.dranera.taporder

private class MessagesSearchResultsListPartnerClick(
    private val onOpenPartner: (String) -> Unit,
    private val p: ChatPartnerModel,
) : () -> Unit {
    override fun invoke() = onOpenPartner(p.id)
}
