/*
 * Suspends 350 ms, then sets showRecentSales to true.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState

suspend fun recentSalesAfterDelay(showRecentSales: MutableState<Boolean>) {
    kotlinx.coroutines.delay(350)
    showRecentSales.value = true
}
