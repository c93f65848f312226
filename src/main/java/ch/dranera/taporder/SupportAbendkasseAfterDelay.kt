/*
 * Suspends 350 ms, then sets showSupportAbendkasse to true.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState

suspend fun supportAbendkasseAfterDelay(showSupportAbendkasse: MutableState<Boolean>) {
    kotlinx.coroutines.delay(350)
    showSupportAbendkasse.value = true
}
