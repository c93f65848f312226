package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.bold
import ch.dranera.taporder.core.monospacedDigit
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.fmtChf
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.pressable
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.systemBackground
import ch.dranera.taporder.core.SymbolIcon

/**
 * Part of the Wertkarte payment screen: the simple confirmation sheet that shows the
 * amount to pay and reports, without any photos, whether the payment was confirmed (true)
 * or the header's back action was used (false).
 */
@Composable
fun WertkarteSimpleConfirm(targetAmount: Double, onResult: (confirmed: Boolean, photos: List<PaymentPhotoPayload>) -> Unit) {
    Column(
        Modifier.fillMaxSize().background(Color.systemBackground),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Status bar padding sits inside the background, so the panel colour also fills the area
        // behind the status bar.
        Box(Modifier.fillMaxWidth().background(Color.appPanelBackground).statusBarsPadding(), contentAlignment = Alignment.TopStart) {
            // The back action reports false, and both outcomes always pass an empty photo list.
            PaymentPageHeader("Wertkarte", { onResult(false, emptyList()) })
        }
        Text(fmtChf(targetAmount), color = Color.label, style = AppFont.system(42, FontWeight.Bold).monospacedDigit())
        Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            SymbolIcon("creditcard.fill", size = 72.dp, tint = Color.secondaryLabel)
            Text("Wertkarte ohne Foto-Bestätigung.", color = Color.secondaryLabel, style = AppFont.subheadline)
        }
        // The weighted spacer pushes the confirm button to the bottom of the screen.
        Spacer(Modifier.weight(1f))
        // The interaction source is remembered so it survives recomposition.
        val interaction = remember { MutableInteractionSource() }
        // Padding is applied before clip and background, so the rounded accent fill sits 16dp in
        // from the sides and clear of the navigation bar.
        Box(
            Modifier.navigationBarsPadding().padding(horizontal = 16.dp).padding(bottom = 20.dp)
                .fillMaxWidth().pressable()
                .clip(RoundedCornerShape(14.dp)).background(Color.accentColor)
                .clickable(interaction, null) { onResult(true, emptyList()) }.padding(vertical = 16.dp),
            contentAlignment = Alignment.Center,
        ) { Text("Zahlung bestätigen", color = Color.White, style = AppFont.title3.bold()) }
    }
}
