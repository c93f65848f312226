/*
 * Waits 350 milliseconds, then sets showDelivered to true if not cancelled first.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun showDeliveredAfterDelay(showDelivered: MutableState<Boolean>) { delay(350L); showDelivered.value = true }
