/*
 * Collects a Boolean flow and clears focus on each true value. False values do nothing.
 */
package ch.dranera.taporder

import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.flow.FlowCollector

internal class PrepTimesFocusCollector(
    private val focusManager: FocusManager,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) focusManager.clearFocus()
    }
}
