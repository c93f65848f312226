/*
 * Sets showOpenTables to true after a 200 ms suspending pause.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun showOpenTablesAfterDelay(showOpenTables: MutableState<Boolean>) {
    delay(200L)
    showOpenTables.value = true
}
