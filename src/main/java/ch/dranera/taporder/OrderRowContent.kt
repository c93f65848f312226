package ch.dranera.taporder

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Padded order row; opening is only offered when the order can be resumed. */
@Composable
private fun OrderRowContent(
    order: ServerOrderModel,
    standMode: Boolean,
    canResume: Boolean,
    resumeButtonTitle: String,
    onOpenOrder: (ServerOrderModel) -> Unit,
) {
    Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 11.dp)) {
        // The table row is hidden in stand mode. A null onResume leaves orders that cannot be
        // resumed with no open action.
        OrderRow(
            order = order,
            showsTable = !standMode,
            resumable = canResume,
            resumeTitle = resumeButtonTitle,
            onResume = if (canResume) ({ onOpenOrder(order) }) else null,
        )
    }
}
