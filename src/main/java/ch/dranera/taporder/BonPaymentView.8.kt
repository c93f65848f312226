package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.bold
import ch.dranera.taporder.core.fmt2
import ch.dranera.taporder.core.fmtChf
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.secondarySystemBackground
import ch.dranera.taporder.core.separator
import ch.dranera.taporder.core.systemGreen
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.monospacedDigit
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.weight

/// Zeigt den Bon-Anteil und den verbleibenden Rest.
@Composable
fun BonQuotePreviewView(quote: BonQuote) {
    // With no bons in the quote, only the divider and the totals rows are shown.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Pro belegtem Bon eine Zeile mit den konkret gedeckten Positionen.
        for (bon in quote.bons) {
            // Keying by bon id keeps each card's composition tied to its bon when the list of bons
            // changes order.
            key(bon.id) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color.secondarySystemBackground)
                        .padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(
                            bon.label,
                            style = AppFont.subheadline.weight(FontWeight.SemiBold),
                            color = Color.label,
                            modifier = Modifier.weight(1f)
                        )
                        // The prefix is the typographic minus sign, not a hyphen, to match the
                        // other deductions.
                        Text(
                            "−${fmt2(bon.coveredAmount)}",
                            style = AppFont.subheadline.weight(FontWeight.SemiBold)
                                .monospacedDigit(),
                            color = Color.systemOrange
                        )
                    }
                    for ((i, item) in bon.coveredItems.withIndex()) {
                        // Rows are keyed by position, not by item, so remembered state follows the
                        // index if covered items are reordered or removed.
                        key(i) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                // A fixed width keeps the names lined up across rows, whether the
                                // quantity has one digit or three.
                                Text(
                                    "${item.quantity}×",
                                    style = AppFont.caption.monospacedDigit(),
                                    color = Color.secondaryLabel,
                                    textAlign = TextAlign.Start,
                                    modifier = Modifier.width(34.dp)
                                )
                                Row(
                                    modifier = Modifier.weight(1f),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                                ) {
                                    // fill = false lets the name take only the width it needs, so
                                    // the kind chip sits right after it. A long name is cut with
                                    // an ellipsis instead of pushing the chip out.
                                    Text(
                                        item.name,
                                        style = AppFont.caption,
                                        color = Color.secondaryLabel,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        modifier = Modifier
                                            .weight(1f, fill = false)
                                    )
                                    Text(
                                        item.kindLabel,
                                        style = AppFont.caption2,
                                        color = Color.secondaryLabel,
                                        modifier = Modifier
                                            .clip(RoundedCornerShape(50))
                                            .background(
                                                Color.secondaryLabel.copy(alpha = Color.secondaryLabel.alpha * 0.12f)
                                            )
                                            .padding(horizontal = 6.dp)
                                            .padding(vertical = 2.dp)
                                    )
                                }
                                Text(
                                    fmt2(item.amount),
                                    style = AppFont.caption.monospacedDigit(),
                                    color = Color.secondaryLabel
                                )
                            }
                        }
                    }
                    // A bon with no covered items still shows its header with coveredAmount. This
                    // line explains why no rows appear below it.
                    if (bon.coveredItems.isEmpty()) {
                        Text(
                            "Deckt keine Position.",
                            style = AppFont.caption,
                            color = Color.secondaryLabel
                        )
                    }
                    // The line appears only when remaining is non-null.
                    bon.remaining?.let { rem ->
                        Text(
                            "Danach noch $rem verfügbar",
                            style = AppFont.caption2,
                            color = Color.secondaryLabel
                        )
                    }
                }
            }
        }

        // The divider separates the breakdown for each bon from the totals for the whole quote.
        HorizontalDivider(thickness = 0.5.dp, color = Color.separator)
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Positionen",
                style = AppFont.subheadline,
                color = Color.label
            )
            // The spacer pushes the amount to the right edge so the figures line up across the
            // three totals rows.
            Spacer(Modifier.weight(1f))
            Text(
                fmtChf(quote.total),
                style = AppFont.subheadline.monospacedDigit(),
                color = Color.label
            )
        }
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Durch Bons gedeckt",
                style = AppFont.subheadline,
                color = Color.systemOrange
            )
            Spacer(Modifier.weight(1f))
            Text(
                "−${fmtChf(quote.bonAmount)}",
                style = AppFont.subheadline.monospacedDigit(),
                color = Color.systemOrange
            )
        }
        // The amount still to pay uses a larger style than the other totals, with the label in
        // title3 and the figure in title2.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Rest zu zahlen",
                style = AppFont.title3.bold(),
                color = Color.label
            )
            Spacer(Modifier.weight(1f))
            Text(
                fmtChf(quote.restAmount),
                style = AppFont.title2.bold().monospacedDigit(),
                color = Color.label
            )
        }

        // The confirmation appears only when isFullyCovered is true, and restAmount is still shown
        // above it.
        if (quote.isFullyCovered) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                SymbolIcon("checkmark.seal.fill", size = 13.dp, tint = Color.systemGreen)
                Text(
                    "Der Bon deckt den ganzen Betrag.",
                    style = AppFont.footnote,
                    color = Color.systemGreen
                )
            }
        }
    }
}
