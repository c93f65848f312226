package ch.dranera.taporder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.bold
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.systemGray
import ch.dranera.taporder.core.systemRed

// Shows the quote preview for the current quote state: nothing while idle, a spinner while
// loading, the error message on failure and the quote itself once it is ready.
@Composable
internal fun previewSection(state: BonQuoteState) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Vorschau", color = Color.label, style = AppFont.subheadline.bold())
        // The heading is drawn in every state, so while idle the section shows only this title and
        // nothing beneath it.
        when (state) {
            is BonQuoteState.Idle -> {}
            is BonQuoteState.Loading -> {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The spinner is kept at 20dp with a 2dp stroke so it sits in one centred row
                    // with the footnote-sized text beside it.
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = Color.systemGray,
                        strokeWidth = 2.dp
                    )
                    Text("Deckung wird berechnet \u2026", color = Color.secondaryLabel, style = AppFont.footnote)
                }
            }
            is BonQuoteState.Failed -> {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    SymbolIcon("exclamationmark.triangle.fill", size = 13.dp, tint = Color.systemRed)
                    // The failure message is shown exactly as carried by the state, in the same
                    // red as the warning icon before it.
                    Text(state.message, color = Color.systemRed, style = AppFont.footnote)
                }
            }
            is BonQuoteState.Ready -> BonQuotePreviewView(state.quote)
        }
    }
}
