package ch.dranera.taporder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.bold
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.systemOrange

// Draws the "selected vouchers" section: the heading with the count, one row per draft,
// and the warning shown when a helper name is still missing.
@Composable
private fun selectionSection(
    helperRequired: Boolean,
    drafts: MutableState<List<BonRedemptionDraft>>,
    activeTypes: List<BonTypeModel>,
    focusManager: FocusManager,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The count reads the same list as the rows below, so both update together. An empty list
        // shows "(0)" and no rows.
        Text(
            text = "Ausgewählte Bons (${drafts.value.size})",
            style = AppFont.subheadline.bold(),
            color = Color.label,
        )
        // Each row is keyed by the draft id, so its remembered state, such as typed text or focus,
        // stays with that draft when others are removed or reordered. Without the key, state would
        // follow list position and jump to a neighbouring draft.
        drafts.value.forEach { draft ->
            key(draft.id) {
                draftRow(activeTypes, focusManager, drafts, draft)
            }
        }
        // The warning only appears while the caller passes helperRequired as true.
        if (helperRequired) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SymbolIcon("exclamationmark.circle", tint = Color.systemOrange, size = 12.dp)
                Text(
                    text = "Bitte den Namen des Helfers eingeben.",
                    style = AppFont.caption,
                    color = Color.systemOrange,
                )
            }
        }
    }
}
