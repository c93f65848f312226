package ch.dranera.taporder

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.secondarySystemGroupedBackground
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.systemRed
import ch.dranera.taporder.core.weight

@Composable
private fun aktionsKnopf(titel: String, icon: String, hintergrund: Color, vordergrund: Color, aktion: () -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(hintergrund)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = remember(aktion) {{ Haptics.light(); aktion() }},
            )
            .padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        SymbolIcon(icon, size = 17.dp, tint = vordergrund)
        Text(titel, color = vordergrund, style = AppFont.subheadline.weight(FontWeight.SemiBold))
        // Takes the remaining width so the chevron sits at the trailing edge.
        Spacer(Modifier.weight(1f))
        SymbolIcon("chevron.right", size = 12.dp, tint = vordergrund)
    }
}

/**
 * A null callback hides its button; the buttons always appear in the order pay, receipt, edit,
 * cancel.
 */
@Composable
private fun aktionen(bezahlen: (() -> Unit)?, model: ServerOrderModel, teilzahlungen: Int, quittung: (() -> Unit)?, bearbeiten: (() -> Unit)?, stornieren: (() -> Unit)?) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The label switches to continuing a partial payment once at least one partial payment
        // exists.
        if (bezahlen != null && model.isUnpaid) {
            aktionsKnopf(if (teilzahlungen > 0) "Teilzahlung fortsetzen" else "Diese Bestellung bezahlen", "creditcard.fill", Color.accentColor, Color.White, bezahlen)
        }
        // Receipts are offered only for orders that are not cancelled and have a positive id, so
        // an id of 0 or below gets no receipt button.
        if (quittung != null && !model.isCancelled && model.id > 0) {
            aktionsKnopf("Quittung anzeigen", "qrcode", Color.secondarySystemGroupedBackground, Color.label, quittung)
        }
        if (bearbeiten != null && model.isEditable) {
            aktionsKnopf("Positionen bearbeiten", "pencil", Color.secondarySystemGroupedBackground, Color.label, bearbeiten)
        }
        if (stornieren != null && !model.isCancelled) {
            aktionsKnopf("Stornieren", "xmark.octagon.fill", Color.systemRed.copy(alpha = 0.12f), Color.systemRed, stornieren)
        }
    }
}

@Composable
private fun twintBackHandler(twintURL: String?, amount: Double, state: MutableState<Boolean>) {
    // Back is intercepted whenever this is composed, even when twintURL is null and nothing is
    // drawn.
    BackHandler { state.value = false }   // System-Zurueck schliesst den Vollbild-Modus
    if (twintURL != null) twintVollbild(amount, state, twintURL)
}

/**
 * Menschenlesbare Standort-Beschreibung einer Bestellung.
 * `9999` ist kein echter Tisch, sondern die Theke.
 */
fun bestellTischText(tableId: String): String =
    PickupNumber.label(tableId) ?: if (tableId == "9999") "Theke" else "Tisch $tableId"
