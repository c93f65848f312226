package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.pressable
import ch.dranera.taporder.core.secondarySystemBackground
import ch.dranera.taporder.core.systemRed
import ch.dranera.taporder.core.weight

// Excerpt of the BonPaymentView file: this part holds the composable that draws
// one redemption draft row (icon, title, helper name field and remove button).
// Members used here but declared elsewhere in the file:
//   fun bonTintColor(hex: String?): Color
//   private fun redemptionDrafts(state: MutableState<List<BonRedemptionDraft>>): List<BonRedemptionDraft>
//   private fun findBonType(list: List<BonTypeModel>, bonId: Int): BonTypeModel?
//   private fun draftTitle(list: List<BonTypeModel>, draft: BonRedemptionDraft): String
//   private fun BonRoundedBorderTextField(value: String, onValueChange: (String) -> Unit, label: String, onClear: () -> Unit, modifier: Modifier)
//   private fun setRedemptionDrafts(state: MutableState<List<BonRedemptionDraft>>, drafts: List<BonRedemptionDraft>)
@Composable
internal fun draftRow(
    list: List<BonTypeModel>,
    focus: FocusManager,
    drafts: MutableState<List<BonRedemptionDraft>>,
    draft: BonRedemptionDraft
) {
    // An unknown bonId gives a null type, so the name is then treated as optional.
    val bt = findBonType(list, draft.bonId); val needsName = bt?.requiresHelperName ?: false
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.secondarySystemBackground).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        // When no type matches, bonTintColor receives null.
        SymbolIcon("ticket.fill", size = 17.dp, tint = bonTintColor(findBonType(list, draft.bonId)?.color))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(draftTitle(list, draft), color = Color.label, style = AppFont.subheadline.weight(FontWeight.SemiBold))
            // Each edit rewrites only the draft whose id matches, starting from the list currently
            // in state rather than from the draft captured here. The label only marks the name as
            // required or optional. Nothing in this row blocks an empty name.
            BonRoundedBorderTextField(
                draft.helperName,
                { neu ->
                    val updated = redemptionDrafts(drafts).map { it.takeIf { it.id == draft.id }?.copy(helperName = neu) ?: it }
                    setRedemptionDrafts(drafts, updated)
                },
                if (needsName) "Name des Helfers (Pflicht)" else "Name des Helfers (optional)",
                { focus.clearFocus() },
                Modifier.fillMaxWidth()
            )
        }
        // Removing reads the current list from state and drops every draft with this id, so the
        // other rows keep their edits. The interaction source is remembered so it survives
        // recomposition; with no ripple indication, feedback comes from pressable and the haptic.
        Box(modifier = Modifier.pressable().clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, role = Role.Button) {
            Haptics.light()
            setRedemptionDrafts(
                drafts,
                redemptionDrafts(drafts).filterNot { it.id == draft.id }
            )
        }.semantics { contentDescription = "Bon entfernen" }) {
            SymbolIcon("minus.circle.fill", size = 22.dp, tint = Color.systemRed)
        }
    }
}
