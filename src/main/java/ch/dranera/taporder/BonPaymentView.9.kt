package ch.dranera.taporder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.bold
import ch.dranera.taporder.core.fmtChf
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.monospacedDigit
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.weight

/** Row of the checkout total section: a caption with a CHF amount on the right. */
@Composable
private fun bonTotalRow(title: String, amount: Double) = Row(
    Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically
) {
    Text(title, color = Color.label, style = AppFont.subheadline)
    // The weighted spacer takes all free width, pushing the amount to the right edge.
    Spacer(Modifier.weight(1f))
    // Monospaced digits keep amounts in stacked rows column-aligned.
    Text(fmtChf(amount), color = Color.label, style = AppFont.subheadline.monospacedDigit())
}

/** Amount covered by bons, shown as a negative value. */
@Composable
private fun bonCoveredRow(quote: BonQuote) = Row(
    Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically
) {
    Text("Durch Bons gedeckt", color = Color.systemOrange, style = AppFont.subheadline)
    Spacer(Modifier.weight(1f))
    // The minus (U+2212, not a hyphen) is prepended as text, so fmtChf gets bonAmount unchanged
    // and the sign is purely visual.
    Text("−" + fmtChf(quote.bonAmount), color = Color.systemOrange, style = AppFont.subheadline.weight(FontWeight.SemiBold).monospacedDigit())
}

/** Remaining amount to pay; a given override takes precedence over the quote's rest amount. */
@Composable
private fun restToPayRow(displayedPickup: Double?, quote: BonQuote) = Row(
    Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically
) {
    Text("Rest zu zahlen", color = Color.label, style = AppFont.title3.bold())
    Spacer(Modifier.weight(1f))
    // Only a null override falls back to restAmount, so an override of 0.0 still shows as zero.
    Text(fmtChf(displayedPickup ?: quote.restAmount), color = Color.label, style = AppFont.title2.bold().monospacedDigit())
}
