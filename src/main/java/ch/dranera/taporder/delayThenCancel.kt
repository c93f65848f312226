/*
 * Waits 220 ms, then invokes whichever callback the state holds at that moment.
 */
package ch.dranera.taporder

import androidx.compose.runtime.State
import kotlinx.coroutines.delay

suspend fun delayThenCancel(currentOnCancelDelegate: State<() -> Unit>) {
    delay(220)
    currentOnCancelDelegate.value()
}
