/*
 * After a 350 ms suspend, sets showMessagesAbendkasse to true; cancelling first leaves it
 * unchanged.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState

suspend fun messagesAbendkasseAfterDelay(showMessagesAbendkasse: MutableState<Boolean>) {
    kotlinx.coroutines.delay(350)
    showMessagesAbendkasse.value = true
}
