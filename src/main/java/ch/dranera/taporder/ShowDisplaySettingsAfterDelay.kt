/*
 * Suspends 350 milliseconds, then sets showDisplaySettings to true; cancellation during the wait
 * leaves it unchanged.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun showDisplaySettingsAfterDelay(showDisplaySettings: MutableState<Boolean>) { delay(350L); showDisplaySettings.value = true }
