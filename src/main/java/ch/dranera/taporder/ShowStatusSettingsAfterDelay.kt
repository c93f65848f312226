/*
 * Suspends 350 milliseconds before setting showStatusSettings to true; cancelling the wait skips
 * the update.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun showStatusSettingsAfterDelay(showStatusSettings: MutableState<Boolean>) { delay(350L); showStatusSettings.value = true }
