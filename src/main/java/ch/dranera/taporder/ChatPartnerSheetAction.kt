/*
 * Click action that opens a partner's sheet by writing ChatSheet.Partner with its id into the
 * shared sheet state.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState

internal class ChatPartnerSheetAction(
    private val partner: ChatPartnerModel,
    private val openedSheet: MutableState<ChatSheet?>,
) : () -> Unit {
    override fun invoke() {
        openedSheet.value = ChatSheet.Partner(partner.id)
    }
}
