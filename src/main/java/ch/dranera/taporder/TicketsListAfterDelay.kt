/*
 * Suspends 350 ms, then sets showTicketsList to true.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState

suspend fun ticketsListAfterDelay(showTicketsList: MutableState<Boolean>) {
    kotlinx.coroutines.delay(350)
    showTicketsList.value = true
}
