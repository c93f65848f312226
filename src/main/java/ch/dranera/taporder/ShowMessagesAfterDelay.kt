/*
 * After a 350-millisecond suspension, sets showMessages to true unless cancelled meanwhile.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun showMessagesAfterDelay(showMessages: MutableState<Boolean>) { delay(350L); showMessages.value = true }
