/*
 * Shows a full-screen payment confirmation for a given amount and reports the user's choice
 * through a single callback. Cancelling, by the system back gesture or the text action, calls
 * onResult with false; tapping the bottom button calls it with true. In each of the three calls
 * the second argument is 0.0, so targetAmount is only displayed here.
 */
package ch.dranera.taporder

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import ch.dranera.taporder.core.fmtChf
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.systemBackground
import ch.dranera.taporder.core.secondarySystemBackground
import ch.dranera.taporder.core.systemBlue
import ch.dranera.taporder.core.label

// Draws the title row with a cancel action, the amount, and the confirm button.
@Composable
fun SimpleConfirmPaymentView(title: String, targetAmount: Double, onResult: (Boolean, Double) -> Unit) {
    // While this view is composed, the system back action is caught and reported exactly like the
    // cancel text, so the caller handles one cancel outcome for both.
    BackHandler { onResult(false, 0.0) }
    Column(
        modifier = Modifier.fillMaxSize().background(Color.systemBackground),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().background(Color.secondarySystemBackground).padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Passing null as the indication turns off the pressed ripple, so the tap gives no
            // visual feedback.
            Text(
                "Abbrechen",
                modifier = Modifier.clickable(
                    indication = null, interactionSource = remember { MutableInteractionSource() },
                ) { onResult(false, 0.0) },
                color = Color.systemBlue, style = AppFont.body,
            )
            // The two weighted spacers split the free width equally around the title.
            Spacer(Modifier.weight(1f))
            Text(title, color = Color.label, style = AppFont.headline)
            Spacer(Modifier.weight(1f))
            // This fixed-width spacer sits opposite the cancel text, so the title lands roughly in
            // the middle of the bar rather than shifted to the right.
            Spacer(Modifier.size(60.dp, 1.dp))
        }
        // Monospaced digits keep every digit the same width in the large amount.
        Text(
            fmtChf(targetAmount),
            color = Color.label,
            style = AppFont.system(42, FontWeight.Bold, monospaced = true).monospacedDigit(),
        )
        SymbolIcon("creditcard.fill", size = 100.dp, tint = Color.systemBlue, modifier = Modifier.padding(top = 12.dp))
        // Taking up all the leftover height, this spacer pushes the confirm button to the bottom
        // of the screen.
        Spacer(Modifier.weight(1f))
        // Modifier order matters here: the outer padding sits outside the clip, so only the
        // rounded blue area, including its inner vertical padding, responds to taps.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .padding(horizontal = 16.dp).padding(bottom = 20.dp).fillMaxWidth()
                .clip(RoundedCornerShape(14.dp)).background(Color.systemBlue)
                .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) {
                    onResult(true, 0.0)
                }
                .padding(vertical = 16.dp),
        ) {
            Text(
                "Bezahlt bestätigen",
                color = Color.White,
                style = AppFont.title3.bold(),
            )
        }
    }
}
