/*
 * Delays 400 ms, then forwards every argument to proceedAfterTable, several under that function's
 * differing parameter names.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

suspend fun proceedAfterTableDelay(
    tableTabsEnabled: Boolean,
    tableIdentifier: String,
    loginWebSocketService: LoginWebSocketService,
    eventId: Int,
    scope: CoroutineScope,
    tableNumber: MutableState<String>,
    flowRoute: MutableState<CheckoutFlowRoute>,
    showFlow: MutableState<Boolean>,
    checkingTable: MutableState<Boolean>,
    tableGateGeneration: MutableState<Int>,
    showTableChoice: MutableState<Boolean>,
) {
    // If the calling coroutine is cancelled during this pause, proceedAfterTable is not reached.
    delay(400)
    // tableTabsEnabled becomes writeToTable, tableIdentifier becomes normalizedTabTable, and
    // showTableChoice becomes showTablePicker; all other values pass through unchanged.
    proceedAfterTable(
        writeToTable = tableTabsEnabled,
        normalizedTabTable = tableIdentifier,
        service = loginWebSocketService,
        eventId = eventId,
        scope = scope,
        tableNumberText = tableNumber,
        flowRoute = flowRoute,
        showFlow = showFlow,
        checkingTable = checkingTable,
        tableGateGeneration = tableGateGeneration,
        showTablePicker = showTableChoice,
    )
}
