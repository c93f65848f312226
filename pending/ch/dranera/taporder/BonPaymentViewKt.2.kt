/*
 * Builds two checkout sections from a BonQuote, and both hand their rows to CheckoutSection as a
 * list of composableRow entries. BonCheckoutSection lists each bon in the quote with its covered
 * amount shown as a deduction. It then adds one tappable row that only reports removal through
 * onRemove and does not change the quote itself. BonCheckoutTotalSection shows a three-row
 * breakdown when a quote is present and only the total otherwise.
 */
package ch.dranera.taporder

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.fmt2
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.monospacedDigit
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.systemRed

@Composable
fun BonCheckoutSection(quote: BonQuote, onRemove: () -> Unit) {
    CheckoutSection(
        header = "Bons",
        rows = buildList {
            // One row per applied bon, followed by a row that removes them
            for (bon in quote.bons) add(composableRow {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SymbolIcon("ticket.fill", size = 17.dp, tint = Color.systemOrange)
                    // Weight 1f gives the label all the width left after the icon and the amount.
                    // The two-line ellipsis limit keeps a long label from pushing the amount out
                    // of the row.
                    Text(bon.label, color = Color.label, style = AppFont.body,
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f))
                    // The amount gets a leading minus sign so the covered part reads as subtracted
                    // from the order.
                    Text("−" + (bon.coveredAmount.fmt2()),
                        color = Color.systemOrange,
                        style = AppFont.system(16, FontWeight.SemiBold).monospacedDigit())
                }
            })
            add(composableRow {
                Row(
                    modifier = Modifier.fillMaxWidth().clickable(
                        indication = null, interactionSource = remember { MutableInteractionSource() },
                        role = Role.Button,
                    ) {
                        Haptics.light()
                        onRemove()
                    },
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SymbolIcon("minus.circle", size = 17.dp, tint = Color.systemRed)
                    Text("Entfernen", color = Color.systemRed, style = AppFont.body)
                }
            })
        },
    )
}

@Composable
fun BonCheckoutTotalSection(
    total: Double, quote: BonQuote?, restAmount: Double? = null,
    totalLabel: String = "Positionen",
) {
    // With a null quote, restAmount and totalLabel are both ignored. Otherwise restRow receives
    // restAmount even when it is still null.
    if (quote != null) {
        CheckoutSection(rows = listOf(
            composableRow { totalLabelRow(totalLabel, total) },
            composableRow { quoteRow(quote) },
            composableRow { restRow(restAmount, quote) },
        ))
    } else {
        CheckoutSection(rows = listOf(composableRow { totalOnlyRow(total) }))
    }
}
