package ch.dranera.taporder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.secondaryLabel

@Composable
private fun typesSection(types: List<BonTypeModel>, state: MutableState<List<BonRedemptionDraft>>, index: Int, lines: List<BonPaymentLine>, amount: Double) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        if (types.isEmpty()) {
            Text(text = "F\u00fcr diesen Anlass sind keine Bons hinterlegt.", style = AppFont.footnote, color = Color.secondaryLabel)
        }
        for (type in types) {
            // Keying by type id keeps each row's remembered state with its bon type when the list
            // is reordered or shrinks, instead of by position.
            key(type.id) {
                bonTypeRow(state, index, lines, amount, type)
            }
        }
    }
}

// Adds a new redemption draft for the given bon type when the row is enabled.
private fun onBonTypeRowClick(selected: Boolean, model: BonTypeModel, state: MutableState<List<BonRedemptionDraft>>) {
    // When false, nothing changes and no haptic fires.
    if (!selected) {
        return
    }
    Haptics.selection()
    // Appends rather than replaces, so each click adds another draft, even for a type that already
    // has one.
    setSelectedDrafts(state, selectedDrafts(state) + BonRedemptionDraft(model.id, name = model.name))
}
