package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * If cancelled during the 350 ms wait, showStock is never set.
 */
suspend fun showStockAfterDelay(showStock: MutableState<Boolean>) { delay(350L); showStock.value = true }
